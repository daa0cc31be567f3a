/*
 * Wraps native image helpers as callback-style functions for previewing images, reading image
 * info, normalizing orientation, compressing, and rotating JPEGs without loss. Each processing
 * function resolves its paths on the calling thread and runs the native call on the "io"
 * dispatcher. The native call returns a JSON string, which is parsed and handed back on the "main"
 * dispatcher: errCode 0 calls success, any other value calls fail through parsedFail, and complete
 * follows either one. Preview runs on "main" and routes the JSON events coming back from the
 * viewer to callbacks by their type field. The ByJs functions copy JSON-object options into the
 * typed options and forward them.
 */
package uts.sdk.modules.catcoImageTools

import io.dcloud.uts.JSON
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts._uO
import io.dcloud.uts.numberEquals
import unnamed.CatCoImagePreviewAndroid
import unnamed.CatCoImageProcessorAndroid
import unnamed.CatCoJpegRotatorAndroid

fun localPath(path: String): String {
  return if (path.startsWith("file://")) {
    path.substring(7)
  } else if (path.startsWith("/")) {
    path
  } else {
    UTSAndroid.convert2AbsFullPath(path)
  }
}

fun sourcePath(path: String): String {
  return localPath(path)
}

/**
 * A null or empty dst returns "" without resolving it, so the native call receives an empty
 * destination string rather than a resolved path.
 */
fun destinationPath(path: String?): String {
  if (path == null || path.length == 0) {
    return ""
  } else {
    return localPath(path)
  }
}

fun uniDocumentDirectory(): String {
  return UTSAndroid.convert2AbsFullPath("_doc")
}

/**
 * Maps an absolute path inside the document directory back to the "_doc/" form, for example root
 * "/data/app/doc" becomes "/data/app/doc/", and "/data/app/doc/out/a.jpg" becomes
 * "_doc/out/a.jpg". Adding the trailing slash stops a sibling such as "/data/app/docs/a.jpg" from
 * matching. Paths outside the root are returned unchanged.
 */
fun uniPublicPath(path: String): String {
  var normalizedRoot = uniDocumentDirectory()
  if (!normalizedRoot.endsWith("/")) {
    normalizedRoot = normalizedRoot + "/"
  }
  if (!path.startsWith(normalizedRoot)) {
    return path
  }
  return "_doc/" + path.substring(normalizedRoot.length)
}

/**
 * The result of mkdirs is not checked, so the path is returned whether or not the directory could
 * be created.
 */
fun writableOutputDir(): String {
  val dir = java.io.File(uniDocumentDirectory(), "catco-image-tools")
  if (!dir.exists()) {
    dir.mkdirs();
  }
  return dir.absolutePath;
}

/**
 * Only the text after the last dot is removed, so "/x/photo.v2.jpg" with suffix "_lossless_" gives
 * "photo.v2_lossless_<millis>.jpg". Because the test is dot > 0, a name that starts with its only
 * dot, such as ".jpg", is kept whole as the base name.
 */
fun buildOutputFileName(source: String, suffix: String, extension: String): String {
  val name = java.io.File(source).name;
  val dot = name.lastIndexOf(".");
  val baseName = if (dot > 0) name.substring(0, dot) else name;
  return baseName + suffix + System.currentTimeMillis() + "." + extension;
}

/**
 * A null cause is stored as "", so ImageToolFail always carries a non-null cause.
 */
fun failValue(code: Number, message: String, cause: String? = null): ImageToolFail {
  return ImageToolFail(
    errCode = code,
    errMsg = message,
    cause = cause ?: ""
  );
}

/**
 * errCode and errMsg are cast without null handling, so the native reply must contain both, while
 * cause may be absent.
 */
fun parsedFail(value: UTSJSONObject): ImageToolFail {
  return failValue(
    value["errCode"] as Number,
    value["errMsg"] as String,
    value["cause"] as String?
  );
}

/**
 * Only path is converted to the "_doc/" form, and every other field is cast directly, so the
 * native reply must contain all twelve keys with matching types.
 */
fun imageInfo(value: UTSJSONObject): ImageInfoResult {
  return ImageInfoResult(
    path = uniPublicPath(value["path"] as String),
    format = value["format"] as String,
    mimeType = value["mimeType"] as String,
    width = value["width"] as Number,
    height = value["height"] as Number,
    displayWidth = value["displayWidth"] as Number,
    displayHeight = value["displayHeight"] as Number,
    orientation = value["orientation"] as Number,
    hasAlpha = value["hasAlpha"] as Boolean,
    fileSize = value["fileSize"] as Number,
    colorSpace = value["colorSpace"] as String,
    durationMs = value["durationMs"] as Number
  );
}

