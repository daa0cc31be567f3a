/*
 * Holds NormalizeJpegOrientationOptions in UTSJSONObject form; src is lateinit, so it must be
 * assigned before it is read, and the callbacks are untyped UTSCallback values.
 */
package uts.sdk.modules.catcoImageTools

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class NormalizeJpegOrientationOptionsJSONObject : UTSJSONObject() {
    open lateinit var src: String
    open var dst: String? = null
    open var mode: String? = null
    open var success: UTSCallback? = null
    open var fail: UTSCallback? = null
    open var complete: UTSCallback? = null
}
