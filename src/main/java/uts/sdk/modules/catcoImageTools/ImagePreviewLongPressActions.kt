package uts.sdk.modules.catcoImageTools

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

/**
 * 长按功能列表及其回调描述
 */
open class ImagePreviewLongPressActions (
    @JsonNotNull
    var itemList: UTSArray<String>,
    var itemColor: String? = null,
    var success: ((result: ImagePreviewLongPressActionsResult) -> Unit)? = null,
    var fail: ((fail: ImageToolFail) -> Unit)? = null,
    var complete: ((result: UTSObject) -> Unit)? = null
) : UTSObject()