/**
 * Unlike imageInfo and losslessResult, path is copied exactly as the native reply gives it, with
 * no uniPublicPath conversion.
 */
fun processResult(value: UTSJSONObject): ImageProcessResult {
  return ImageProcessResult(
    path = value["path"] as String,
    sourcePath = value["sourcePath"] as String,
    format = value["format"] as String,
    width = value["width"] as Number,
    height = value["height"] as Number,
    sourceWidth = value["sourceWidth"] as Number,
    sourceHeight = value["sourceHeight"] as Number,
    sourceSize = value["sourceSize"] as Number,
    resultSize = value["resultSize"] as Number,
    compressionRatio = value["compressionRatio"] as Number,
    orientation = value["orientation"] as Number,
    sourceOrientation = value["sourceOrientation"] as Number,
    durationMs = value["durationMs"] as Number,
    metadataPolicy = value["metadataPolicy"] as String,
    metadataStripped = value["metadataStripped"] as Boolean,
    pngMode = value["pngMode"] as String
  );
}

/**
 * path is converted to the "_doc/" form, but sourcePath is left exactly as the native reply gives
 * it.
 */
fun losslessResult(value: UTSJSONObject): JpegLosslessResult {
  return JpegLosslessResult(
    path = uniPublicPath(value["path"] as String),
    sourcePath = value["sourcePath"] as String,
    operation = value["operation"] as String,
    orientation = value["orientation"] as Number,
    width = value["width"] as Number,
    height = value["height"] as Number,
    sourceWidth = value["sourceWidth"] as Number,
    sourceHeight = value["sourceHeight"] as Number,
    sourceSize = value["sourceSize"] as Number,
    resultSize = value["resultSize"] as Number,
    durationMs = value["durationMs"] as Number,
    readMs = value["readMs"] as Number,
    transformMs = value["transformMs"] as Number,
    writeMs = value["writeMs"] as Number,
    perfect = value["perfect"] as Boolean,
    trimmed = value["trimmed"] as Boolean
  );
}

/**
 * The file is placed in the writable output directory, which is created if missing, so the default
 * file name depends on both the source name and the current time.
 */
fun defaultLosslessDestination(source: String): String {
  return java.io.File(
    writableOutputDir(),
    buildOutputFileName(source, "_lossless_", "jpg")
  ).absolutePath;
}

/**
 * 打开图片预览。
 */
fun previewImages(options: PreviewImagesOptions) {
  // An empty urls list is rejected synchronously with code 14001, before anything is dispatched,
  // and fail is called before complete.
  if (numberEquals(options.urls.length, 0)) {
    val fail = failValue(14001, "urls 不能为空");
    options.fail?.invoke(fail);
    options.complete?.invoke(fail);
    return
  }

  // Building the callback, checking the Activity, and starting the viewer all run on the main
  // dispatcher.
  UTSAndroid.getDispatcher("main").async({ _ ->
    val actionsOptions = options.longPressActions
    // Without longPressActions, an empty array is used, so the viewer always receives a JSON list
    // and the longPress result always carries a list.
    val actions = actionsOptions?.itemList ?: UTSArray<String>()
    // type, index and url are read from every event, including loadError, so the viewer must send
    // all three each time. success fires only on "shown", and complete fires only on "close" or a
    // startup failure, never on a loadError.
    val callback: (String) -> Unit = { event: String ->
      val value = JSON.parse(event) as UTSJSONObject
      val type = value["type"] as String
      val index = value["index"] as Number
      val url = value["url"] as String
      val change = ImagePreviewChangeResult(index, url)
      when (type) {
        "shown" -> options.success?.invoke(change)
        "change" -> options.onChange?.invoke(change)
        "longPress" -> {
          // tapIndex and action are only read for longPress events. The longPressActions success
          // and complete callbacks both receive the same index and tapIndex, and the fail callback
          // of longPressActions is never called here.
          val tapIndex = value["tapIndex"] as Number
          val action = value["action"] as String
          val longPress = ImagePreviewLongPressResult(index, url, actions, tapIndex, action)
          options.onLongPress?.invoke(longPress)
          val actionResult = ImagePreviewLongPressActionsResult(index, longPress.tapIndex)
          actionsOptions?.success?.invoke(actionResult)
          actionsOptions?.complete?.invoke(actionResult)
        }
        "close" -> {
          // onClose runs before complete, so a caller that uses complete as a cleanup point sees
          // the close result there.
          val result = ImagePreviewCloseResult(index, url)
          options.onClose?.invoke(result)
          options.complete?.invoke(result)
        }
        "loadError" -> {
          // A load error reports code 14005 with the viewer's errMsg to fail only, and complete is
          // not called.
          options.fail?.invoke(failValue(14005, value["errMsg"] as String))
        }
        else -> {}
      }
    }

    // The Activity is read on the main thread when the task runs, not when previewImages is
    // called.
    val currentActivity = UTSAndroid.uniActivity
    if (currentActivity == null) {
      val fail = failValue(14005, "当前没有可用于显示预览的 Activity");
      options.fail?.invoke(fail);
      options.complete?.invoke(fail);
      return@async
    }

    // Any Throwable thrown while starting the viewer, including from the JSON.stringify results,
    // is reported as code 14005 through fail and then complete.
    try {
      CatCoImagePreviewAndroid.show(
        currentActivity,
        JSON.stringify(options.urls)!!,
        (options.current ?: 0).toInt(),
        options.indicator ?: "number",
        options.loop ?: false,
        options.backgroundColor ?: "#000000",
        (options.backgroundOpacity ?: 0.75).toDouble(),
        (options.minScale ?: 1.0).toDouble(),
        (options.maxScale ?: 3.0).toDouble(),
        options.singleTapClose ?: true,
        JSON.stringify(options.headers ?: _uO())!!,
        options.cachePolicy ?: "default",
        JSON.stringify(actions)!!,
        actionsOptions?.itemColor ?: "#000000",
        callback
      )
    } catch (error: Throwable) {
      // The Chinese fallback text is used only when the Throwable has no message.
      val fail = failValue(14005, error.message ?: "图片预览启动失败");
      options.fail?.invoke(fail);
      options.complete?.invoke(fail);
    }
  })
}

