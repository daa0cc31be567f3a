/*
 * Reports an image file's stored and displayed size, format and orientation from its header and
 * EXIF, and re-encodes an image upright, optionally scaled down and with fewer colour levels, as
 * JPEG, PNG or WebP, carrying over a chosen set of its EXIF tags. Each public entry runs its work
 * inside reply, which adds errCode 0 to the returned JSONObject or turns a thrown error into
 * errCode and errMsg. normalizeJson and compressJson both go through process. It validates the
 * options, reads the header with Source, decodes the pixels, picks the format, applies one
 * orientation-and-scale matrix, optionally reduces levels and writes the file. Only then does it
 * call copyMetadata, which reopens the written file.
 */
package unnamed

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import androidx.exifinterface.media.ExifInterface
import java.io.File
import org.json.JSONObject
import uts.sdk.modules.catcoImageTools.buildOutputFileName

/**
 * Every public entry returns a JSON string and never throws; failures become errCode/errMsg pairs.
 */
object CatCoImageProcessorAndroid {
	/**
	 * Folder created under documentDirectory for outputs when no destinationPath is given.
	 */
	private const val OUTPUT_DIR = "catco-image-tools"
	/** EXIF tags that describe the file's layout or size; they are never copied from the source. */
	private val LAYOUT_TAGS = setOf(
		ExifInterface.TAG_ORIENTATION, ExifInterface.TAG_IMAGE_WIDTH, ExifInterface.TAG_IMAGE_LENGTH,
		ExifInterface.TAG_PIXEL_X_DIMENSION, ExifInterface.TAG_PIXEL_Y_DIMENSION,
		ExifInterface.TAG_STRIP_OFFSETS, ExifInterface.TAG_STRIP_BYTE_COUNTS,
		ExifInterface.TAG_JPEG_INTERCHANGE_FORMAT, ExifInterface.TAG_JPEG_INTERCHANGE_FORMAT_LENGTH,
		ExifInterface.TAG_THUMBNAIL_IMAGE_WIDTH, ExifInterface.TAG_THUMBNAIL_IMAGE_LENGTH
	)
	/**
	 * Every String constant named TAG_ that this ExifInterface class defines, read by reflection.
	 * get(null) works because the constants are static, and distinct drops constants that share
	 * one tag name.
	 */
	private val EXIF_TAGS = ExifInterface::class.java.fields
		.filter { it.name.startsWith("TAG_") && it.type == String::class.java }
		.map { it.get(null) as String }.distinct()

	/**
	 * Reads only the header, plus one small decode in hasAlpha, and durationMs covers that work.
	 * For a 40x20 file with orientation 6, width and height stay 40 and 20 while displayWidth and
	 * displayHeight become 20 and 40. colorSpace is an empty string when the decoder reports none.
	 */
	@JvmStatic
	fun inspectJson(sourcePath: String): String = reply {
		val startedAt = System.currentTimeMillis()
		val source = Source(sourcePath)
		val swapped = source.swapped
		JSONObject()
			.put("path", source.file.absolutePath)
			.put("format", source.format)
			.put("mimeType", source.bounds.outMimeType)
			.put("width", source.width)
			.put("height", source.height)
			.put("displayWidth", if (swapped) source.height else source.width)
			.put("displayHeight", if (swapped) source.width else source.height)
			.put("orientation", source.orientation)
			.put("hasAlpha", source.hasAlpha())
			.put("fileSize", source.file.length())
			.put("colorSpace", source.bounds.outColorSpace?.name ?: "")
			.put("durationMs", System.currentTimeMillis() - startedAt)
	}

	/**
	 * Same path as compressJson with no size bounds, so the scale stays 1, and with lossless PNG.
	 * Only the orientation is applied and the pixels re-encoded.
	 */
	@JvmStatic
	fun normalizeJson(sourcePath: String, destinationPath: String, outputFormat: String, quality: Int, metadataPolicy: String, documentDirectory: String): String =
		reply { process(sourcePath, destinationPath, outputFormat, quality, 0, 0, "lossless", 100, metadataPolicy, documentDirectory, "_normalized_") }

	/**
	 * Passes the caller's bounds and PNG options straight to process; an automatic output name
	 * uses the _compressed_ suffix.
	 */
	@JvmStatic
	fun compressJson(sourcePath: String, destinationPath: String, outputFormat: String, quality: Int, maxWidth: Int, maxHeight: Int, pngMode: String, pngQuality: Int, metadataPolicy: String, documentDirectory: String): String =
		reply { process(sourcePath, destinationPath, outputFormat, quality, maxWidth, maxHeight, pngMode, pngQuality, metadataPolicy, documentDirectory, "_compressed_") }

