package uts.sdk.modules.catcoImageTools

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

/**
 * longPress 事件负载
 */
open class ImagePreviewLongPressResult (
    // 长按图片下标
    @JsonNotNull
    var index: Number,
    // 图片路径
    @JsonNotNull
    var url: String,
    // 功能列表文案
    @JsonNotNull
    var itemList: UTSArray<String>,
    // 用户点击的功能列表下标
    @JsonNotNull
    var tapIndex: Number,
    // 动作标识
    @JsonNotNull
    var action: String
) : UTSObject()
