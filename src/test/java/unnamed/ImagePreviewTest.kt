/*
 * Tests the image preview against a Robolectric Activity. Each test opens previewImages with
 * callbacks that append short strings to events, and Host draws the newest dialog until the image
 * loads. The test then checks the dialog's views and the exact order of events. setUp writes three
 * 60x40 JPEGs into the Activity's filesDir, and close calls closeImagePreview and waits for
 * complete. The network test serves one JPEG from a local HTTP server to check the disk cache and
 * clearImagePreviewCache.
 */
package unnamed

import android.graphics.Bitmap.CompressFormat
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.sun.net.httpserver.HttpServer
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import java.io.File
import java.net.InetSocketAddress
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import uts.sdk.modules.catcoImageTools.ImagePreviewLongPressActions
import uts.sdk.modules.catcoImageTools.PreviewImagesOptions
import uts.sdk.modules.catcoImageTools.clearImagePreviewCache
import uts.sdk.modules.catcoImageTools.closeImagePreview
import uts.sdk.modules.catcoImageTools.previewImages

@RunWith(RobolectricTestRunner::class)
class ImagePreviewTest {
  private lateinit var doc: File
  private lateinit var files: List<String>
  private val events = mutableListOf<String>()

  @Before
  fun setUp() {
    doc = Host.start().filesDir
    // Three pages, so showing index 1 reads 2 / 3.
    files = (0 until 3).map { Host.image(File(doc, "$it.jpg"), 60, 40, CompressFormat.JPEG).path }
  }

  /** Opens a preview whose callbacks all record into events. */
  private fun preview(urls: List<String>, current: Int = 0, cachePolicy: String? = null, actions: List<String>? = null) {
    // longPressActions is built only when actions are given; index and tapIndex in the events show
    // which page and item were hit.
    previewImages(PreviewImagesOptions(
      urls = UTSArray<String>().apply { addAll(urls) }, current = current, cachePolicy = cachePolicy,
      longPressActions = actions?.let { items ->
        ImagePreviewLongPressActions(UTSArray<String>().apply { addAll(items) },
          success = { events += "actions ${it.index} ${it.tapIndex}" }, complete = { events += "actions complete" })
      },
      success = { events += "shown ${it.index} ${it.url}" },
      fail = { events += "fail ${it.errCode}" },
      onChange = { events += "change ${it.index} ${it.url}" },
      onLongPress = { events += "longPress ${it.index} ${it.tapIndex} ${it.action}" },
      onClose = { events += "close ${it.index}" },
      complete = { events += "complete" }
    ))
  }

  /**
   * Stops early on any fail event, and then returns null instead of a view.
   */
  private fun shownImage() = Host.drawUntilLoaded { events.any { it.startsWith("fail") } }

  private fun close() {
    closeImagePreview()
    Host.runUntil { "complete" in events }
  }

  @Test
  fun previewImagesShowsTheCurrentImageAndReportsPageChanges() {
    preview(files, current = 1)
    val image = shownImage()!!
    // sWidth and sHeight are the source size the view decoded, 60x40 as written.
    assertEquals(listOf(60, 40), listOf(image.sWidth, image.sHeight))
    assertEquals("2 / 3", Host.views(TextView::class.java).first { it.visibility == TextView.VISIBLE }.text.toString())
    // Setting the page in code reports change for page 2 but no second shown.
    Host.views(ViewPager::class.java).single().currentItem = 2
    assertEquals(listOf("shown 1 ${files[1]}", "change 2 ${files[2]}"), events)
  }

  @Test
  @Config(qualifiers = "land")
  fun aTallImageTurnedByItsExifOrientationStartsAtItsTop() {
    // Stored 120x40 with orientation 6, so it shows as 40 wide and 120 tall, in a landscape
    // configuration.
    preview(listOf(Host.image(File(doc, "turned.jpg"), 120, 40, CompressFormat.JPEG, orientation = 6).path))
    val image = shownImage()!!
    // The view applied a 90 degree turn, and its top-left corner maps to source y 0.
    assertEquals(listOf(90f, 0f), listOf(image.appliedOrientation.toFloat(), image.viewToSourceCoord(0f, 0f)!!.y))
  }

  @Test
  fun longPressOpensTheActionSheetAndReportsTheTappedItem() {
    preview(files, actions = listOf("Save", "Share"))
    val image = shownImage()!!
    // A down with no up, held past the long-press timeout by idling 700 ms, counts as a long press
    // at (30, 200).
    image.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 30f, 200f, 0))
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700))
    // Share is item 1, so the long press and both action callbacks carry tapIndex 1 on page 0.
    Host.views(TextView::class.java).single { it.text == "Share" }.performClick()
    assertEquals(listOf("shown 0 ${files[0]}", "longPress 0 1 Share", "actions 0 1", "actions complete"), events)
  }

  @Test
  fun closeImagePreviewReportsCloseAndCompleteOnce() {
    preview(files, current = 2)
    shownImage()
    // closeImagePreview runs here and again inside close. The extra second of idling checks that
    // close and complete still arrive only once.
    closeImagePreview()
    close()
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    assertEquals(listOf("shown 2 ${files[2]}", "close 2", "complete"), events)
  }

  @Test
  fun previewImagesFailsWithoutUrlsOrActivity() {
    // An empty url list fails with 14001. Clearing uniActivity makes the next call fail with
    // 14005. Each fail is followed by complete.
    preview(emptyList())
    UTSAndroid.uniActivity = null
    preview(files)
    Host.runUntil { events.size == 4 }
    assertEquals(listOf("fail 14001", "complete", "fail 14005", "complete"), events)
  }

  @Test
  fun networkImagesAreCachedOnDiskUntilTheCacheIsCleared() {
    // Port 0 lets the system pick a free port, read back for the url.
    val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val body = File(files[0]).readBytes()
    server.createContext("/a.jpg") { exchange ->
      exchange.sendResponseHeaders(200, body.size.toLong())
      exchange.responseBody.use { it.write(body) }
    }
    server.start()
    val url = "http://127.0.0.1:${server.address.port}/a.jpg"
    val cache = File(UTSAndroid.uniActivity!!.cacheDir, "catco-image-preview")
    try {
      preview(listOf(url))
      shownImage()!!
      close()
    } finally {
      server.stop(0)
    }
    // The first load left exactly one .image file in the cache folder.
    assertEquals(1, cache.listFiles()!!.count { it.name.endsWith(".image") })
    events.clear()
    // cache-only with the server gone still shows the image from disk.
    preview(listOf(url), cachePolicy = "cache-only")
    shownImage()!!
    close()
    clearImagePreviewCache()
    // Clearing runs in the background, so the looper runs until the folder is empty.
    Host.runUntil { cache.listFiles()!!.isEmpty() }
    events.clear()
    preview(listOf(url), cachePolicy = "cache-only")
    // After clearing, cache-only finds nothing: the view never loads and fail carries 14005, after
    // shown was reported.
    assertEquals(null, shownImage())
    assertEquals(listOf("shown 0 $url", "fail 14005"), events)
  }
}
