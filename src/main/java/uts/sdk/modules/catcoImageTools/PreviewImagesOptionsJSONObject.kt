/*
 * Holds the options for an image preview as a JSON-backed object: a required list of image URLs,
 * plus optional scale limits, start index, display settings, headers, long-press actions and
 * callbacks, which stay null until set.
 */
package uts.sdk.modules.catcoImageTools

import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class PreviewImagesOptionsJSONObject : UTSJSONObject() {
    var onClose: UTSCallback? = null
    var minScale: Number? = null
    var maxScale: Number? = null
    /**
     * Must be assigned before it is read, because reading an unset lateinit property throws.
     */
    lateinit var urls: UTSArray<String>
    var current: Number? = null
    var cachePolicy: String? = null
    var longPressActions: ImagePreviewLongPressActionsJSONObject? = null
    var headers: UTSJSONObject? = null
    var indicator: String? = null
    var loop: Boolean? = null
    var singleTapClose: Boolean? = null
    var backgroundColor: String? = null
    var backgroundOpacity: Number? = null
    var fail: UTSCallback? = null
    var complete: UTSCallback? = null
    var success: UTSCallback? = null
    var onChange: UTSCallback? = null
    var onLongPress: UTSCallback? = null
}
