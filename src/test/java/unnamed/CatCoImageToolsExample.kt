// The start: under Robolectric it does the UTS host's part (an Activity as the runtime's current one) and
// runs the plug-in job named by -Djob with the options given as -D properties, printing each callback as JSON.
package unnamed

import io.dcloud.uts.JSON
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import uts.sdk.modules.catcoImageTools.CompressImageOptions
import uts.sdk.modules.catcoImageTools.GetImageInfoOptions
import uts.sdk.modules.catcoImageTools.ImageToolFail
import uts.sdk.modules.catcoImageTools.NormalizeImageOrientationOptions
import uts.sdk.modules.catcoImageTools.NormalizeJpegOrientationOptions
import uts.sdk.modules.catcoImageTools.RotateJpegLosslessOptions
import uts.sdk.modules.catcoImageTools.compressImage
import uts.sdk.modules.catcoImageTools.getImageInfo
import uts.sdk.modules.catcoImageTools.normalizeImageOrientation
import uts.sdk.modules.catcoImageTools.normalizeJpegOrientation
import uts.sdk.modules.catcoImageTools.rotateJpegLossless

@RunWith(RobolectricTestRunner::class)
class CatCoImageToolsExample {
  private fun arg(name: String): String? = System.getProperty(name)?.takeIf { it.isNotEmpty() }
  private fun number(name: String): Number? = arg(name)?.toDouble()
  private fun print(event: String, value: Any?) = println("$event ${JSON.stringify(value)}")

  private var done = false
  private val success = { result: Any -> print("success", result) }
  private val fail = { result: ImageToolFail -> print("fail", result) }
  private val complete = { result: Any -> print("complete", result); done = true }

  @Test
  fun run() {
    Host.start()
    val src = arg("src") ?: ""
    when (val job = arg("job")) {
      "getImageInfo" -> getImageInfo(GetImageInfoOptions(src, success, fail, complete))
      "normalizeImageOrientation" -> normalizeImageOrientation(NormalizeImageOrientationOptions(
        src, arg("dst"), arg("outputFormat"), number("quality"), arg("metadataPolicy"), success, fail, complete))
      "compressImage" -> compressImage(CompressImageOptions(
        src, arg("dst"), arg("outputFormat"), number("quality"), number("maxWidth"), number("maxHeight"),
        arg("pngMode"), number("pngQuality"), arg("metadataPolicy"), success, fail, complete))
      "normalizeJpegOrientation" -> normalizeJpegOrientation(NormalizeJpegOrientationOptions(src, arg("dst"), arg("mode"), success, fail, complete))
      "rotateJpegLossless" -> rotateJpegLossless(RotateJpegLosslessOptions(src, arg("dst"), number("degrees") ?: 90, arg("mode"), success, fail, complete))
      else -> error("unknown -Djob=$job")
    }
    Host.runUntil { done }
  }
}
