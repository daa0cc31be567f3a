/*
 * Holds the same fields as NormalizeImageOrientationOptions in UTSJSONObject form, with the
 * callbacks held as untyped UTSCallback values.
 */
package uts.sdk.modules.catcoImageTools

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class NormalizeImageOrientationOptionsJSONObject : UTSJSONObject() {
    /**
     * Because src is lateinit, reading it before it is assigned throws
     * UninitializedPropertyAccessException.
     */
    open lateinit var src: String
    open var dst: String? = null
    open var outputFormat: String? = null
    open var quality: Number? = null
    open var metadataPolicy: String? = null
    open var success: UTSCallback? = null
    open var fail: UTSCallback? = null
    open var complete: UTSCallback? = null
}
