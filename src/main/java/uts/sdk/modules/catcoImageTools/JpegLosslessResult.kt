/*
 * Holds the outcome of a JPEG transform: the output and source paths, the operation and
 * orientation, the dimensions before and after, the byte sizes and the timings.
 */
package uts.sdk.modules.catcoImageTools

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * Fields marked JsonNotNull must have values; readMs, transformMs and writeMs are nullable and
 * default to null, and perfect and trimmed default to false.
 */
open class JpegLosslessResult(
    @JsonNotNull
    open var path: String,
    @JsonNotNull
    open var sourcePath: String,
    @JsonNotNull
    open var operation: String,
    @JsonNotNull
    open var orientation: Number,
    @JsonNotNull
    open var width: Number,
    @JsonNotNull
    open var height: Number,
    @JsonNotNull
    open var sourceWidth: Number,
    @JsonNotNull
    open var sourceHeight: Number,
    @JsonNotNull
    open var sourceSize: Number,
    @JsonNotNull
    open var resultSize: Number,
    @JsonNotNull
    open var durationMs: Number,
    open var readMs: Number? = null,
    open var transformMs: Number? = null,
    open var writeMs: Number? = null,
    @JsonNotNull
    open var perfect: Boolean = false,
    @JsonNotNull
    open var trimmed: Boolean = false
) : UTSObject()
