/*
 * Failure payload with a numeric error code, a message and an optional cause string.
 */
package uts.sdk.modules.catcoImageTools

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class ImageToolFail (
    @JsonNotNull
    var errCode: Number,
    @JsonNotNull
    var errMsg: String,
    var cause: String? = null
) : UTSObject()
