package com.mitavik.mobile.uicomponents.internal.scenario.image

/**
 * Called on every frame possibly many times while service is not returning frames.
 */
internal data class DocumentBoundaryFound(
        val documentBoundaryData: DocumentBoundaryData,
        val isAcceptableCondition: Boolean
) : ImageCaptureEvent()
