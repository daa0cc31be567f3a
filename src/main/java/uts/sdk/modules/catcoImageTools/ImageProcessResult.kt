package uts.sdk.modules.catcoImageTools

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * 图片处理成功后的统一返回结构。
 *
 * 结果同时包含：
 * - 输出文件路径和输出尺寸；
 * - 源文件原始尺寸、体积、方向；
 * - 压缩率和处理耗时；
 * - metadata 执行情况。
 */
open class ImageProcessResult (
    // 输出文件路径
    @JsonNotNull
    var path: String,
    /**
     * 源文件路径
     */
    @JsonNotNull
    var sourcePath: String,
    /**
     * 最终输出格式
     */
    @JsonNotNull
    var format: String,
    // 输出实际像素宽度
    @JsonNotNull
    var width: Number,
    // 输出实际像素高度
    @JsonNotNull
    var height: Number,
    /**
     * 源文件原始像素宽度
     */
    @JsonNotNull
    var sourceWidth: Number,
    /**
     * 源文件原始像素高度
     */
    @JsonNotNull
    var sourceHeight: Number,
    /**
     * 源文件大小（字节）
     */
    @JsonNotNull
    var sourceSize: Number,
    /**
     * 结果文件大小（字节）
     */
    @JsonNotNull
    var resultSize: Number,
    /**
     * 压缩率
     */
    @JsonNotNull
    var compressionRatio: Number,
    /**
     * 结果方向
     */
    @JsonNotNull
    var orientation: Number,
    /**
     * 源文件方向
     */
    @JsonNotNull
    var sourceOrientation: Number,
    /**
     * 处理耗时（毫秒）
     */
    @JsonNotNull
    var durationMs: Number,
    /**
     * 实际 metadata 执行策略
     */
    @JsonNotNull
    var metadataPolicy: String,
    /**
     * 是否实际清理了元数据
     */
    @JsonNotNull
    var metadataStripped: Boolean = false,
    /**
     * PNG 编码模式
     */
    @JsonNotNull
    var pngMode: String
) : UTSObject()
