/*
 * Typed options for an image compression request: src is required and non-null, every other
 * setting defaults to null, and the success, fail and complete callbacks receive typed results.
 */
package uts.sdk.modules.catcoImageTools

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class CompressImageOptions(
	@JsonNotNull
	var src: String,
	var dst: String? = null,
	var outputFormat: String? = null,
	var quality: Number? = null,
	var maxWidth: Number? = null,
	var maxHeight: Number? = null,
	var pngMode: String? = null,
	var pngQuality: Number? = null,
	var metadataPolicy: String? = null,
	var success: ((result: ImageProcessResult) -> Unit)? = null,
	var fail: ((result: ImageToolFail) -> Unit)? = null,
	var complete: ((result: Any) -> Unit)? = null,
) : UTSObject()
