/*
 * Tests getImageInfo, normalizeImageOrientation and compressImage through their asynchronous
 * callbacks on files in the Activity's filesDir. The _doc/ paths point into that folder: a dst of
 * _doc/out/small.webp is read back from doc/out/small.webp. setUp writes in.jpg, 40x20 with EXIF
 * orientation 6. Each test waits with Host.runUntil for a callback to set a variable, then
 * compares whole lists of fields so one failed assertion shows every value.
 */
package unnamed

import android.graphics.Bitmap.CompressFormat
import android.graphics.BitmapFactory
import android.graphics.Color
import androidx.exifinterface.media.ExifInterface
import io.dcloud.uts.UTSCallback
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import uts.sdk.modules.catcoImageTools.CompressImageOptions
import uts.sdk.modules.catcoImageTools.GetImageInfoOptions
import uts.sdk.modules.catcoImageTools.GetImageInfoOptionsJSONObject
import uts.sdk.modules.catcoImageTools.ImageInfoResult
import uts.sdk.modules.catcoImageTools.ImageProcessResult
import uts.sdk.modules.catcoImageTools.ImageToolFail
import uts.sdk.modules.catcoImageTools.NormalizeImageOrientationOptions
import uts.sdk.modules.catcoImageTools.compressImage
import uts.sdk.modules.catcoImageTools.getImageInfo
import uts.sdk.modules.catcoImageTools.getImageInfoByJs
import uts.sdk.modules.catcoImageTools.normalizeImageOrientation

@RunWith(RobolectricTestRunner::class)
class ImageProcessorTest {
  private lateinit var doc: File
  private lateinit var rotated: File

  @Before
  fun setUp() {
    doc = File(Host.start().filesDir.absolutePath)
    // Stored 40x20, shown upright after a quarter turn clockwise (EXIF 6).
    rotated = Host.image(File(doc, "in.jpg"), 40, 20, CompressFormat.JPEG, orientation = 6)
  }

  private fun normalize(policy: String): ImageProcessResult {
    var result: ImageProcessResult? = null
    // No dst, so the copy is written under catco-image-tools with the _normalized_ suffix, as the
    // path check below expects.
    normalizeImageOrientation(NormalizeImageOrientationOptions(src = "_doc/in.jpg", metadataPolicy = policy, success = { result = it }))
    Host.runUntil { result != null }
    return result!!
  }

  @Test
  fun getImageInfoReportsStoredAndDisplayedSizeFormatAndOrientation() {
    val infos = mutableListOf<ImageInfoResult>()
    var completes = 0
    // Named .jpg but holds PNG content with a transparent right half.
    Host.image(File(doc, "alpha.jpg"), 8, 6, CompressFormat.PNG, alpha = true)
    for (name in listOf("in.jpg", "alpha.jpg")) {
      getImageInfo(GetImageInfoOptions(src = "_doc/$name", success = { infos += it }, complete = { completes++ }))
    }
    Host.runUntil { completes == 2 }
    // The two callbacks may arrive in either order; sorting by path and reversing puts in.jpg
    // before alpha.jpg.
    val (jpeg, png) = infos.sortedBy { it.path }.reversed()
    // path echoes the src as given; the display size swaps to 20x40 because orientation 6 is a
    // quarter turn.
    assertEquals(listOf("_doc/in.jpg", "jpeg", "image/jpeg", 40, 20, 20, 40, 6, false), listOf(jpeg.path, jpeg.format, jpeg.mimeType, jpeg.width, jpeg.height, jpeg.displayWidth, jpeg.displayHeight, jpeg.orientation, jpeg.hasAlpha))
    assertEquals(rotated.length(), jpeg.fileSize.toLong())
    // The format comes from the content, not the name.
    assertEquals(listOf("png", 8, 6, 1, true), listOf(png.format, png.width, png.height, png.orientation, png.hasAlpha))
  }

