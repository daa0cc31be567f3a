// Host part (Robolectric) shared by the example and the tests: what the UTS runtime's app does around the plug-in.
package unnamed

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.exifinterface.media.ExifInterface
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView
import io.dcloud.uts.UTSAndroid
import java.io.File
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

object Host {
  /** Builds an Activity and makes it the runtime's current one. */
  fun start(): Activity = Robolectric.buildActivity(Activity::class.java).setup().get().also { UTSAndroid.uniActivity = it }

  /** Runs the main looper until done() holds, for 20 seconds at most. */
  fun runUntil(done: () -> Boolean) {
    // The condition is checked before each pass, so one already true returns at once. A pass idles
    // the main looper, running posted tasks, then sleeps 5 ms so background threads can progress.
    // Past the deadline, check throws IllegalStateException with timed out.
    val deadline = System.currentTimeMillis() + 20_000
    while (!done()) {
      check(System.currentTimeMillis() < deadline) { "timed out" }
      shadowOf(Looper.getMainLooper()).idle()
      Thread.sleep(5)
    }
  }

  /** The views of a type in the newest dialog's window, in layout order. */
  fun <T : View> views(type: Class<T>, root: View? = ShadowDialog.getLatestDialog()?.window?.decorView): List<T> =
    (if (type.isInstance(root)) listOf(type.cast(root)!!) else emptyList()) +
      ((root as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(type, group.getChildAt(it)) } } ?: emptyList())

  /**
   * Draws the newest dialog's window over the Activity's as a screen would, then runs the main looper: the
   * preview's image views start loading only from a draw. Returns what was drawn.
   */
  fun draw(): Bitmap {
    // Needs a dialog to be showing; drawUntilLoaded waits for one before calling this.
    val window = ShadowDialog.getLatestDialog().window!!.decorView
    // The bitmap takes the dialog window's size, and the Activity's window is drawn into it first.
    val screen = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888)
    // The preview is translucent: the Activity's window shows through it.
    Canvas(screen).also { UTSAndroid.uniActivity?.window?.decorView?.draw(it); window.draw(it) }
    // Idles so the loading work started by the draw gets to run.
    shadowOf(Looper.getMainLooper()).idle()
    return screen
  }

  /** Draws the preview until the image on screen has loaded (and returns its view) or failed() holds. */
  fun drawUntilLoaded(failed: () -> Boolean): SubsamplingScaleImageView? {
    // Waits for the dialog first, since draw needs one.
    runUntil { failed() || ShadowDialog.getLatestDialog() != null }
    // Draws on every pass because loading starts only from a draw.
    runUntil { draw(); failed() || views(SubsamplingScaleImageView::class.java).any { it.isImageLoaded } }
    // null when fail ended the wait.
    return views(SubsamplingScaleImageView::class.java).firstOrNull { it.isImageLoaded }
  }

  /** Writes a picture whose left half is red and right half blue (transparent where alpha is set), with an optional EXIF orientation. */
  fun image(file: File, width: Int, height: Int, format: Bitmap.CompressFormat, orientation: Int = 0, alpha: Boolean = false): File {
    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    // With alpha the background, and so the right half, stays transparent; otherwise it is blue.
    bitmap.eraseColor(if (alpha) Color.TRANSPARENT else Color.BLUE)
    // Clipping to the left half paints only that half red.
    Canvas(bitmap).apply { clipRect(0, 0, width / 2, height); drawColor(Color.RED) }
    file.parentFile?.mkdirs()
    file.outputStream().use { bitmap.compress(format, 95, it) }
    // Orientation 0 writes no tag; any other value is saved into the encoded file afterwards.
    if (orientation != 0) ExifInterface(file.absolutePath).apply { setAttribute(ExifInterface.TAG_ORIENTATION, "$orientation"); saveAttributes() }
    return file
  }
}
