/*
 * Holds the options for normalizing a JPEG's orientation; src is required, dst and mode default to
 * null, and success receives a JpegLosslessResult.
 */
package uts.sdk.modules.catcoImageTools

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class NormalizeJpegOrientationOptions(
    @JsonNotNull
    open var src: String,
    open var dst: String? = null,
    open var mode: String? = null,
    open var success: ((result: JpegLosslessResult) -> Unit)? = null,
    open var fail: ((error: ImageToolFail) -> Unit)? = null,
    open var complete: ((result: Any) -> Unit)? = null
) : UTSObject()
