/*
 * Holds the same rotation options as a JSON-backed object with generic callbacks, where src and
 * degrees are lateinit, so reading either one before it is set throws.
 */
package uts.sdk.modules.catcoImageTools

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class RotateJpegLosslessOptionsJSONObject : UTSJSONObject() {
    lateinit var src: String
    var dst: String? = null
    lateinit var degrees: Number
    var mode: String? = null
    var success: UTSCallback? = null
    var fail: UTSCallback? = null
    var complete: UTSCallback? = null
}