  @Test
  fun normalizeImageOrientationWritesAnUprightCopy() {
    val result = normalize("safe")
    // The written copy is upright 20x40 and reports orientation 1, keeping 6 as sourceOrientation.
    assertEquals(listOf(20, 40, 40, 20, 1, 6, "jpeg"), listOf(result.width, result.height, result.sourceWidth, result.sourceHeight, result.orientation, result.sourceOrientation, result.format))
    assertTrue(result.path, result.path.startsWith(File(doc, "catco-image-tools/in_normalized_").path))
    val upright = BitmapFactory.decodeFile(result.path)
    // The stored left half (red) is now on top.
    assertEquals(listOf(20, 40), listOf(upright.width, upright.height))
    // One sample point in each half, away from the colour boundary at row 20, to allow for JPEG
    // blur.
    assertTrue(Color.red(upright.getPixel(10, 5)) > 200 && Color.blue(upright.getPixel(10, 35)) > 200)
    // The copy's own EXIF now says upright.
    assertEquals(1, ExifInterface(result.path).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0))
  }

  @Test
  fun metadataPolicyDecidesWhichSourceTagsAreCopied() {
    // Gives the source a Make tag and GPS latitude and longitude besides its orientation.
    ExifInterface(rotated.path).apply {
      setAttribute(ExifInterface.TAG_MAKE, "Maker")
      setLatLong(10.0, 20.0)
      saveAttributes()
    }
    val copied = listOf("preserve", "safe", "strip").map { policy ->
      val result = normalize(policy)
      val exif = ExifInterface(result.path)
      listOf(exif.getAttribute(ExifInterface.TAG_MAKE), exif.latLong != null, result.metadataStripped)
    }
    // preserve keeps both and reports nothing stripped. safe keeps Make, drops the GPS tags and
    // reports true. strip copies neither and reports true.
    assertEquals(listOf(listOf("Maker", true, false), listOf("Maker", false, true), listOf(null, false, true)), copied)
  }

  @Test
  fun compressImageScalesWithinTheBoundsAndWritesTheAskedFormat() {
    Host.image(File(doc, "big.png"), 200, 100, CompressFormat.PNG)
    var result: ImageProcessResult? = null
    // 200x100 within 50x50 scales by 0.25 to 50x25; the out folder is created for dst.
    compressImage(CompressImageOptions(src = "_doc/big.png", dst = "_doc/out/small.webp", outputFormat = "webp", maxWidth = 50, maxHeight = 50, success = { result = it }))
    Host.runUntil { result != null }
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    BitmapFactory.decodeFile(File(doc, "out/small.webp").path, bounds)
    // The file on disk is checked too: real WebP content at the reported size.
    assertEquals(listOf("webp", 50, 25, 50, 25, "image/webp"), listOf(result!!.format, result!!.width, result!!.height, bounds.outWidth, bounds.outHeight, bounds.outMimeType))
    assertEquals(result!!.resultSize.toDouble() / result!!.sourceSize.toDouble(), result!!.compressionRatio.toDouble(), 1e-9)
  }

  @Test
  fun lossyPngModeShrinksThePng() {
    val random = java.util.Random(1)
    val noise = android.graphics.Bitmap.createBitmap(64, 64, android.graphics.Bitmap.Config.ARGB_8888)
    // Seeded noise, made opaque by or-ing in full alpha. It compresses badly, so level reduction
    // has room to shrink it.
    for (x in 0 until 64) for (y in 0 until 64) noise.setPixel(x, y, random.nextInt() or Color.BLACK)
    File(doc, "noise.png").outputStream().use { noise.compress(CompressFormat.PNG, 100, it) }
    val sizes = mutableMapOf<String, Long>()
    for (mode in listOf("lossless", "lossy")) {
      // Both calls start before the wait and record resultSize per mode; at pngQuality 10 each
      // channel keeps 25 levels.
      compressImage(CompressImageOptions(src = "_doc/noise.png", dst = "_doc/$mode.png", pngMode = mode, pngQuality = 10, success = { sizes[mode] = it.resultSize.toLong() }))
    }
    Host.runUntil { sizes.size == 2 }
    assertTrue(sizes.toString(), sizes["lossy"]!! < sizes["lossless"]!!)
  }

  @Test
  fun failuresReachFailThenCompleteWithTheirCode() {
    val events = mutableListOf<String>()
    // Makes a callback that records its name and the errCode, which also checks that complete gets
    // the fail object.
    val record = { name: String -> { it: Any -> events += name + ":" + (it as ImageToolFail).errCode } }
    getImageInfo(GetImageInfoOptions(src = "_doc/missing.jpg", success = { events += "success" }, fail = record("fail"), complete = record("complete")))
    Host.runUntil { events.size == 2 }
    // tiff is rejected by option checking with 12001, while the missing source above gives 12002.
    compressImage(CompressImageOptions(src = "_doc/in.jpg", outputFormat = "tiff", success = { events += "success" }, fail = record("fail"), complete = record("complete")))
    Host.runUntil { events.size == 4 }
    assertEquals(listOf("fail:12002", "complete:12002", "fail:12001", "complete:12001"), events)
  }

  @Test
  fun byJsTwinForwardsToTheTypedFunction() {
    val received = mutableListOf<Any?>()
    // The JSON-object form with UTSCallback wrappers; an absolute src works as well as a _doc/
    // one.
    getImageInfoByJs(GetImageInfoOptionsJSONObject().apply {
      src = rotated.path
      success = UTSCallback { received += it }
      complete = UTSCallback { received += it }
    })
    Host.runUntil { received.size == 2 }
    assertEquals(6, (received[0] as ImageInfoResult).orientation)
    // success and complete receive the very same result object.
    assertTrue(received[0] === received[1])
  }
}
