/*
 * Typed options for an image info request: a required src plus optional typed callbacks.
 */
package uts.sdk.modules.catcoImageTools

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class GetImageInfoOptions(
	@JsonNotNull
	var src: String,
	var success: ((result: ImageInfoResult) -> Unit)? = null,
	var fail: ((result: ImageToolFail) -> Unit)? = null,
	var complete: ((result: Any) -> Unit)? = null,
) : UTSObject()
