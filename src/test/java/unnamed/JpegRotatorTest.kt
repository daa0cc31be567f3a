/*
 * Tests lossless JPEG turns: normalizeJpegOrientation and rotateJpegLossless run on JPEGs from
 * Host.image. Each test checks the result fields, the decoded size of the written file and, where
 * relevant, its orientation tag or that no file was written. rotate sends both success and fail
 * into one outcome, which the caller casts to the type it expects.
 */
package unnamed

import android.graphics.Bitmap.CompressFormat
import android.graphics.BitmapFactory
import androidx.exifinterface.media.ExifInterface
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import uts.sdk.modules.catcoImageTools.ImageToolFail
import uts.sdk.modules.catcoImageTools.JpegLosslessResult
import uts.sdk.modules.catcoImageTools.NormalizeJpegOrientationOptions
import uts.sdk.modules.catcoImageTools.RotateJpegLosslessOptions
import uts.sdk.modules.catcoImageTools.normalizeJpegOrientation
import uts.sdk.modules.catcoImageTools.rotateJpegLossless

@RunWith(RobolectricTestRunner::class)
class JpegRotatorTest {
  private lateinit var doc: File

  @Before
  fun setUp() {
    doc = Host.start().filesDir
  }

  /** Rotates src by degrees into dst and returns what success or fail received. */
  private fun rotate(src: File, dst: File, degrees: Int, mode: String): Any {
    var outcome: Any? = null
    // mode is passed as given; the tests use perfect and trim.
    rotateJpegLossless(RotateJpegLosslessOptions(src.path, dst.path, degrees, mode, success = { outcome = it }, fail = { outcome = it }))
    Host.runUntil { outcome != null }
    return outcome!!
  }

  /**
   * Full decode, so the size is that of the written pixels.
   */
  private fun decodedSize(file: File) = BitmapFactory.decodeFile(file.path).let { listOf(it.width, it.height) }

  @Test
  fun normalizeJpegOrientationWritesAnUprightJpegLosslessly() {
    val source = Host.image(File(doc, "in.jpg"), 32, 16, CompressFormat.JPEG, orientation = 6)
    var result: JpegLosslessResult? = null
    normalizeJpegOrientation(NormalizeJpegOrientationOptions(src = source.path, dst = "_doc/upright.jpg", success = { result = it }))
    Host.runUntil { result != null }
    val output = File(doc, "upright.jpg")
    // A 32x16 file with orientation 6 is turned by rotate90 into 16x32. Both sides are whole
    // 16-pixel multiples, so the turn is perfect with nothing trimmed.
    assertEquals(listOf("_doc/upright.jpg", "rotate90", 16, 32, 1, true, false), result!!.run { listOf(path, operation, width, height, orientation, perfect, trimmed) })
    assertEquals(listOf(16, 32), decodedSize(output))
    assertEquals(1, ExifInterface(output.path).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0))
  }

  @Test
  fun rotateJpegLosslessTurnsTheImage() {
    // No orientation tag: the explicit 90 degrees swaps 32x16 to 16x32.
    val result = rotate(Host.image(File(doc, "in.jpg"), 32, 16, CompressFormat.JPEG), File(doc, "r.jpg"), 90, "perfect") as JpegLosslessResult
    assertEquals(listOf(16, 32), listOf(result.width, result.height))
    assertEquals(listOf(16, 32), decodedSize(File(doc, "r.jpg")))
  }

  @Test
  fun perfectModeRefusesPartialEdgeBlocksWhileTrimDropsThem() {
    // 20 rows are not a whole number of 16-pixel MCUs, so a quarter turn is not perfect.
    val source = Host.image(File(doc, "odd.jpg"), 40, 20, CompressFormat.JPEG)
    // perfect mode refuses with 13003 and leaves no file behind.
    val refused = rotate(source, File(doc, "perfect.jpg"), 90, "perfect") as ImageToolFail
    assertEquals(13003, refused.errCode)
    assertFalse(File(doc, "perfect.jpg").exists())
    // trim drops the 4 partial rows, so 20 becomes 16, which is the width after the turn; the
    // height is the full 40.
    val trimmed = rotate(source, File(doc, "trim.jpg"), 90, "trim") as JpegLosslessResult
    assertEquals(listOf(16, 40, false, true), listOf(trimmed.width, trimmed.height, trimmed.perfect, trimmed.trimmed))
    assertEquals(listOf(16, 40), decodedSize(File(doc, "trim.jpg")))
  }

  @Test
  fun aSourceThatIsNotAJpegFailsWith13002() {
    val png = Host.image(File(doc, "in.png"), 16, 16, CompressFormat.PNG)
    // PNG content fails with 13002 before anything is written.
    assertEquals(13002, (rotate(png, File(doc, "out.jpg"), 180, "perfect") as ImageToolFail).errCode)
    assertFalse(File(doc, "out.jpg").exists())
  }
}
