/*
 * Runs lossless JPEG normalization or rotation through a native library and always returns a JSON
 * string rather than throwing. Each request picks a destination, validates its arguments, has the
 * native code write to a hidden temporary file on one shared worker thread, and then renames that
 * file into place only if the native result reports errCode 0. Every failure becomes an
 * errCode/errMsg JSON object. Invalid arguments give 13001, a missing source or unexpected error
 * gives 13002, and destination problems give 13004.
 */
package unnamed

import android.system.ErrnoException
import android.system.Os
import android.util.Log
import io.dcloud.uts.UTSAndroid
import java.io.File
import java.util.concurrent.Callable
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONObject

object CatCoJpegRotatorAndroid {
	private const val NATIVE_UNAVAILABLE = 13005
	private const val TAG = "CatCoJpegRotate"
	/**
	 * The library is loaded once, when the object is initialized. A failure is stored as a message
	 * instead of being thrown, so each call can report it as an error response.
	 */
	private val nativeLoadError: String? = try {
		System.loadLibrary("catco_jpeg_rotate")
		null
	} catch (error: Throwable) {
		error.message ?: error.javaClass.simpleName
	}
	/**
	 * A single thread runs all native calls one after another. Because the thread is a daemon, it
	 * does not keep the process alive.
	 */
	private val executor: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
		Thread(runnable, "catco-jpeg-dct").apply { isDaemon = true }
	}

	/**
	 * A null degrees value is what makes call choose the native normalize path instead of
	 * rotation.
	 */
	@JvmStatic
	fun normalizeJson(sourcePath: String, destinationPath: String, mode: String): String =
		call(sourcePath, destinationPath, mode, null)

	@JvmStatic
	fun rotateJson(sourcePath: String, destinationPath: String, degrees: Int, mode: String): String =
		call(sourcePath, destinationPath, mode, degrees)

	private fun writableOutputDir(): File {
		val context = UTSAndroid.getAppContext() ?: throw IllegalStateException("Application context unavailable")
		val directory = File(context.cacheDir, "catco-image-tools")
		if (!directory.exists()) directory.mkdirs()
		return directory
	}

	/**
	 * The requested path is kept only if its parent directory exists and is writable. Otherwise
	 * the file goes into the cache subdirectory. A blank name there becomes the source base name
	 * plus a timestamp, e.g. "photo.jpeg" becomes "photo_lossless_<millis>.jpg".
	 */
	private fun resolveDestination(sourcePath: String, destinationPath: String): File {
		val requested = File(destinationPath)
		val parent = requested.parentFile
		if (parent != null && parent.exists() && parent.canWrite()) return requested
		val fallbackName = if (requested.name.isBlank()) {
			"${File(sourcePath).name.substringBeforeLast('.', File(sourcePath).name)}_lossless_${System.currentTimeMillis()}.jpg"
		} else requested.name
		return File(writableOutputDir(), fallbackName)
	}

	private fun call(sourcePath: String, requestedDestination: String, mode: String, degrees: Int?): String {
		try {
			val destinationFile = resolveDestination(sourcePath, requestedDestination)
			val destinationPath = destinationFile.absolutePath
			validate(sourcePath, destinationPath, mode, degrees)
			// This check runs after validation, so argument errors are reported even when the
			// library failed to load.
			if (nativeLoadError != null) throw CatCoJpegRotateException(NATIVE_UNAVAILABLE, "libcatco_jpeg_rotate 不可用：$nativeLoadError")
			val parent = destinationFile.parentFile ?: throw CatCoJpegRotateException(13004, "dst 必须包含父目录")
			if (!parent.exists() && !parent.mkdirs()) throw CatCoJpegRotateException(13004, "无法创建目标目录")
			// The temporary file is created in the destination directory so that the later rename
			// stays on the same filesystem.
			val temporary = File.createTempFile(".${destinationFile.name}.catco-", ".tmp", parent)
			try {
				// The caller blocks on get() until the native call finishes. Exceptions raised
				// inside it arrive wrapped and fall through to the generic 13002 handler.
				val response = executor.submit(Callable {
					if (degrees == null) {
						nativeNormalizeJson(sourcePath, temporary.absolutePath, mode)
					} else {
						nativeRotateJson(sourcePath, temporary.absolutePath, degrees, mode)
					}
				}).get()
				val result = JSONObject(response)
				// A missing errCode counts as failure. The native response is returned unchanged,
				// and the finally block deletes the temporary file.
				if (result.optInt("errCode", 13002) != 0) {
					return response
				}
				publishAtomically(temporary, destinationFile)
				// The response path is overwritten with the final destination, which may be the
				// cache fallback rather than the requested path.
				result.put("path", destinationFile.absolutePath)
				Log.i(TAG, "jpeg_dct readMs=${result.optLong("readMs")} transformMs=${result.optLong("transformMs")} writeMs=${result.optLong("writeMs")} durationMs=${result.optLong("durationMs")} op=${result.optString("operation")}")
				return result.toString()
			} finally {
				if (temporary.exists()) temporary.delete()
			}
		} catch (error: CatCoJpegRotateException) {
			// Both handlers turn exceptions into the same JSON shape the native code returns.
			return JSONObject().put("errCode", error.errorCode).put("errMsg", error.message).toString()
		} catch (error: Throwable) {
			return JSONObject().put("errCode", 13002).put(
				"errMsg",
				error.message ?: "JPEG 无损方向修正失败"
			).toString()
		}
	}

	private fun validate(sourcePath: String, destinationPath: String, mode: String, degrees: Int?) {
		if (mode !in setOf("perfect", "preserve", "trim")) {
			throw CatCoJpegRotateException(13001, "mode 只支持 perfect、preserve 或 trim")
		}
		if (degrees != null && degrees !in setOf(90, 180, 270)) {
			throw CatCoJpegRotateException(13001, "degrees 只支持 90、180 或 270")
		}
		val source = File(sourcePath)
		val destination = File(destinationPath)
		if (!source.isFile) throw CatCoJpegRotateException(13002, "源文件不存在")
		// Canonical paths resolve relative segments and symlinks, so an alias of the source is
		// also rejected.
		if (source.canonicalPath == destination.canonicalPath) {
			throw CatCoJpegRotateException(13001, "dst 不能覆盖 src")
		}
	}

	/**
	 * A single rename publishes the file, so readers never see a partly written JPEG. Rename
	 * errors become 13004.
	 */
	private fun publishAtomically(source: File, destination: File) {
		try {
			Os.rename(source.absolutePath, destination.absolutePath)
		} catch (error: ErrnoException) {
			throw CatCoJpegRotateException(13004, "无法原子发布 JPEG：${error.message}")
		}
	}

	@JvmStatic
	private external fun nativeNormalizeJson(sourcePath: String, destinationPath: String, mode: String): String

	@JvmStatic
	private external fun nativeRotateJson(sourcePath: String, destinationPath: String, degrees: Int, mode: String): String
}
