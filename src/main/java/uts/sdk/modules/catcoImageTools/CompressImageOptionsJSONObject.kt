/*
 * JSON-object form of the compression options, with the same fields. Callbacks are plain
 * UTSCallback values, and reading src before it is assigned throws.
 */
package uts.sdk.modules.catcoImageTools

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class CompressImageOptionsJSONObject : UTSJSONObject() {
	lateinit var src: String
	var dst: String? = null
	var outputFormat: String? = null
	var quality: Number? = null
	var maxWidth: Number? = null
	var maxHeight: Number? = null
	var pngMode: String? = null
	var pngQuality: Number? = null
	var metadataPolicy: String? = null
	var success: UTSCallback? = null
	var fail: UTSCallback? = null
	var complete: UTSCallback? = null
}
