// The start: under Robolectric it does the UTS host's part (an Activity as the runtime's current one) and
// runs the plug-in job named by -Djob with the options given as -D properties, printing each callback as JSON.
package unnamed

import android.graphics.Bitmap
import io.dcloud.uts.JSON
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts._uO
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import uts.sdk.modules.catcoImageTools.CompressImageOptions
import uts.sdk.modules.catcoImageTools.GetImageInfoOptions
import uts.sdk.modules.catcoImageTools.ImagePreviewLongPressActions
import uts.sdk.modules.catcoImageTools.ImageToolFail
import uts.sdk.modules.catcoImageTools.NormalizeImageOrientationOptions
import uts.sdk.modules.catcoImageTools.NormalizeJpegOrientationOptions
import uts.sdk.modules.catcoImageTools.PreviewImagesOptions
import uts.sdk.modules.catcoImageTools.RotateJpegLosslessOptions
import uts.sdk.modules.catcoImageTools.clearImagePreviewCache
import uts.sdk.modules.catcoImageTools.closeImagePreview
import uts.sdk.modules.catcoImageTools.compressImage
import uts.sdk.modules.catcoImageTools.getImageInfo
import uts.sdk.modules.catcoImageTools.normalizeImageOrientation
import uts.sdk.modules.catcoImageTools.normalizeJpegOrientation
import uts.sdk.modules.catcoImageTools.previewImages
import uts.sdk.modules.catcoImageTools.rotateJpegLossless

@RunWith(RobolectricTestRunner::class)
class CatCoImageToolsExample {
  /**
   * An empty property counts as absent, so -Ddst= passes null just like leaving it out.
   */
  private fun arg(name: String): String? = System.getProperty(name)?.takeIf { it.isNotEmpty() }
  /**
   * Every number is read as a Double; a value that isn't numeric throws before the plug-in call.
   */
  private fun number(name: String): Number? = arg(name)?.toDouble()
  private fun print(event: String, value: Any?) = println("$event ${JSON.stringify(value)}")

  /**
   * Set only by complete; run waits on it so the test doesn't return before the asynchronous
   * callbacks print.
   */
  private var done = false
  private val success = { result: Any -> print("success", result) }
  private val fail = { result: ImageToolFail -> print("fail", result) }
  private val complete = { result: Any -> print("complete", result); done = true }

  @Test
  fun run() {
    // Must run first so UTSAndroid.uniActivity, and the cacheDir used below, exist before any
    // plug-in call.
    Host.start()
    val src = arg("src") ?: ""
    // A missing -Djob falls to the else branch and fails as unknown -Djob=null.
    when (val job = arg("job")) {
      "getImageInfo" -> getImageInfo(GetImageInfoOptions(src, success, fail, complete))
      "normalizeImageOrientation" -> normalizeImageOrientation(NormalizeImageOrientationOptions(
        src, arg("dst"), arg("outputFormat"), number("quality"), arg("metadataPolicy"), success, fail, complete))
      "compressImage" -> compressImage(CompressImageOptions(
        src, arg("dst"), arg("outputFormat"), number("quality"), number("maxWidth"), number("maxHeight"),
        arg("pngMode"), number("pngQuality"), arg("metadataPolicy"), success, fail, complete))
      "normalizeJpegOrientation" -> normalizeJpegOrientation(NormalizeJpegOrientationOptions(src, arg("dst"), arg("mode"), success, fail, complete))
      "rotateJpegLossless" -> rotateJpegLossless(RotateJpegLosslessOptions(src, arg("dst"), number("degrees") ?: 90, arg("mode"), success, fail, complete))
      "previewImages" -> return preview()
      "clearImagePreviewCache" -> {
        clearImagePreviewCache()
        // The looper runs until the preview cache folder is gone or empty; isNullOrEmpty covers
        // both, since listFiles gives null for a missing folder.
        Host.runUntil { File(UTSAndroid.uniActivity!!.cacheDir, "catco-image-preview").listFiles().isNullOrEmpty() }
        return println("cleared")
      }
      else -> error("unknown -Djob=$job")
    }
    // Keeps the main looper running so queued callbacks can fire, until complete sets done or 20
    // seconds pass.
    Host.runUntil { done }
  }

  /**
   * Shows -Durls (comma-separated), draws the window once the image on screen has loaded or failed,
   * saves the drawing to -Dpng if given, then closes the preview with closeImagePreview.
   */
  private fun preview() {
    // Splits a comma-separated property into a UTSArray, which is empty when the property is
    // absent. headers reuses it, splitting each item at its first colon into name and value.
    val list = { name: String -> UTSArray<String>().apply { arg(name)?.let { addAll(it.split(',')) } } }
    // Set by fail so drawUntilLoaded stops waiting for an image that will not load.
    var failed = false
    // longPressActions exists only when -Dactions is given. Its complete prints without setting
    // done, so only the preview's own complete ends the run.
    previewImages(PreviewImagesOptions(
      urls = list("urls"), current = number("current"), indicator = arg("indicator"), loop = arg("loop")?.toBoolean(),
      backgroundColor = arg("backgroundColor"), backgroundOpacity = number("backgroundOpacity"),
      minScale = number("minScale"), maxScale = number("maxScale"), singleTapClose = arg("singleTapClose")?.toBoolean(),
      headers = _uO(*list("headers").map { it.substringBefore(':') to it.substringAfter(':') }.toTypedArray()),
      cachePolicy = arg("cachePolicy"),
      longPressActions = arg("actions")?.let { ImagePreviewLongPressActions(list("actions"), arg("actionColor"), success, fail, { print("complete", it) }) },
      success = success, fail = { fail(it); failed = true }, complete = complete,
      onChange = { print("onChange", it) }, onLongPress = { print("onLongPress", it) }, onClose = { print("onClose", it) }
    ))
    // A failure reported before showing, such as an empty url list, has already called complete,
    // so there is nothing to draw or close.
    if (done) return
    Host.drawUntilLoaded { failed }
    // Drawn once more after loading, so the saved picture shows the loaded image.
    val screen = Host.draw()
    arg("png")?.let { path -> File(path).outputStream().use { screen.compress(Bitmap.CompressFormat.PNG, 100, it) } }
    // Closing leads to complete, which the final wait needs.
    closeImagePreview()
    Host.runUntil { done }
  }
}
