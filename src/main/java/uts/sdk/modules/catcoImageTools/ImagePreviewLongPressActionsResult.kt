package uts.sdk.modules.catcoImageTools

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * 用户点击其中一项后的结果
 */
open class ImagePreviewLongPressActionsResult (
    // 当前图片下标
    @JsonNotNull
    var index: Number,
    // 用户点击的功能列表下标
    @JsonNotNull
    var tapIndex: Number
) : UTSObject()
