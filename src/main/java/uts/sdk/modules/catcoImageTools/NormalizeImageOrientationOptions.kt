/*
 * Holds the options for normalizing an image's orientation; only src is required, and every other
 * field is nullable and defaults to null.
 */
package uts.sdk.modules.catcoImageTools

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * The success callback receives an ImageProcessResult, fail receives an ImageToolFail, and
 * complete receives an untyped value.
 */
open class NormalizeImageOrientationOptions(
    @JsonNotNull
    open var src: String,
    open var dst: String? = null,
    open var outputFormat: String? = null,
    open var quality: Number? = null,
    open var metadataPolicy: String? = null,
    open var success: ((result: ImageProcessResult) -> Unit)? = null,
    open var fail: ((error: ImageToolFail) -> Unit)? = null,
    open var complete: ((result: Any) -> Unit)? = null
) : UTSObject()
