package uts.sdk.modules.catcoImageTools

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

// 图片信息提取成功后的返回结构。
open class ImageInfoResult (
    // 绝对路径
    @JsonNotNull
    var path: String,
    // 格式标识
    @JsonNotNull
    var format: String,
    // MIME 类型
    @JsonNotNull
    var mimeType: String,
    // 像素宽度（不含旋转）
    @JsonNotNull
    var width: Number,
    // 像素高度（不含旋转）
    @JsonNotNull
    var height: Number,
    // 实际展示宽度（含旋转）
    @JsonNotNull
    var displayWidth: Number,
    // 实际展示高度（含旋转）
    @JsonNotNull
    var displayHeight: Number,
    // EXIF 方向值
    @JsonNotNull
    var orientation: Number,
    // 是否有透明通道
    @JsonNotNull
    var hasAlpha: Boolean = false,
    // 文件大小（字节）
    @JsonNotNull
    var fileSize: Number,
    // 色彩空间
    @JsonNotNull
    var colorSpace: String,
    // 时长（毫秒）
    @JsonNotNull
    var durationMs: Number
) : UTSObject()
