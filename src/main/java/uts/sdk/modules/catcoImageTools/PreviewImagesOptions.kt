/*
 * Holds the options for previewing several images; only urls is required, and every display,
 * gesture, header and cache setting is nullable and defaults to null.
 */
package uts.sdk.modules.catcoImageTools

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.UTSObject

/**
 * Both success and onChange receive an ImagePreviewChangeResult, onLongPress receives an
 * ImagePreviewLongPressResult, onClose receives an ImagePreviewCloseResult, fail receives an
 * ImageToolFail, and complete receives an untyped value.
 */
open class PreviewImagesOptions(
    @JsonNotNull
    open var urls: UTSArray<String>,
    open var current: Number? = null,
    open var indicator: String? = null,
    open var loop: Boolean? = null,
    open var backgroundColor: String? = null,
    open var backgroundOpacity: Number? = null,
    open var minScale: Number? = null,
    open var maxScale: Number? = null,
    open var singleTapClose: Boolean? = null,
    open var headers: UTSJSONObject? = null,
    open var cachePolicy: String? = null,
    open var longPressActions: ImagePreviewLongPressActions? = null,
    open var success: ((result: ImagePreviewChangeResult) -> Unit)? = null,
    open var fail: ((error: ImageToolFail) -> Unit)? = null,
    open var onChange: ((result: ImagePreviewChangeResult) -> Unit)? = null,
    open var onLongPress: ((result: ImagePreviewLongPressResult) -> Unit)? = null,
    open var onClose: ((result: ImagePreviewCloseResult) -> Unit)? = null,
    open var complete: ((result: Any) -> Unit)? = null
) : UTSObject()