	/**
	 * errCode is put only after body returns, so only a completed result gets 0. A
	 * CatCoJpegRotateException keeps its own code and message. Any other Throwable becomes 12003
	 * with its message or, lacking one, its class name.
	 */
	private fun reply(body: () -> JSONObject): String = try {
		body().put("errCode", 0).toString()
	} catch (error: CatCoJpegRotateException) {
		JSONObject().put("errCode", error.errorCode).put("errMsg", error.message).toString()
	} catch (error: Throwable) {
		JSONObject().put("errCode", 12003).put("errMsg", error.message ?: error.javaClass.simpleName).toString()
	}

	/**
	 * Returns Nothing, so it can stand in an elvis or if branch and the compiler knows control
	 * ends there.
	 */
	private fun fail(code: Int, message: String): Nothing = throw CatCoJpegRotateException(code, message)

	/** A source file read by its header only: size, real format and EXIF. */
	private class Source(path: String) {
		val file = File(path)
		// inJustDecodeBounds makes decodeFile fill the size and MIME type without allocating
		// pixels.
		val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
		val exif: ExifInterface
		// Properties and init run in declaration order, so this block must sit before format and
		// orientation. Both read bounds.outMimeType and exif, which are only filled once it has
		// run.
		init {
			// A missing path or a directory fails with 12002 before any decode.
			if (!file.isFile) fail(12002, "源文件不存在")
			BitmapFactory.decodeFile(file.absolutePath, bounds)
			// A bounds-only decode returns no bitmap, so success is judged by the filled fields. A
			// file no decoder accepts leaves the size non-positive or the MIME type null.
			if (bounds.outWidth <= 0 || bounds.outHeight <= 0 || bounds.outMimeType == null) fail(12002, "源文件不是可解码的图片")
			exif = ExifInterface(file.absolutePath)
		}
		val width get() = bounds.outWidth
		val height get() = bounds.outHeight
		// The MIME subtype, e.g. image/jpeg gives jpeg and image/webp gives webp; the BMP subtype
		// x-ms-bmp is shortened to bmp.
		val format = when (val subtype = bounds.outMimeType!!.substringAfter('/')) {
			"x-ms-bmp" -> "bmp"
			else -> subtype
		}
		// A missing tag gives 1, and any value outside 1 to 8, such as 0 or 9, is treated as 1.
		val orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1).takeIf { it in 1..8 } ?: 1
		/** Orientations 5 to 8 turn the picture a quarter, so width and height trade places when shown. */
		val swapped get() = orientation in 5..8

