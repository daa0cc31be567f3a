package uts.sdk.modules.catcoImageTools

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * changing 事件负载
 */
open class ImagePreviewChangeResult (
    // 当前图片下标
    @JsonNotNull
    var index: Number,
    // 当前图片路径
    @JsonNotNull
    var url: String
) : UTSObject()
