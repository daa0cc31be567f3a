/*
 * Typed options for a lossless JPEG rotation, where src and degrees are required and dst, mode and
 * the typed result callbacks default to null.
 */
package uts.sdk.modules.catcoImageTools

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class RotateJpegLosslessOptions(
    @JsonNotNull
    var src: String,
    var dst: String? = null,
    @JsonNotNull
    var degrees: Number,
    var mode: String? = null,
    var success: ((JpegLosslessResult) -> Unit)? = null,
    var fail: ((ImageToolFail) -> Unit)? = null,
    var complete: ((Any) -> Unit)? = null
) : UTSObject()