/**
 * 关闭图片预览。
 */
val closeImagePreview: () -> Unit = fun() {
  // Closing is posted to the main dispatcher and gives no callback.
  UTSAndroid.getDispatcher("main").async({ _ ->
    CatCoImagePreviewAndroid.close()
  })
}

/**
 * 清理图片预览缓存。
 */
val clearImagePreviewCache: () -> Unit = fun() {
  // The Activity is captured on the calling thread before the io task starts. If there is no
  // Activity, the call returns silently with no callback.
  val activity = UTSAndroid.uniActivity
  if (activity == null) return
  UTSAndroid.getDispatcher("io").async({ _ ->
    CatCoImagePreviewAndroid.clearCache(activity)
  })
}

/**
 * 读取图片尺寸、真实格式和方向。
 */
val getImageInfo: (options: GetImageInfoOptions) -> Unit = fun(options: GetImageInfoOptions) {
  // Path resolution happens on the calling thread, so only the native call runs on the io
  // dispatcher.
  val source = sourcePath(options.src)
  UTSAndroid.getDispatcher("io").async({ _ ->
    val outcome = JSON.parse(CatCoImageProcessorAndroid.inspectJson(source)) as UTSJSONObject
    // The result is handed back on the main dispatcher, so all callbacks run on the main thread
    // even though the work ran on io.
    UTSAndroid.getDispatcher("main").async({ _ ->
      if (numberEquals(outcome["errCode"] as Number, 0)) {
        val result = imageInfo(outcome)
        options.success?.invoke(result)
        options.complete?.invoke(result)
      } else {
        val fail = parsedFail(outcome)
        options.fail?.invoke(fail)
        options.complete?.invoke(fail)
      }
    })
  })
}

/**
 * 按图片方向信息输出正方向的新图。
 */
val normalizeImageOrientation: (options: NormalizeImageOrientationOptions) -> Unit = fun(options: NormalizeImageOrientationOptions) {
  val source = sourcePath(options.src)
  // A missing dst becomes "", and the native processor receives that string together with the
  // document directory.
  val destination = destinationPath(options.dst)
  // Defaults used here are output format "auto", quality 90, and metadata policy "safe".
  UTSAndroid.getDispatcher("io").async({ _ ->
    val outcome = JSON.parse(
      CatCoImageProcessorAndroid.normalizeJson(
        source,
        destination,
        options.outputFormat ?: "auto",
        (options.quality ?: 90).toInt(),
        options.metadataPolicy ?: "safe",
        uniDocumentDirectory()
      )
    ) as UTSJSONObject
    UTSAndroid.getDispatcher("main").async({ _ ->
      if (numberEquals(outcome["errCode"] as Number, 0)) {
        val result = processResult(outcome)
        options.success?.invoke(result)
        options.complete?.invoke(result)
      } else {
        val fail = parsedFail(outcome)
        options.fail?.invoke(fail)
        options.complete?.invoke(fail)
      }
    })
  })
}

