/*
 * Detects a document boundary in a taken picture, using the configured document width and height,
 * and either crops to it or returns the detected points. The core API and the loaded image are
 * closed by use in every case, so all work on them, including toBitmap, happens inside.
 */
package com.mitavik.mobile.uicomponents.internal.scenario.image

import android.graphics.Bitmap
import android.graphics.Point

import com.mitavik.mobile.rtr.Engine
import com.mitavik.mobile.rtr.IImagingCoreAPI
import com.mitavik.mobile.uicomponents.scenario.ImageCaptureScenario

internal fun Engine.processTakenPictureOnBackground(
    bitmap: Bitmap,
    settings: ImageCaptureSettings
) : Pair<Bitmap, Array<Point>?> =
    createImagingCoreAPI().use { coreApi ->
        coreApi.loadImage(bitmap).use { image ->
            processTakenPictureWithCoreApi(bitmap, image, coreApi, settings)
        }
    }

private fun processTakenPictureWithCoreApi(
    taken: Bitmap,
    image: IImagingCoreAPI.Image,
    coreAPI: IImagingCoreAPI,
    settings: ImageCaptureSettings
): Pair<Bitmap, Array<Point>?> {
    val operation = coreAPI.createDetectDocumentBoundaryOperation()
    operation.DocumentWidth = settings.documentSize.width
    operation.DocumentHeight = settings.documentSize.height

    operation.apply(image)

    val boundary = operation.DocumentBoundary
    // Cropping needs both the setting and a detected boundary; otherwise the untouched bitmap is
    // returned with the converted boundary points.
    if (settings.isCropEnabled && boundary != null) {
        val cropOperation = coreAPI.createCropOperation()
        cropOperation.DocumentBoundary = boundary

        // For ANY, the crop gets no width or height; other sizes pass on the values set on the
        // detection operation.
        if (settings.documentSize != ImageCaptureScenario.DocumentSize.ANY) {
            cropOperation.DocumentWidth = operation.DocumentWidth
            cropOperation.DocumentHeight = operation.DocumentHeight
        }

        cropOperation.apply(image)

        // The result is read back from image after the crop was applied to it, and no boundary is
        // returned.
        return image.toBitmap() to null
    }

    return taken to ImageBoundaryConverter.getDocumentBoundaryFromCoreApi(boundary)
}
