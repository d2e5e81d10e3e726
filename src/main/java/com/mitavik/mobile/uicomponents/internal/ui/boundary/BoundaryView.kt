/*
 * Draws boundary overlays on a transparent TextureView by turning each public call into a Message
 * handled in turn on a background queue. A BoundaryDrawer is built lazily from a locked canvas on
 * the first show, hide or corners-tip event. Once it exists, a draw message reposts itself so
 * frames keep coming. Canvas work runs under textureLifecycleLock, which the surface-destroyed
 * callback also takes so the surface is not released mid-frame.
 */
package com.mitavik.mobile.uicomponents.internal.ui.boundary

import android.content.Context
import android.graphics.Canvas
import android.graphics.SurfaceTexture
import android.os.Message
import android.util.AttributeSet
import android.view.TextureView
import com.mitavik.mobile.uicomponents.internal.utils.Logger
import java.util.concurrent.locks.ReentrantLock

class BoundaryView(context: Context, attrs: AttributeSet) : TextureView(
    context, attrs
), TextureView.SurfaceTextureListener {

    /**
     * Held from lockCanvas until unlockCanvasAndPost in lockAndDoAction, and taken briefly in
     * onSurfaceTextureDestroyed so that callback blocks until a frame in progress has been posted.
     */
    private val textureLifecycleLock = ReentrantLock()

    // All drawing happens sequentially on a separate queue, not on the main thread
    private val asyncDrawQueue: AsyncDrawQueue = AsyncDrawQueue()

    init {
        setSurfaceTextureListener(this)
        isOpaque = false
    }

    /**
     * Like the other public methods below, only enqueues an event and returns; it takes effect
     * later on the queue thread, in posting order with the other events.
     */
    internal fun updateSettings(settings: BoundaryViewSettings) {
        Logger.d(TAG, "updateSettings")
        asyncDrawQueue.pushUpdateSettingsEvent(settings)
    }

    fun showCornersTip() {
        Logger.d(TAG, "showCornersTip")
        asyncDrawQueue.pushShowCornersTipEvent()
    }

    internal fun showBoundary(boundaryData: BoundaryData) {
        Logger.d(TAG, "showBoundary")
        asyncDrawQueue.pushShowBoundaryEvent(boundaryData)
    }

    fun hideAll() {
        Logger.d(TAG, "hideAll")
        asyncDrawQueue.pushHideAllEvent()
    }

    fun stopAnimation() {
        Logger.d(TAG, "stopAnimation")
        asyncDrawQueue.pushStopAnimationEvent()
    }

    /**
     * Nothing is queued here, because the drawer is built lazily by the first show, hide or
     * corners-tip event, which retries until a canvas can be locked.
     */
    override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
        Logger.d(TAG, "onSurfaceTextureAvailable")
    }

    override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {
        Logger.d(TAG, "onSurfaceTextureSizeChanged")
        // The existing drawer was built on a canvas of the old size, so the queue rebuilds it.
        asyncDrawQueue.pushSurfaceSizeChangedEvent()
    }

    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
        Logger.d(TAG, "onSurfaceTextureDestroyed")
        // Waits until any drawing that holds the canvas has finished before the surface is released
        try {
            textureLifecycleLock.lock()
            Logger.d(TAG, "onSurfaceTextureDestroyed: inside lock")
        } finally {
            textureLifecycleLock.unlock()
        }
        // Returning true lets the framework release the SurfaceTexture itself after this callback.
        return true
    }

    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {
    }

    override fun onDetachedFromWindow() {
        Logger.d(TAG, "onDetachedFromWindow")
        // Posts the finish event, which drops the drawer and shuts the queue down, before the view
        // is detached.
        stopAnimation()
        super.onDetachedFromWindow()
    }

    /**
     * Queue that handles drawing events one after another
     */
    private inner class AsyncDrawQueue : AsyncQueue("AsyncDrawQueue") {

        /**
         * Null until a canvas could be locked to build it; finish and a size change set it back to
         * null.
         */
        @Volatile
        private var drawer: BoundaryDrawer? = null

        /**
         * Last settings received, kept so that a drawer built later starts with them.
         */
        @Volatile
        private var settings: BoundaryViewSettings = BoundaryViewSettings()

        /**
         * Each of these builders and getters obtains a new Message per call, because a Message
         * already posted cannot be posted again; this lets the draw and retry messages be reposted
         * repeatedly.
         */
        private fun getUpdateSettingsMessage(settings: BoundaryViewSettings): Message =
            Message.obtain().apply {
                what = UPDATE_SETTINGS_MESSAGE_TYPE
                obj = settings
            }

        private val showCornersTipMessage
            get() =
                Message.obtain().apply {
                    what = SHOW_CORNERS_TIP_MESSAGE_TYPE
                }

        private val finishMessage: Message
            get() = Message.obtain().apply {
                what = FINISH_MESSAGE_TYPE
            }

        private val surfaceSizeChangedMessage: Message
            get() = Message.obtain().apply {
                what = SURFACE_SIZE_CHANGED_MESSAGE_TYPE
            }

        private val hideAllMessage: Message
            get() = Message.obtain().apply {
                what = HIDE_ALL_MESSAGE_TYPE
            }

        private val drawMessage: Message
            get() = Message.obtain().apply {
                what = DRAW_MESSAGE_TYPE
            }

        fun pushUpdateSettingsEvent(settings: BoundaryViewSettings) {
            post(getUpdateSettingsMessage(settings))
        }

        fun pushShowCornersTipEvent() {
            post(showCornersTipMessage)
        }

        fun pushSurfaceSizeChangedEvent() {
            post(surfaceSizeChangedMessage)
        }

        fun pushShowBoundaryEvent(boundaryData: BoundaryData) {
            post(getShowBoundaryMessage(boundaryData))
        }

        private fun getShowBoundaryMessage(boundaryData: BoundaryData): Message {
            return Message.obtain().apply {
                what = SHOW_BOUNDARY_MESSAGE_TYPE
                obj = boundaryData
            }
        }

        fun pushHideAllEvent() {
            post(hideAllMessage)
        }

        fun pushStopAnimationEvent() {
            post(finishMessage)
        }

        /**
         * Called for each message in turn on the queue thread; any what value other than the seven
         * constants throws.
         */
        override fun doInBackground(message: Message) {
            when (message.what) {
                UPDATE_SETTINGS_MESSAGE_TYPE -> onUpdateSettings(message)
                SHOW_BOUNDARY_MESSAGE_TYPE -> onShowBoundaryMessage(message)
                HIDE_ALL_MESSAGE_TYPE -> onHideAllMessage()
                SHOW_CORNERS_TIP_MESSAGE_TYPE -> onShowCornersTipMessage()
                FINISH_MESSAGE_TYPE -> onFinishMessage()
                SURFACE_SIZE_CHANGED_MESSAGE_TYPE -> onSurfaceSizeChanged()
                DRAW_MESSAGE_TYPE -> onDrawMessage()
                else -> throw IllegalStateException("Unknown message type")
            }
        }

        private fun onUpdateSettings(message: Message) {
            Logger.d(TAG, "onUpdateSettings")
            // Stored even when no drawer exists yet, so initDrawerIfNeeded can pass it to the new
            // drawer.
            settings = message.obj as BoundaryViewSettings
            drawer?.updateSettings(settings)
        }

        private fun onDrawMessage() {
            Logger.d(TAG, "onDrawMessage")
            // Posting the next frame first keeps the loop alive even when no canvas can be locked
            // and the action below is skipped.
            this.post(drawMessage) // schedules the next frame
            lockAndDoAction { canvas: Canvas ->
                checkNotNull(drawer) { "Draw message without a drawer" }.draw(canvas)
            }
        }

        private fun onShowBoundaryMessage(message: Message) {
            Logger.d(TAG, "onShowBoundaryMessage")
            initDrawerIfNeeded()
            val boundaryData = message.obj as BoundaryData
            val currentDrawer = drawer
            // If the drawer still could not be built because no canvas was available, the same
            // boundary is reposted after RETRY_DELAY_MILLIS, repeating until the surface exists.
            if (currentDrawer != null) {
                currentDrawer.setShowBoundary(boundaryData)
            } else {
                // drawer not ready yet, retry later
                postDelayed(getShowBoundaryMessage(boundaryData), RETRY_DELAY_MILLIS)
            }
        }

        private fun onHideAllMessage() {
            Logger.d(TAG, "onHideAllMessage")
            initDrawerIfNeeded()
            val currentDrawer = drawer
            if (currentDrawer != null) {
                currentDrawer.setHideAll()
            } else {
                // drawer not ready yet, retry later
                postDelayed(hideAllMessage, RETRY_DELAY_MILLIS)
            }
        }

        private fun onShowCornersTipMessage() {
            Logger.d(TAG, "onShowCornersTipMessage")
            initDrawerIfNeeded()
            val currentDrawer = drawer
            if (currentDrawer != null) {
                currentDrawer.setShowCornersTip()
            } else {
                // drawer not ready yet, retry later
                postDelayed(showCornersTipMessage, RETRY_DELAY_MILLIS)
            }
        }

        private fun initDrawerIfNeeded() {
            if (drawer == null) {
                // The drawer is built with the locked canvas and the current settings; if
                // lockCanvas returns null, the action does not run and drawer stays null.
                lockAndDoAction(ActionWithCanvas { canvas: Canvas ->
                    Logger.d(TAG, "new drawer created")
                    drawer = BoundaryDrawer(context, canvas, settings)
                })
                if (drawer != null) {
                    // Posted only on success, this first draw message starts the self-reposting
                    // loop in onDrawMessage.
                    post(drawMessage)
                }
            }
        }

        private fun lockAndDoAction(action: ActionWithCanvas) {
            var canvas: Canvas? = null
            // The lock is taken before lockCanvas and released last in finally, so the canvas is
            // posted and the lock freed even if the action throws.
            try {
                textureLifecycleLock.lock()
                canvas = lockCanvas()
                if (canvas != null) {// canvas is null when the surface is not available
                    action.doAction(canvas)
                }
            } finally {
                if (canvas != null) {
                    unlockCanvasAndPost(canvas)
                }
                textureLifecycleLock.unlock()
            }
        }

        private fun onFinishMessage() {
            finish()
        }

        private fun finish() {
            Logger.d(TAG, "finish")
            drawer = null
            shutdown()
        }


        private fun onSurfaceSizeChanged() {
            Logger.d(TAG, "onSurfaceSizeChanged")
            // With no drawer there is nothing to rebuild; the next show, hide or corners-tip event
            // builds one at the current size.
            if (drawer == null) {
                return
            }
            // Pending draw messages are removed so that the rebuilt drawer, which posts its own
            // first draw message, does not end up with two frame loops.
            removeMessage(DRAW_MESSAGE_TYPE)
            drawer = null
            initDrawerIfNeeded()
            if (drawer == null) {
                // If no canvas could be locked, a delayed hide event retries the rebuild, leaving
                // the overlay empty until the next show.
                postDelayed(hideAllMessage, RETRY_DELAY_MILLIS)
            }
        }

    }

    private fun interface ActionWithCanvas {
        fun doAction(canvas: Canvas)
    }

    companion object {
        private const val TAG = "BoundaryView"
        /**
         * Message what values, which must stay distinct for the dispatch in doInBackground.
         */
        private const val DRAW_MESSAGE_TYPE = 0
        private const val SHOW_CORNERS_TIP_MESSAGE_TYPE = 1
        private const val SHOW_BOUNDARY_MESSAGE_TYPE = 2
        private const val FINISH_MESSAGE_TYPE = 3
        private const val SURFACE_SIZE_CHANGED_MESSAGE_TYPE = 4
        private const val UPDATE_SETTINGS_MESSAGE_TYPE = 5
        private const val HIDE_ALL_MESSAGE_TYPE = 6

        /**
         * Delay before a show, hide or corners-tip event that found no drawer is tried again.
         */
        private const val RETRY_DELAY_MILLIS: Long = 50
    }

}