/**
 * 缩放并压缩图片。
 */
val compressImage: (options: CompressImageOptions) -> Unit = fun(options: CompressImageOptions) {
  val source = sourcePath(options.src)
  val destination = destinationPath(options.dst)
  // The defaults differ from orientation normalization: quality is 80, metadata policy is
  // "preserve", maxWidth and maxHeight are 0, PNG mode is "lossless", and PNG quality is 90.
  UTSAndroid.getDispatcher("io").async({ _ ->
    val outcome = JSON.parse(
      CatCoImageProcessorAndroid.compressJson(
        source,
        destination,
        options.outputFormat ?: "auto",
        (options.quality ?: 80).toInt(),
        (options.maxWidth ?: 0).toInt(),
        (options.maxHeight ?: 0).toInt(),
        options.pngMode ?: "lossless",
        (options.pngQuality ?: 90).toInt(),
        options.metadataPolicy ?: "preserve",
        uniDocumentDirectory()
      )
    ) as UTSJSONObject
    UTSAndroid.getDispatcher("main").async({ _ ->
      if (numberEquals(outcome["errCode"] as Number, 0)) {
        val result = processResult(outcome)
        options.success?.invoke(result)
        options.complete?.invoke(result)
      } else {
        val fail = parsedFail(outcome)
        options.fail?.invoke(fail)
        options.complete?.invoke(fail)
      }
    })
  })
}

/**
 * JPEG 无损方向归一化，mode 默认 perfect；未指定 dst 时输出到插件目录。
 */
val normalizeJpegOrientation: (options: NormalizeJpegOrientationOptions) -> Unit = fun(options: NormalizeJpegOrientationOptions) {
  val source = sourcePath(options.src)
  // Only a null dst falls back to the default file in the plugin directory. An explicit "" goes
  // through destinationPath and stays "", so it does not get the default.
  val destination = options.dst?.let { destinationPath(it) } ?: defaultLosslessDestination(source)
  UTSAndroid.getDispatcher("io").async({ _ ->
    val outcome = JSON.parse(
      CatCoJpegRotatorAndroid.normalizeJson(source, destination, options.mode ?: "perfect")
    ) as UTSJSONObject
    UTSAndroid.getDispatcher("main").async({ _ ->
      if (numberEquals(outcome["errCode"] as Number, 0)) {
        val result = losslessResult(outcome)
        options.success?.invoke(result)
        options.complete?.invoke(result)
      } else {
        val fail = parsedFail(outcome)
        options.fail?.invoke(fail)
        options.complete?.invoke(fail)
      }
    })
  })
}

/**
 * 无损旋转 JPEG。
 */
val rotateJpegLossless: (options: RotateJpegLosslessOptions) -> Unit = fun(options: RotateJpegLosslessOptions) {
  val source = sourcePath(options.src)
  // degrees is passed through toInt, which drops any fractional part, so 90.7 is sent as 90. The
  // destination follows the same null-only fallback as normalizeJpegOrientation.
  val destination = options.dst?.let { destinationPath(it) } ?: defaultLosslessDestination(source)
  UTSAndroid.getDispatcher("io").async({ _ ->
    val outcome = JSON.parse(
      CatCoJpegRotatorAndroid.rotateJson(
        source,
        destination,
        options.degrees.toInt(),
        options.mode ?: "perfect"
      )
    ) as UTSJSONObject
    UTSAndroid.getDispatcher("main").async({ _ ->
      if (numberEquals(outcome["errCode"] as Number, 0)) {
        val result = losslessResult(outcome)
        options.success?.invoke(result)
        options.complete?.invoke(result)
      } else {
        val fail = parsedFail(outcome)
        options.fail?.invoke(fail)
        options.complete?.invoke(fail)
      }
    })
  })
}

/**
 * Each callback is wrapped in a lambda that forwards to the JSON-object option's callback, so a
 * missing callback on the JS side becomes a safe no-op.
 */
fun getImageInfoByJs(options: GetImageInfoOptionsJSONObject) {
  getImageInfo(
    GetImageInfoOptions(
      src = options.src,
      success = { result ->
        options.success?.invoke(result)
      },
      fail = { fail ->
        options.fail?.invoke(fail)
      },
      complete = { result ->
        options.complete?.invoke(result)
      }
    )
  )
}