		/** Decodes a small sample, which carries the same alpha as the whole image. */
		fun hasAlpha(): Boolean {
			// inSampleSize is the longest side divided by 64, at least 1. A 4000x3000 file samples
			// by 62, so about 64 pixels across are decoded; files up to 127 pixels decode at full
			// size.
			val sample = BitmapFactory.Options().apply { inSampleSize = maxOf(1, maxOf(width, height) / 64) }
			val bitmap = BitmapFactory.decodeFile(file.absolutePath, sample) ?: fail(12002, "源文件不是可解码的图片")
			return bitmap.hasAlpha().also { bitmap.recycle() }
		}
	}

	private fun process(
		sourcePath: String, destinationPath: String, outputFormat: String, quality: Int, maxWidth: Int, maxHeight: Int,
		pngMode: String, pngQuality: Int, metadataPolicy: String, documentDirectory: String, suffix: String
	): JSONObject {
		val startedAt = System.currentTimeMillis()
		// All options are checked before the source is touched, so a bad option reports 12001 even
		// for a missing file. jpg is accepted as another name for jpeg.
		if (outputFormat !in setOf("auto", "jpeg", "jpg", "png", "webp")) fail(12001, "outputFormat 只支持 auto、jpeg、png 或 webp")
		if (quality !in 0..100) fail(12001, "quality 必须在 0 到 100 之间")
		if (maxWidth < 0 || maxHeight < 0) fail(12001, "maxWidth 和 maxHeight 不能为负数")
		if (pngMode !in setOf("lossless", "lossy")) fail(12001, "pngMode 只支持 lossless 或 lossy")
		if (pngQuality !in 1..100) fail(12001, "pngQuality 必须在 1 到 100 之间")
		if (metadataPolicy !in setOf("preserve", "safe", "strip")) fail(12001, "metadataPolicy 只支持 preserve、safe 或 strip")
		val source = Source(sourcePath)
		// Full decode in stored layout; the EXIF orientation is applied below by the matrix, not
		// by the decoder.
		val decoded = BitmapFactory.decodeFile(source.file.absolutePath) ?: fail(12003, "图片解码失败")
		// auto keeps the own format of a JPEG, PNG or WebP source. Anything else, such as BMP,
		// becomes PNG when the decoded pixels have alpha and JPEG otherwise.
		val format = when (outputFormat) {
			"auto" -> if (source.format in setOf("jpeg", "png", "webp")) source.format else if (decoded.hasAlpha()) "png" else "jpeg"
			"jpg" -> "jpeg"
			else -> outputFormat
		}

		val matrix = orientationMatrix(source.orientation)
		// The bounds are compared with the size as shown, so for orientations 5 to 8 width and
		// height trade places.
		val uprightWidth = if (source.swapped) decoded.height else decoded.width
		val uprightHeight = if (source.swapped) decoded.width else decoded.height
		// Scaled down to fit the bounds (0 is no bound), never up.
		val scale = minOf(
			1f,
			if (maxWidth > 0) maxWidth.toFloat() / uprightWidth else 1f,
			if (maxHeight > 0) maxHeight.toFloat() / uprightHeight else 1f
		)
		// The scale is applied after the orientation, in upright coordinates. A 200x100 source
		// with maxWidth and maxHeight 50 gives min(1, 0.25, 0.5) = 0.25 and a 50x25 result.
		matrix.postScale(scale, scale)
		// With orientation 1 and scale 1 the decoded bitmap is used as is. Otherwise createBitmap
		// applies the matrix, filtering for smoother scaling, and sizes the new bitmap from the
		// transformed bounds.
		var output = if (matrix.isIdentity) decoded else Bitmap.createBitmap(decoded, 0, 0, decoded.width, decoded.height, matrix, true)
		// Level reduction runs only for PNG output, including auto resolving to PNG, and only in
		// lossy mode.
		if (format == "png" && pngMode == "lossy") output = reduceLevels(output, pngQuality)

		// With no destinationPath, the file goes under documentDirectory/OUTPUT_DIR. Its name
		// comes from buildOutputFileName, given the source path, the suffix and the extension,
		// which is jpg for JPEG.
		val destination = if (destinationPath.isEmpty()) {
			val directory = File(documentDirectory, OUTPUT_DIR)
			if (!directory.isDirectory && !directory.mkdirs()) fail(12004, "无法创建输出目录")
			File(directory, buildOutputFileName(source.file.path, suffix, if (format == "jpeg") "jpg" else format))
		} else File(destinationPath)
		// absoluteFile gives a relative destinationPath a parent, so its folder is created too;
		// the parent is null only for a filesystem root.
		val parent = destination.absoluteFile.parentFile
		if (parent != null && !parent.isDirectory && !parent.mkdirs()) fail(12004, "无法创建输出目录")
		// WebP is always written lossy, and every format other than png and webp falls to JPEG.
		val compressFormat = when (format) {
			"png" -> Bitmap.CompressFormat.PNG
			"webp" -> Bitmap.CompressFormat.WEBP_LOSSY
			else -> Bitmap.CompressFormat.JPEG
		}
		// use closes the stream even when compress throws; a false result becomes 12003.
		val written = destination.outputStream().use { output.compress(compressFormat, quality, it) }
		if (!written) fail(12003, "图片编码失败")
		// Runs after the stream is closed, because copyMetadata opens the written file. It
		// receives the output's size, not the source's.
		val stripped = copyMetadata(source.exif, destination, metadataPolicy, output.width, output.height)

		val sourceSize = source.file.length()
		val resultSize = destination.length()
		return JSONObject()
			.put("path", destination.absolutePath)
			.put("sourcePath", source.file.absolutePath)
			.put("format", format)
			.put("width", output.width)
			.put("height", output.height)
			.put("sourceWidth", source.width)
			.put("sourceHeight", source.height)
			.put("sourceSize", sourceSize)
			.put("resultSize", resultSize)
			.put("compressionRatio", resultSize.toDouble() / sourceSize)
			.put("orientation", 1)
			.put("sourceOrientation", source.orientation)
			.put("durationMs", System.currentTimeMillis() - startedAt)
			.put("metadataPolicy", metadataPolicy)
			.put("metadataStripped", stripped)
			.put("pngMode", pngMode)
	}

	/** The transform that makes a picture stored with this EXIF orientation upright. */
	private fun orientationMatrix(orientation: Int) = Matrix().apply {
		// 1 and any other value leave the identity. No translation is set because createBitmap
		// places the result from its transformed bounds.
		when (orientation) {
			2 -> setScale(-1f, 1f)
			3 -> setRotate(180f)
			4 -> setScale(1f, -1f)
			// Turns a quarter clockwise first, then mirrors left to right.
			5 -> { setRotate(90f); postScale(-1f, 1f) }
			6 -> setRotate(90f)
			7 -> { setRotate(-90f); postScale(-1f, 1f) }
			8 -> setRotate(-90f)
		}
	}

	/** Lossy PNG: each colour channel keeps fewer levels (2 at quality 1, 256 at 100), so the PNG compresses better. */
	private fun reduceLevels(bitmap: Bitmap, pngQuality: Int): Bitmap {
		// steps runs from 1 at quality 1 to 255 at 100, and a channel takes steps + 1 values. At
		// pngQuality 10, steps = 1 + 9 * 254 / 99 = 24, giving 25 levels.
		val steps = 1 + (pngQuality - 1) * 254 / 99
		val pixels = IntArray(bitmap.width * bitmap.height)
		bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
		// Rounds a channel to the nearest level and maps it back to 0..255. With 24 steps, 100
		// gives (2400 + 127) / 255 = 9, then 9 * 255 / 24 = 95.
		val level = { channel: Int -> (channel * steps + 127) / 255 * 255 / steps }
		for (i in pixels.indices) {
			val p = pixels[i]
			// The alpha byte is kept untouched; only red, green and blue are reduced.
			pixels[i] = (p and 0xff000000.toInt()) or (level(p shr 16 and 0xff) shl 16) or (level(p shr 8 and 0xff) shl 8) or level(p and 0xff)
		}
		return Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888).apply {
			// Copies the alpha flag so an opaque source stays marked opaque in the new ARGB_8888
			// bitmap.
			setHasAlpha(bitmap.hasAlpha())
			setPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
		}
	}

	/**
	 * Copies the source's EXIF tags into the written file ("safe" leaves the GPS tags out, "strip"
	 * copies none) and returns whether any source metadata was left out.
	 */
	private fun copyMetadata(exif: ExifInterface, destination: File, policy: String, width: Int, height: Int): Boolean {
		// ExifInterface fills in LightSource 0 and Orientation 0 where a file has none; those are no metadata.
		val tags = EXIF_TAGS.filter {
			// Layout tags are left out because they describe the source file and are rewritten
			// below for the output. A tag counts only when the source has a value for it.
			it !in LAYOUT_TAGS && exif.getAttribute(it) != null && !(it == ExifInterface.TAG_LIGHT_SOURCE && exif.getAttribute(it) == "0")
		}
		// Orientation is a layout tag but still counts as metadata when present. A file whose only
		// tag is orientation 6 gives hadMetadata true with an empty tags list.
		val hadMetadata = tags.isNotEmpty() || exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0) != 0
		// Nothing is written, so the output keeps only what the encoder put there; the result is
		// true whenever the source had any metadata.
		if (policy == "strip") return hadMetadata
		// Drops every tag whose name starts with GPS, such as GPSLatitude.
		val kept = if (policy == "safe") tags.filterNot { it.startsWith("GPS") } else tags
		if (hadMetadata) {
			val target = ExifInterface(destination.absolutePath)
			kept.forEach { target.setAttribute(it, exif.getAttribute(it)) }
			// The pixels were turned upright and possibly scaled, so orientation and size describe
			// the output, not the source.
			target.setAttribute(ExifInterface.TAG_ORIENTATION, "1")
			target.setAttribute(ExifInterface.TAG_IMAGE_WIDTH, width.toString())
			target.setAttribute(ExifInterface.TAG_IMAGE_LENGTH, height.toString())
			target.setAttribute(ExifInterface.TAG_PIXEL_X_DIMENSION, width.toString())
			target.setAttribute(ExifInterface.TAG_PIXEL_Y_DIMENSION, height.toString())
			target.saveAttributes()
		}
		// preserve always returns false; safe returns true only when at least one GPS tag was
		// dropped, e.g. Make plus GPS tags under safe gives true.
		return kept.size < tags.size
	}
}
