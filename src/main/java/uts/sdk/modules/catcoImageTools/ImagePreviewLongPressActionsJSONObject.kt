/*
 * Mirrors the long-press action parameters as UTSJSONObject fields, with each callback typed as
 * UTSCallback.
 */
package uts.sdk.modules.catcoImageTools

import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

// 长按功能列表参数的 JSON 对象形态
open class ImagePreviewLongPressActionsJSONObject : UTSJSONObject() {
    /**
     * Reading this before it is assigned throws, since lateinit has no default.
     */
    lateinit var itemList: UTSArray<String>
    var itemColor: String? = null
    var success: UTSCallback? = null
    var fail: UTSCallback? = null
    var complete: UTSCallback? = null
}