/**
 * Option fields are copied unchanged, so defaults are still applied inside
 * normalizeImageOrientation.
 */
fun normalizeImageOrientationByJs(options: NormalizeImageOrientationOptionsJSONObject) {
  normalizeImageOrientation(
    NormalizeImageOrientationOptions(
      src = options.src,
      dst = options.dst,
      outputFormat = options.outputFormat,
      quality = options.quality,
      metadataPolicy = options.metadataPolicy,
      success = { result ->
        options.success?.invoke(result)
      },
      fail = { fail ->
        options.fail?.invoke(fail)
      },
      complete = { result ->
        options.complete?.invoke(result)
      }
    )
  )
}

/**
 * All sizing and PNG fields are copied unchanged, so their defaults are still applied inside
 * compressImage.
 */
fun compressImageByJs(options: CompressImageOptionsJSONObject) {
  compressImage(
    CompressImageOptions(
      src = options.src,
      dst = options.dst,
      outputFormat = options.outputFormat,
      quality = options.quality,
      maxWidth = options.maxWidth,
      maxHeight = options.maxHeight,
      pngMode = options.pngMode,
      pngQuality = options.pngQuality,
      metadataPolicy = options.metadataPolicy,
      success = { result ->
        options.success?.invoke(result)
      },
      fail = { fail ->
        options.fail?.invoke(fail)
      },
      complete = { result ->
        options.complete?.invoke(result)
      }
    )
  )
}

/**
 * mode is forwarded as given, and a null mode becomes "perfect" inside normalizeJpegOrientation.
 */
fun normalizeJpegOrientationByJs(options: NormalizeJpegOrientationOptionsJSONObject) {
  normalizeJpegOrientation(
    NormalizeJpegOrientationOptions(
      src = options.src,
      dst = options.dst,
      mode = options.mode,
      success = { result ->
        options.success?.invoke(result)
      },
      fail = { fail ->
        options.fail?.invoke(fail)
      },
      complete = { result ->
        options.complete?.invoke(result)
      }
    )
  )
}

/**
 * degrees is forwarded unchanged, and rotateJpegLossless truncates it to an integer.
 */
fun rotateJpegLosslessByJs(options: RotateJpegLosslessOptionsJSONObject) {
  rotateJpegLossless(
    RotateJpegLosslessOptions(
      src = options.src,
      dst = options.dst,
      degrees = options.degrees,
      mode = options.mode,
      success = { result ->
        options.success?.invoke(result)
      },
      fail = { fail ->
        options.fail?.invoke(fail)
      },
      complete = { result ->
        options.complete?.invoke(result)
      }
    )
  )
}

/**
 * longPressActions is rebuilt only when present, so a missing value stays null and previewImages
 * falls back to an empty action list.
 */
fun previewImagesByJs(options: PreviewImagesOptionsJSONObject) {
  previewImages(
    PreviewImagesOptions(
      urls = options.urls,
      current = options.current,
      indicator = options.indicator,
      loop = options.loop,
      backgroundColor = options.backgroundColor,
      backgroundOpacity = options.backgroundOpacity,
      minScale = options.minScale,
      maxScale = options.maxScale,
      singleTapClose = options.singleTapClose,
      headers = options.headers,
      cachePolicy = options.cachePolicy,
      longPressActions = options.longPressActions?.let { longPressActions ->
        ImagePreviewLongPressActions(
          itemList = longPressActions.itemList,
          itemColor = longPressActions.itemColor,
          success = { result ->
            longPressActions.success?.invoke(result)
          },
          fail = { fail ->
            longPressActions.fail?.invoke(fail)
          },
          complete = { result ->
            longPressActions.complete?.invoke(result)
          }
        )
      },
      success = { result ->
        options.success?.invoke(result)
      },
      fail = { fail ->
        options.fail?.invoke(fail)
      },
      onChange = { result ->
        options.onChange?.invoke(result)
      },
      onLongPress = { result ->
        options.onLongPress?.invoke(result)
      },
      onClose = { result ->
        options.onClose?.invoke(result)
      },
      complete = { result ->
        options.complete?.invoke(result)
      }
    )
  )
}

/**
 * Forwards directly to closeImagePreview, which posts the close to the main dispatcher.
 */
fun closeImagePreviewByJs() {
  closeImagePreview()
}

/**
 * Forwards directly to clearImagePreviewCache, which does nothing when no Activity is available.
 */
fun clearImagePreviewCacheByJs() {
  clearImagePreviewCache()
}
