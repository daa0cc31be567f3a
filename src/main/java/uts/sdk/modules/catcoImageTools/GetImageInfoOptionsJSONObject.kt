/*
 * JSON-object form of the image info options, using UTSCallback callbacks and a lateinit src.
 */
package uts.sdk.modules.catcoImageTools

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class GetImageInfoOptionsJSONObject : UTSJSONObject() {
	lateinit var src: String
	var success: UTSCallback? = null
	var fail: UTSCallback? = null
	var complete: UTSCallback? = null
}
