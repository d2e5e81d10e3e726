/*
 * Hosts a camera preview inside a frame layout and forwards user actions, lifecycle events and
 * public settings calls to a CaptureViewPresenter, which holds the camera logic. The constructor
 * inflates the shared layout and builds the camera builder, permission checker, flashlight feature
 * and screen-on switcher. It hands these, with the settings loaded from XML, to the presenter. The
 * presenter calls back through a CaptureViewContract object that wraps this view's private methods
 * for permission hints, dialogs, settings navigation and temporary hints. A 180-degree orientation
 * flip listener exists only while the view is attached to a window.
 */
package com.mitavik.mobile.uicomponents

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.support.v4.app.ActivityCompat
import android.support.v7.app.AlertDialog
import android.util.AttributeSet
import android.view.View
import android.view.WindowInsets
import android.widget.FrameLayout
import android.widget.TextView

import com.mitavik.mobile.uicomponents.internal.CameraSettingsWeakRef
import com.mitavik.mobile.uicomponents.internal.CaptureViewContract
import com.mitavik.mobile.uicomponents.internal.CaptureViewPresenter
import com.mitavik.mobile.uicomponents.internal.XmlUISettings
import com.mitavik.mobile.uicomponents.internal.loadXmlUISettings
import com.mitavik.mobile.uicomponents.internal.ui.HintTextView
import com.mitavik.mobile.uicomponents.internal.ui.KeepScreenOnSwitcher
import com.mitavik.mobile.uicomponents.internal.ui.Orientation180FlipListener
import com.mitavik.mobile.uicomponents.internal.ui.tryGetActivityFromViewContext
import com.mitavik.mobile.uicomponents.internal.ui.camera.CameraCompatBuilder
import com.mitavik.mobile.uicomponents.internal.ui.camera.FlashlightFeature
import com.mitavik.mobile.uicomponents.internal.ui.camera.view.AutoFitTextureView
import com.mitavik.mobile.uicomponents.internal.ui.permissions.ViewPermissionCheckerImpl
import com.mitavik.mobile.uicomponents.internal.utils.KotlinDependencyAssert
import com.mitavik.mobile.uicomponents.scenario.CaptureScenario

class CaptureView : FrameLayout {

	companion object {
		/**
		 * Runs once when the class is first initialized, before any instance is built, so the
		 * Kotlin dependency check comes before every constructor.
		 */
		init {
			KotlinDependencyAssert.assertKotlinDependency()
		}
	}

	/**
	 * Each shorter constructor passes null attributes and zero style values down the chain, so all
	 * four end in the full constructor below.
	 */
	constructor(context: Context) : this(context, null)
	constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
	constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : this(context, attrs, defStyleAttr, 0)

	constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes) {
		// Inflation must come first, because every findViewById below and the text set by
		// applyXmlStringsToViews look up views from this layout.
		inflate(context, R.layout.uic_capture_view_common_views, this)

		val cameraPreview = findViewById<AutoFitTextureView>(R.id.camera_preview).apply {
			// A non-opaque texture lets the preview content keep transparency instead of being
			// drawn as a solid layer.
			isOpaque = false
		}

		val cameraBuilder = CameraCompatBuilder.with(context).showPreviewOn(cameraPreview)
		// Settings are read before the presenter is built because the presenter receives them, and
		// the dialog and hint texts read them later; attrs is null when the single-argument
		// constructor was used.
		xmlUISettings = loadXmlUISettings(context, attrs)
		val captureViewContractDelegate = createCaptureViewContractDelegate()
		val keepScreenOnSwitcher = KeepScreenOnSwitcher(this@CaptureView)

		val viewPermissionChecker = ViewPermissionCheckerImpl(this@CaptureView)
		val flashlightFeature = FlashlightFeature(context)

		// The presenter receives the contract delegate rather than the view, so it reaches this
		// view's private UI methods through that interface.
		presenter = CaptureViewPresenter(captureViewContractDelegate,
			keepScreenOnSwitcher,
			viewPermissionChecker,
			cameraBuilder,
			flashlightFeature,
			xmlUISettings)

		// cameraSettings returns this wrapper built around the presenter rather than the presenter
		// itself.
		weakCameraSettings = CameraSettingsWeakRef(presenter)

		needPermissionHintView = findViewById(R.id.need_permissions_hint_view)
		// This lambda, like the dialog button lambdas, reads presenter only when clicked, which is
		// after it has been assigned.
		needPermissionHintView.setOnClickListener { presenter.onPermissionHintClick() }

		hintTextView = findViewById(R.id.uic_image_capture_hint_text_view)

		cameraPreview.setOnClickListener(object : View.OnClickListener {
			override fun onClick(v: View?) {
				presenter.onPreviewClick()
			}
		})

		// Runs last, after inflation, so the hint title and message from XML replace whatever text
		// the layout holds.
		applyXmlStringsToViews()
	}

	/**
	 * Возвращает интерфейс для работы с камерой
	 */
	val cameraSettings: CameraSettings
		get() = weakCameraSettings

	/**
	 * Возвращает интерфейс для настройки UI-компонентов камеры
	 */
	val uISettings: UISettings
		get() = presenter.getUISettings()

	/**
	 * Возвращает интерфейс для расширенной настройки камеры
	 */
	val extendedSettings: ExtendedSettings
		get() = presenter.getExtendedSettings()

	/**
	 * Сконфигурировать камеру для работы по камера-сценарию [CaptureScenario]
	 * @param cameraScenario - камера-сценарий обработки отснятых кадров
	 */
	fun setCaptureScenario(cameraScenario: CaptureScenario?) {
		presenter.onSetCaptureScenario(cameraScenario)
	}

	/**
	 * Запустить [CaptureView] после [stopCamera]
	 */
	fun startCamera() {
		// Every public action here only forwards to the presenter, so this view keeps no camera
		// state of its own.
		presenter.onStartCamera()
	}

	/**
	 * Остановить [CaptureView]
	 */
	fun stopCamera() {
		presenter.onStopCamera()
	}

	/**
	 * Отобразить подсказку с указанным текстом на короткий промежуток времени
	 */
	fun showInfoTip(tip: String, duration: Long) {
		presenter.onShowInfoTip(tip, duration)
	}

	override fun onApplyWindowInsets(insets: WindowInsets): WindowInsets {
		// The presenter sees the insets first; the default FrameLayout handling then runs, and its
		// result is returned unchanged.
		presenter.onApplyWindowInsets(insets)
		return super.onApplyWindowInsets(insets)
	}

	override fun onAttachedToWindow() {
		super.onAttachedToWindow()
		// Enabled after super, so the listener starts only once the view is in a window.
		enableOrientation180FlipListener()
	}

	override fun onDetachedFromWindow() {
		// Disabled before super and cleared to null, so the next attach builds a fresh listener
		// rather than reusing a stopped one.
		disableOrientation180FlipListener()
		super.onDetachedFromWindow()
	}

	interface CameraSettings {
		/**
		 * Установить разрешение съемки с камеры [Resolution]
		 */
		var resolution: Resolution

		/**
		 * Values are stored width first, so FULL_HD is 1920 by 1080 and HD is 1280 by 720, both a
		 * 16:9 landscape ratio.
		 */
		enum class Resolution(internal val width: Int, internal val height: Int) {
			FULL_HD(1920, 1080), HD(1280, 720)
		}

		/**
		 * Включено ли использование в камере фонарика
		 */
		var isFlashlightEnabled: Boolean

		/**
		 * Имеется ли на устройстве фонарик
		 */
		fun hasFlashlight(): Boolean
	}

	interface UISettings {
		/**
		 * Цвет интерфейса.
		 *
		 * null для использования цвета по-умолчанию в выбранной теме.
		 */
		var customColor: Int?

		/**
		 * Тема цветов интерфейса [Theme].
		 *
		 * Изменение темы во время работы [CaptureView] не поддерживается.
		 */
		var theme: Theme

		/**
		 * Видимость кнопки захвата кадра
		 */
		var isCaptureButtonVisible: Boolean

		/**
		 * Видимость кнопки фонарика
		 */
		var isFlashlightButtonVisible: Boolean

		/**
		 * Перечисление предопределенных тем цветов:
		 * * [LIGHT] - светлая тема
		 * * [DARK] - темная тема
		 */
		enum class Theme constructor(
			internal val backgroundColorRes: Int,
			internal val strokeColorRes: Int,
			internal val iconAndTextColorRes: Int,
			internal val captureViewColorRes: Int,
			internal val checkedButtonColorRes: Int = R.color.uic_checked_button,
			internal val captureButtonColorRes: Int = R.color.uic_capture_button_color
		) {
			/**
			 * Only the first four colors differ between themes; LIGHT and DARK both take the
			 * default checked-button and capture-button colors.
			 */
			LIGHT(R.color.uic_light_background,
				R.color.uic_light_stroke,
				R.color.uic_light_icon_and_text,
				R.color.uic_light_capture_view
			),

			DARK(R.color.uic_dark_background,
				R.color.uic_dark_stroke,
				R.color.uic_dark_icon_and_text,
				R.color.uic_dark_capture_view
			)
		}
	}

	interface ExtendedSettings {
		/**
		 * Массив дополнительных (вне пакета модуля) системных разрешений для запроса у пользователя.
		 *
		 * Разрешения запрашиваются вместе с разрешением на использование камеры.
		 *
		 * Для получения результата необходимо установить [CaptureView.ExtendedSettings.setRequestPermissionsResultCallback]
		 */
		fun setAdditionalPermissions(permissions: Array<String>)

		/**
		 * Callback, который нужно вызвать при получении события Activity.onRequestPermissionsResult.
		 *
		 * Без обработки результата запросов разрешений через этот колбэк, [CaptureView]
		 * не сможет отобразить камеру.
		 *
		 * Параметры callback должны быть такие же как в оригинальном событии Activity.
		 */
		fun setRequestPermissionsResultCallback(callback: ActivityCompat.OnRequestPermissionsResultCallback?)
	}

	private val presenter: CaptureViewPresenter
	private val weakCameraSettings: CameraSettingsWeakRef
	private val hintTextView: HintTextView
	private val needPermissionHintView: View
	/**
	 * Collects each dialog shown by the two dialog methods, so dismissAllDialogs can close them
	 * together.
	 */
	private val dialogList = mutableListOf<Dialog>()

	/**
	 * Non-null only between attach and detach, and only when an Activity could be found from the
	 * context.
	 */
	private var orientation180FlipListener: Orientation180FlipListener? = null

	private val xmlUISettings: XmlUISettings

	private fun createCaptureViewContractDelegate(): CaptureViewContract {
		return object: CaptureViewContract {
			/**
			 * Captured explicitly because inside the object expression this would refer to the
			 * anonymous contract object.
			 */
			private val view = this@CaptureView
			override fun showCameraInitializing() = view.showCameraInitializing()
			override fun showCameraNeedPermission() = view.showCameraNeedPermission()
			override fun hideCameraNeedPermission() = view.hideCameraNeedPermission()
			override fun showPermissionRationaleDialog() = view.showPermissionRationaleDialog()
			override fun showGrantPermissionInSettingsDialog() = view.showGrantPermissionInSettingsDialog()
			override fun openPermissionSettings() = view.openPermissionSettings()
			override fun dismissAllDialogs() = view.dismissAllDialogs()
			override fun showCameraError() = view.showCameraError()
			/**
			 * Returns the view itself, so the presenter can work with the root layout directly.
			 */
			override fun getRootLayout(): CaptureView = view
			override fun showTemporalHint(text: String, duration: Long) = view.showTemporalHint(text, duration)
		}
	}

	private fun applyXmlStringsToViews() {
		findViewById<TextView>(R.id.need_permission_hint_title).text = xmlUISettings.needPermissionHintTitle
		findViewById<TextView>(R.id.need_permission_hint_message).text = xmlUISettings.needPermissionHintMessage
	}

	private fun enableOrientation180FlipListener() {
		// When no Activity is found from the context, no listener is created and flip events never
		// reach the presenter.
		context.tryGetActivityFromViewContext()?.let { activity ->
			orientation180FlipListener = Orientation180FlipListener(activity, object : Orientation180FlipListener.Listener {
				override fun onOrientation180Flip() {
					presenter.onOrientation180Flip()
				}
			})
			orientation180FlipListener?.enable()
		}
	}

	private fun disableOrientation180FlipListener() {
		orientation180FlipListener?.disable()
		orientation180FlipListener = null
	}

	private fun showCameraInitializing() {
	}

	private fun showCameraError() {
	}

	private fun showCameraNeedPermission() {
		needPermissionHintView.visibility = View.VISIBLE
	}

	private fun hideCameraNeedPermission() {
		needPermissionHintView.visibility = View.GONE
	}

	private fun showPermissionRationaleDialog() {
		// The negative button's empty lambda adds nothing to the dialog's default dismissal on
		// click; only the positive button reaches the presenter.
		val dialog = AlertDialog.Builder(context)
						.setTitle(xmlUISettings.dialogPermissionRationaleTitle)
						.setMessage(xmlUISettings.dialogPermissionRationaleMessage)
						.setPositiveButton(xmlUISettings.dialogPermissionRationalePositiveButton) { _, _ ->
							presenter.onPermissionRequestedClick()
						}
						.setNegativeButton(xmlUISettings.dialogPermissionRationaleNegativeButton) { _, _ -> }
						.create()

		// Added before it is shown, so a dismissAllDialogs call also covers this dialog.
		dialogList.add(dialog)
		dialog.show()
	}

	private fun showGrantPermissionInSettingsDialog() {
		val dialog = AlertDialog.Builder(context)
						.setTitle(xmlUISettings.dialogPermissionSettingsTitle)
						.setMessage(xmlUISettings.dialogPermissionSettingsMessage)
						.setPositiveButton(xmlUISettings.dialogPermissionSettingsPositiveButton) { _, _ ->
							presenter.onOpenPermissionSettingsClick()
						}
						.setNegativeButton(xmlUISettings.dialogPermissionSettingsNegativeButton) { _, _ -> }
						.create()

		// Same bookkeeping as the rationale dialog: the dialog is added to the list, then shown.
		dialogList.add(dialog)
		dialog.show()
	}

	private fun openPermissionSettings() {
		// The package: scheme plus the app's own package name, for example
		// package:com.example.app, points the application details screen at this app.
		val uri = Uri.parse("package:" + context.packageName)

		val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
			.setData(uri)

		context.startActivity(intent)
	}

	/**
	 * Closes the rationale and settings dialogs in the order they were shown.
	 */
	private fun dismissAllDialogs() = dialogList.forEach { it.dismiss() }

	private fun showTemporalHint(text: String, duration: Long) {
		// The text and duration from showInfoTip or from the presenter are passed on unchanged.
		hintTextView.showTemporaryText(text, duration)
	}
}
