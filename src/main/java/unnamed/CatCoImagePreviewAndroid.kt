/*
 * Shows a full-screen viewer over an Android activity where images can be swiped and zoomed, and
 * reports what happens in it as JSON strings to a single listener. The static entry points parse
 * JSON arguments, keep at most one viewer open and hand off to a dialog that owns a pager, its
 * indicators and a long-press action sheet. Each page asks the adapter to resolve its source on a
 * two-thread pool. Web addresses go through a disk cache keyed by address and headers, and the
 * resulting file is bound back to the page on the main thread. Closing the dialog, by any path,
 * disposes pages, cancels pending work and emits a final close event before the listener is
 * dropped.
 */
package unnamed

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.graphics.PointF
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.Window
import android.view.WindowManager
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Scroller
import android.widget.TextView

import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

import com.davemorrissey.labs.subscaleview.ImageSource
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView

import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.Collections
import java.util.concurrent.Executors
import java.util.concurrent.Future

import org.json.JSONArray
import org.json.JSONObject

object CatCoImagePreviewAndroid {
  private const val TAG = "catco-image-preview"
  /**
   * The dialog currently on screen. It is replaced on each show call and cleared by that dialog
   * when it closes.
   */
  private var active: PreviewDialog? = null

  @JvmStatic
  fun show(
    activity: Activity,
    urlsJson: String,
    current: Int,
    indicator: String,
    loop: Boolean,
    backgroundColor: String,
    backgroundOpacity: Double,
    minScale: Double,
    maxScale: Double,
    singleTapClose: Boolean,
    headersJson: String,
    cachePolicy: String,
    longPressActionsJson: String,
    longPressActionColor: String,
    listener: (String) -> Unit
  ) {
    // Views may only be built on the main thread, so a call from another thread re-enters this
    // method through runOnUiThread with the same arguments and returns at once.
    if (Looper.myLooper() != Looper.getMainLooper()) {
      activity.runOnUiThread {
        show(activity, urlsJson, current, indicator, loop, backgroundColor, backgroundOpacity,
          minScale, maxScale, singleTapClose, headersJson, cachePolicy,
          longPressActionsJson, longPressActionColor, listener)
      }
      return
    }

    // Malformed JSON in any argument throws here or in the constructor call below, before a dialog
    // exists. An empty list fails the require with an IllegalArgumentException.
    val array = JSONArray(urlsJson)
    val urls = (0 until array.length()).map { array.getString(it) }
    require(urls.isNotEmpty()) { "urls 不能为空" }
    // The previous viewer closes without its fade, so its close event reaches its own listener and
    // clears active before the new dialog is stored.
    active?.dismissImmediately()

    // The start index is clamped: with three urls, a requested 5 opens the last image and -1 opens
    // the first.
    val dialog = PreviewDialog(
      activity, urls, current.coerceIn(0, urls.lastIndex), indicator, loop,
      backgroundColor, backgroundOpacity, minScale.toFloat(), maxScale.toFloat(),
      singleTapClose, JSONObject(headersJson), cachePolicy,
      JSONArray(longPressActionsJson), longPressActionColor, listener
    )
    dialog.show()
    active = dialog
  }

  @JvmStatic
  fun close() {
    val dialog = active ?: return
    // Unlike the replacement in show, this closes with the fade-out animation. It does nothing if
    // no viewer is open.
    if (Looper.myLooper() == Looper.getMainLooper()) dialog.dismiss()
    else dialog.activity.runOnUiThread { dialog.dismiss() }
  }

  @JvmStatic fun clearCache(activity: Activity) { PreviewCache.clear(activity) }

  /**
   * Builds a short log label. A parseable URL gives its host and path, which leaves out any query
   * string; anything else gives the file name of a local path.
   */
  private fun label(source: String): String =
    runCatching { URL(source).let { it.host + it.path } }
      .getOrElse { File(source.removePrefix("file://")).name }

  private fun log(message: String) {
    Log.i(TAG, message)
  }

  private object PreviewCache {
    private const val MAX_DISK_BYTES = 200L * 1024L * 1024L

    /**
     * Builds the cache file name from the source and its headers, with header names sorted so
     * their order does not change the key. For source "a" and headers {"b":"1"}, the hashed text
     * is "a\nb=1", giving a 64-character lowercase hex SHA-256 digest.
     */
    fun key(source: String, headers: JSONObject): String {
      val stable = buildString {
        append(source)
        headers.keys().asSequence().sorted().forEach { append('\n').append(it).append('=').append(headers.optString(it)) }
      }
      return MessageDigest.getInstance("SHA-256").digest(stable.toByteArray()).joinToString("") { "%02x".format(it.toInt() and 0xff) }
    }

    /**
     * Returns a local file holding the image. Policy "reload" always downloads, and "cache-only"
     * accepts only a disk hit and otherwise throws. Any other value tries the cache first and
     * downloads on a miss.
     */
    fun resolveNetwork(activity: Activity, source: String, headers: JSONObject, policy: String): File {
      val cacheKey = key(source, headers)
      val dir = File(activity.cacheDir, TAG).apply { mkdirs() }
      val cached = File(dir, "$cacheKey.image")
      // A zero-length file counts as a miss. Touching the modified time on a hit is what trim
      // later reads as recency.
      if (policy != "reload" && cached.isFile && cached.length() > 0L) {
        cached.setLastModified(System.currentTimeMillis())
        log("disk hit source=${label(source)} bytes=${cached.length()}")
        return cached
      }
      check(policy != "cache-only") { "图片磁盘缓存中不存在该资源" }

      val startedAt = System.currentTimeMillis()
      val connection = URL(source).openConnection() as HttpURLConnection
      // The body goes to a separate part file and only takes the final name after a complete copy,
      // so an interrupted download never leaves a truncated image that a later call would treat as
      // a hit.
      val partial = File(dir, "$cacheKey.part")
      try {
        connection.apply {
          connectTimeout = 15_000
          readTimeout = 30_000
          instanceFollowRedirects = true
          useCaches = false
          if (policy == "reload") setRequestProperty("Cache-Control", "no-cache")
          headers.keys().forEach { setRequestProperty(it, headers.optString(it)) }
        }
        connection.connect()
        // Redirects are followed first; any final status outside 200..299 throws and is handled by
        // the catch below.
        check(connection.responseCode in 200..299) { "HTTP ${connection.responseCode}" }
        connection.inputStream.use { input -> partial.outputStream().use { input.copyTo(it) } }
        // When the rename fails, the part file is copied over the target and then removed.
        if (!partial.renameTo(cached)) {
          partial.copyTo(cached, overwrite = true)
          partial.delete()
        }
        cached.setLastModified(System.currentTimeMillis())
        trim(dir)
        log("network complete source=${label(source)} bytes=${cached.length()} durationMs=${System.currentTimeMillis() - startedAt}")
        return cached
      } catch (error: Throwable) {
        partial.delete()
        log("network failed source=${label(source)} message=${error.message}")
        throw error
      } finally {
        connection.disconnect()
      }
    }

    fun clear(activity: Activity) {
      // Removes every file in the cache folder, including part files of downloads still running.
      File(activity.cacheDir, TAG).listFiles()?.forEach { it.delete() }
      log("cache cleared")
    }

    // Deletes the least recently used images until the cache fits the size limit.
    private fun trim(dir: File) {
      // Only finished images count toward the limit. With a 120 MiB oldest file and a 100 MiB
      // newer one, the 220 MiB total exceeds 200 MiB, so the oldest is deleted and the scan stops
      // at 100 MiB.
      val files = dir.listFiles()?.filter { it.isFile && it.name.endsWith(".image") } ?: return
      var total = files.sumOf { it.length() }
      files.sortedBy { it.lastModified() }.forEach { file ->
        if (total <= MAX_DISK_BYTES) return
        total -= file.length()
        file.delete()
      }
    }
  }

  /**
   * Owns the pager, indicators and action sheet for one viewing session; once closed it is not
   * shown again.
   */
  private class PreviewDialog(
    val activity: Activity,
    private val urls: List<String>,
    private var index: Int,
    private val indicatorMode: String,
    private val loop: Boolean,
    backgroundColor: String,
    backgroundOpacity: Double,
    private val minimumScale: Float,
    private val maximumScale: Float,
    private val singleTapClose: Boolean,
    private val headers: JSONObject,
    private val cachePolicy: String,
    longPressActions: JSONArray,
    longPressActionColor: String,
    listener: (String) -> Unit
  ) : Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar) {
    /**
     * Download results are posted here because page views must only be touched on the main thread.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Starts transparent so show can fade it in over 180 ms; dismiss fades it back out.
     */
    private val root = FrameLayout(activity).apply { alpha = 0f }
    private val pager = ViewPager(activity)
    private val numberIndicator = TextView(activity)
    private val dotIndicator = LinearLayout(activity)
    private val actions = (0 until longPressActions.length()).map { longPressActions.optString(it) }
    private val actionColor = runCatching { Color.parseColor(longPressActionColor) }.getOrDefault(Color.BLACK)
    private val executor = Executors.newFixedThreadPool(2)
    /**
     * Pending loads, kept so notifyClosed can cancel them.
     */
    private val futures = Collections.synchronizedList(mutableListOf<Future<*>>())
    private val adapter = ImagePagerAdapter()
    private var callback: ((String) -> Unit)? = listener
    /**
     * closed is set once the dismiss listener has run, and it stops all later loads and events.
     * dismissing only keeps a second fade-out from starting.
     */
    private var closed = false
    private var dismissing = false
    /**
     * Holds the last index reported in a change event. Selecting the same logical image again, as
     * happens in loop mode at another virtual position, reports nothing.
     */
    private var lastNotifiedIndex = index
    private var initialAdapterPosition = lastNotifiedIndex

    init {
      requestWindowFeature(Window.FEATURE_NO_TITLE)
      val background = runCatching { Color.parseColor(backgroundColor) }.getOrDefault(Color.BLACK)
      // Opacity is clamped to 0..1 and scaled to an alpha byte: 0.5 gives 127, and 1.5 counts as 1
      // and gives 255. An unparseable color falls back to black.
      val alpha = (backgroundOpacity.coerceIn(0.0, 1.0) * 255).toInt()
      root.setBackgroundColor(Color.argb(alpha, Color.red(background), Color.green(background), Color.blue(background)))
      pager.adapter = adapter
      pager.offscreenPageLimit = 1
      installFastScroller(pager)
      root.addView(pager, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))

      numberIndicator.setTextColor(Color.WHITE)
      numberIndicator.textSize = 15f
      numberIndicator.gravity = Gravity.CENTER
      numberIndicator.setPadding(dp(12), dp(6), dp(12), dp(6))
      root.addView(numberIndicator, FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.TOP or Gravity.CENTER_HORIZONTAL))
      dotIndicator.orientation = LinearLayout.HORIZONTAL
      dotIndicator.gravity = Gravity.CENTER
      dotIndicator.setPadding(dp(8), dp(4), dp(8), dp(4))
      root.addView(dotIndicator, FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL))
      setContentView(root)

      // On each selection, the logical index and indicator are updated, other pages lose their
      // zoom and the selected page is loaded if needed. A change event goes out only when the
      // logical image differs.
      pager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
        override fun onPageSelected(position: Int) {
          val logical = logicalPosition(position)
          index = logical
          updateIndicator()
          adapter.resetOtherPages(position)
          adapter.ensureLoaded(position)
          if (logical != lastNotifiedIndex) {
            lastNotifiedIndex = logical
            emit("change", payload())
          }
        }
      })
      // Margins follow the system bars, so the counter sits below the status bar and the dots
      // above the navigation bar. Reassigning layoutParams makes each view pick up its changed
      // margin.
      root.setOnApplyWindowInsetsListener { _, insets ->
        (numberIndicator.layoutParams as FrameLayout.LayoutParams).topMargin = insets.systemWindowInsetTop + dp(12)
        numberIndicator.layoutParams = numberIndicator.layoutParams
        (dotIndicator.layoutParams as FrameLayout.LayoutParams).bottomMargin = insets.systemWindowInsetBottom + dp(18)
        dotIndicator.layoutParams = dotIndicator.layoutParams
        insets
      }
      // Every way the dialog ends, including the back key, runs the same cleanup.
      setOnDismissListener { notifyClosed() }
    }

    override fun show() {
      super.show()
      // Window settings are applied after super.show so they act on the window it created. The
      // layout flags let content draw behind the status and navigation bars.
      window?.apply {
        setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        setLayout(MATCH_PARENT, MATCH_PARENT)
        statusBarColor = Color.TRANSPARENT
        navigationBarColor = Color.TRANSPARENT
        decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
          View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
      }
      // When looping, start near the middle of the virtual page range so both directions can scroll.
      initialAdapterPosition = if (loop && urls.size > 1) {
        (Int.MAX_VALUE / 2 / urls.size) * urls.size + index
      } else index
      // With three urls, Int.MAX_VALUE / 2 / 3 * 3 is 1073741823, a multiple of three. For index 1
      // the pager therefore starts at 1073741824, whose logical position is again 1.
      pager.setCurrentItem(initialAdapterPosition, false)
      updateIndicator()
      root.requestApplyInsets()
      root.animate().alpha(1f).setDuration(180).start()
      emit("shown", payload())
      // If the page is not instantiated yet, ensureLoaded returns early and instantiateItem starts
      // the load instead.
      adapter.ensureLoaded(initialAdapterPosition)
    }

    override fun dismiss() {
      // Fades out only once. The real dismissal happens in dismissImmediately when the animation
      // ends.
      if (!isShowing || closed || dismissing) return
      dismissing = true
      root.animate().cancel()
      root.animate().alpha(0f).setDuration(180).withEndAction { dismissImmediately() }.start()
    }

    /**
     * Closes without animation. super.dismiss triggers the dismiss listener and with it
     * notifyClosed.
     */
    fun dismissImmediately() {
      root.animate().cancel()
      if (isShowing) super.dismiss()
    }

    /**
     * Maps a pager position to an index into urls. In loop mode the double modulo keeps the result
     * non-negative: with three urls, position 7 gives 1 and -2 also gives 1. Without looping, the
     * position is clamped.
     */
    private fun logicalPosition(position: Int) =
      if (loop && urls.size > 1) ((position % urls.size) + urls.size) % urls.size
      else position.coerceIn(0, urls.lastIndex)

    private fun updateIndicator() {
      val hasMultiple = urls.size > 1
      // Mode "number" shows the counter and "default" shows the dots. Any other mode, or a single
      // image, shows neither.
      numberIndicator.visibility = if (hasMultiple && indicatorMode == "number") View.VISIBLE else View.GONE
      dotIndicator.visibility = if (hasMultiple && indicatorMode == "default") View.VISIBLE else View.GONE
      numberIndicator.text = "${index + 1} / ${urls.size}"
      if (dotIndicator.visibility != View.VISIBLE) return
      // The dots are rebuilt on each call: the current one is larger and white, the rest
      // translucent white.
      dotIndicator.removeAllViews()
      urls.indices.forEach { item ->
        dotIndicator.addView(TextView(activity).apply {
          text = "●"
          textSize = if (item == index) 12f else 10f
          setTextColor(if (item == index) Color.WHITE else 0x66FFFFFF)
          gravity = Gravity.CENTER
        }, LinearLayout.LayoutParams(dp(16), dp(20)))
      }
    }

    /**
     * Opens the sheet in a separate dialog stacked over the viewer. Nothing happens if no actions
     * were given or the viewer has closed.
     */
    private fun showActionMenu(pagerPosition: Int) {
      if (actions.isEmpty() || closed) return
      val logical = logicalPosition(pagerPosition)
      val sheetDialog = Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar)
      val sheet = createActionSheet(sheetDialog, logical)
      val overlay = FrameLayout(activity).apply {
        setBackgroundColor(0x66000000)
        alpha = 0f
        isClickable = true
        setOnClickListener { dismissActionMenu(sheetDialog, sheet) }
        addView(sheet, FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.BOTTOM))
      }
      sheetDialog.setContentView(overlay)
      sheetDialog.setCanceledOnTouchOutside(true)
      sheetDialog.setOnCancelListener { dismissActionMenu(sheetDialog, sheet) }
      sheetDialog.window?.apply {
        setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        setLayout(MATCH_PARENT, MATCH_PARENT)
      }
      sheetDialog.show()
      // Posted so the sheet has been measured. It is then shifted down by its own height and
      // slides up while the dimmed overlay fades in.
      overlay.post {
        if (!sheetDialog.isShowing) return@post
        sheet.translationY = sheet.height.toFloat()
        overlay.animate().alpha(1f).setDuration(160).start()
        sheet.animate().translationY(0f).setDuration(220).setInterpolator(DecelerateInterpolator()).start()
      }
    }

    /**
     * The index is fixed at long-press time, so the emitted payload refers to the pressed image
     * even if the pager has moved since.
     */
    private fun createActionSheet(sheetDialog: Dialog, logical: Int): LinearLayout {
      val sheet = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(8), 0, dp(8), dp(8))
        isClickable = true
      }
      val actionCard = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        background = roundedCard()
        clipToOutline = true
        actions.forEachIndexed { tapIndex, action ->
          if (tapIndex > 0) addView(divider())
          // Tapping an action closes the sheet and emits a longPress event with the image index
          // and url, all action labels, and the tapped action with its position.
          addView(sheetItem(action, actionColor) {
            dismissActionMenu(sheetDialog, sheet)
            emit("longPress", JSONObject()
              .put("index", logical)
              .put("url", urls[logical])
              .put("itemList", JSONArray(actions))
              .put("tapIndex", tapIndex)
              .put("action", action))
          })
        }
      }
      val cancelCard = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        background = roundedCard()
        clipToOutline = true
        // The cancel item only closes the sheet and emits nothing.
        addView(sheetItem("取消", Color.rgb(90, 90, 90)) { dismissActionMenu(sheetDialog, sheet) })
      }
      sheet.addView(actionCard, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
      sheet.addView(View(activity), LinearLayout.LayoutParams(MATCH_PARENT, dp(8)))
      sheet.addView(cancelCard, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
      return sheet
    }

    private fun dismissActionMenu(sheetDialog: Dialog, sheet: View) {
      // The tag marks a sheet already on its way out, so overlapping taps and cancel callbacks
      // start only one slide-out.
      if (!sheetDialog.isShowing || sheet.tag == "dismissing") return
      sheet.tag = "dismissing"
      val translation = sheet.height.toFloat()
      // A sheet with no measured height cannot slide, so its dialog is dismissed at once.
      if (translation <= 0f) {
        sheetDialog.dismiss()
        return
      }
      (sheet.parent as? View)?.animate()?.alpha(0f)?.setDuration(160)?.start()
      sheet.animate().translationY(translation).setDuration(180)
        .setInterpolator(DecelerateInterpolator())
        .withEndAction { sheetDialog.dismiss() }
        .start()
    }

    private fun roundedCard(): GradientDrawable =
      GradientDrawable().apply {
        setColor(Color.WHITE)
        cornerRadius = dp(14).toFloat()
      }

    private fun divider() = View(activity).apply {
      setBackgroundColor(0xFFECECEC.toInt())
      layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, 1)
    }

    private fun sheetItem(label: String, color: Int, onClick: () -> Unit): TextView {
      return TextView(activity).apply {
        text = label
        textSize = 17f
        gravity = Gravity.CENTER
        setTextColor(color)
        isClickable = true
        setOnClickListener { onClick() }
        layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, dp(54))
      }
    }

    /**
     * Pages are keyed by pager position, not logical index, so in loop mode two positions can show
     * the same url. loading is keyed by url, so one download serves both.
     */
    private inner class ImagePagerAdapter : PagerAdapter() {
      private val pages = mutableMapOf<Int, PreviewPage>()
      private val loading = mutableSetOf<String>()
      /**
       * In loop mode the count is Int.MAX_VALUE, so the pager acts as an almost endless strip that
       * starts near its middle.
       */
      override fun getCount() = if (loop && urls.size > 1) Int.MAX_VALUE else urls.size
      override fun isViewFromObject(view: View, value: Any) = view === value

      override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val page = PreviewPage(activity, minimumScale, maximumScale)
        page.image.setOnClickListener { if (singleTapClose) dismiss() }
        // The long-press listener captures this page's position, which showActionMenu maps back to
        // a logical index.
        page.image.setOnLongClickListener { showActionMenu(position); true }
        pages[position] = page
        container.addView(page, MATCH_PARENT, MATCH_PARENT)
        ensureLoaded(position)
        return page
      }

      override fun destroyItem(container: ViewGroup, position: Int, value: Any) {
        // Recycling releases the page's image and clears its bound source.
        pages.remove(position)
        (value as PreviewPage).recycle()
        container.removeView(value)
      }

      /**
       * A background load starts only when the position is in range, the page exists, it is not
       * already bound to its url and no load of that url is running. The result is posted to the
       * main thread and applied to every live page that maps to the same logical image, unless the
       * dialog has closed by then.
       */
      fun ensureLoaded(position: Int) {
        if (position !in 0 until count || closed) return
        val logical = logicalPosition(position)
        val source = urls[logical]
        pages[position]?.takeIf { !it.isBoundTo(source) } ?: return
        // add returns false when the url is already loading. The request is then dropped, since
        // the running load's result also reaches this page.
        if (!synchronized(loading) { loading.add(source) }) return
        futures += executor.submit {
          val startedAt = System.currentTimeMillis()
          runCatching { resolveFile(source) }
            .onSuccess { file ->
              main.post {
                // The url is released before the closed check, so the set stays accurate either
                // way.
                synchronized(loading) { loading.remove(source) }
                if (closed) return@post
                pages.filterKeys { logicalPosition(it) == logical }.values.forEach { it.showFile(source, file) }
                log("bind tiled source=${label(source)} durationMs=${System.currentTimeMillis() - startedAt}")
              }
            }
            .onFailure { error ->
              main.post {
                synchronized(loading) { loading.remove(source) }
                if (closed) return@post
                // Each matching page shows the error text, and a loadError event reports the
                // index, url and message.
                pages.filterKeys { logicalPosition(it) == logical }.values.forEach { it.showError(error.message ?: "图片加载失败") }
                emit("loadError", JSONObject().put("index", logical).put("url", source).put("errMsg", error.message ?: "图片加载失败"))
              }
            }
        }
      }

      fun resetOtherPages(selected: Int) {
        // Only zoom is reset; every page keeps its bound image.
        pages.filterKeys { it != selected }.values.forEach { it.resetZoom() }
      }

      fun dispose() {
        pages.values.forEach { it.recycle() }
        pages.clear()
      }
    }

    /**
     * Runs once per dialog. closed is set first, so results posted by still-running tasks are
     * ignored and only the close event can be emitted. Pending tasks are then cancelled with
     * interruption and the pool is stopped.
     */
    private fun notifyClosed() {
      if (closed) return
      closed = true
      adapter.dispose()
      synchronized(futures) { futures.forEach { it.cancel(true) }; futures.clear() }
      executor.shutdownNow()
      emit("close", payload())
      callback = null
      if (active === this) active = null
    }

    /**
     * Reports the logical index, not the pager position, together with its url.
     */
    private fun payload() = JSONObject().put("index", index).put("url", urls[index])

    /**
     * Adds the type field to the given body and passes the whole object to the listener as one
     * JSON string. After closing, only the close event gets through.
     */
    private fun emit(type: String, body: JSONObject) {
      if (closed && type != "close") return
      callback?.invoke(body.put("type", type).toString())
    }

    private fun resolveFile(value: String): File =
      if (value.startsWith("http://") || value.startsWith("https://")) {
        PreviewCache.resolveNetwork(activity, value, headers, cachePolicy)
      } else File(value.removePrefix("file://")).apply { check(isFile) { "源文件不存在" } }

    /**
     * Converts dp to pixels, rounded to nearest: at density 2.75, dp(12) is 33.5 before
     * truncation, so 33.
     */
    private fun dp(value: Int) = (value * activity.resources.displayMetrics.density + 0.5f).toInt()

    // Replaces the pager's private scroller through reflection; failures are ignored.
    private fun installFastScroller(target: ViewPager) {
      runCatching {
        val field = ViewPager::class.java.getDeclaredField("mScroller")
        field.isAccessible = true
        field.set(target, object : Scroller(target.context, DecelerateInterpolator()) {})
      }
    }
  }

  /**
   * One pager page: a tiled, zoomable image with a spinner and error text layered on top.
   */
  private class PreviewPage(activity: Activity, minimumScale: Float, maximumScale: Float) : FrameLayout(activity) {
    val image = SubsamplingScaleImageView(activity)
    private val error = TextView(activity)
    private val loading = ProgressBar(activity)
    /**
     * Scales are factors of the width-fit scale. The minimum is at least 0.1 and the maximum never
     * below the minimum, so a min of 0.05 with a max of 0.02 becomes 0.1 and 0.1.
     */
    private val minimum = minimumScale.coerceAtLeast(0.1f)
    private val maximum = maximumScale.coerceAtLeast(minimum)
    /**
     * The url currently bound, which ensureLoaded checks to skip reloading. fitted keeps the
     * initial fit from overriding user zoom until a reset or resize.
     */
    private var source: String? = null
    private var fitted = false

    init {
      image.setOrientation(SubsamplingScaleImageView.ORIENTATION_USE_EXIF)
      image.setMinimumScaleType(SubsamplingScaleImageView.SCALE_TYPE_CENTER_INSIDE)
      image.setQuickScaleEnabled(true)
      image.setZoomEnabled(true)
      image.setPanEnabled(true)
      image.setOnImageEventListener(object : SubsamplingScaleImageView.DefaultOnImageEventListener() {
        // Both callbacks may fit the viewport; the fitted flag turns the second call into a no-op.
        override fun onReady() = fitInitialViewport()
        override fun onImageLoaded() {
          fitInitialViewport()
          loading.visibility = View.GONE
          error.visibility = View.GONE
        }
        override fun onImageLoadError(error: Exception) = showError(error.message ?: "图片解码失败")
      })
      addView(image, LayoutParams(MATCH_PARENT, MATCH_PARENT))
      addView(loading, LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.CENTER))
      error.setTextColor(Color.WHITE)
      error.textSize = 16f
      error.gravity = Gravity.CENTER
      error.visibility = View.GONE
      addView(error, LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.CENTER))
    }

    override fun onSizeChanged(width: Int, height: Int, oldWidth: Int, oldHeight: Int) {
      super.onSizeChanged(width, height, oldWidth, oldHeight)
      // After a real size change, such as a rotation, the fit is computed again. It is posted so
      // it runs once the new size is in effect.
      if (width != oldWidth || height != oldHeight) {
        fitted = false
        if (image.isReady) post { fitInitialViewport() }
      }
    }

    fun isBoundTo(value: String) = source == value
    fun showFile(value: String, file: File) {
      // Rebinding the same url is skipped once its image is loaded. Otherwise the old image is
      // released before the new file is decoded.
      if (source == value && image.isImageLoaded) return
      source = value
      fitted = false
      loading.visibility = View.VISIBLE
      error.visibility = View.GONE
      image.recycle()
      image.setImage(ImageSource.uri(Uri.fromFile(file)))
    }

    fun showError(message: String) {
      loading.visibility = View.GONE
      error.text = "图片加载失败\n$message"
      error.visibility = View.VISIBLE
    }

    fun resetZoom() {
      if (image.isImageLoaded) {
        fitted = false
        fitInitialViewport()
      }
    }
    /**
     * Clearing the source means a later ensureLoaded for this page loads it again.
     */
    fun recycle() { source = null; image.recycle() }

    // Fits the image to the view width; tall images start aligned to their top.
    private fun fitInitialViewport() {
      if (fitted || !image.isReady || width <= 0 || height <= 0) return
      val orientation = image.appliedOrientation
      // Width and height are swapped for 90 and 270 degree rotations, so the fit uses the frame as
      // displayed.
      val imageWidth = if (orientation == 90 || orientation == 270) image.sHeight else image.sWidth
      val imageHeight = if (orientation == 90 || orientation == 270) image.sWidth else image.sHeight
      if (imageWidth <= 0 || imageHeight <= 0) return
      // For a 1080x2340 view and a 1000x5000 image, fitScale is 1.08, the zoom range runs from
      // 1.08 times the minimum to 1.08 times the maximum, and the visible height is about 2166.7
      // image pixels.
      val fitScale = width.toFloat() / imageWidth
      val tall = imageHeight > imageWidth
      image.setMinimumScaleType(SubsamplingScaleImageView.SCALE_TYPE_CUSTOM)
      image.setMinScale(fitScale * minimum)
      image.setMaxScale(fitScale * maximum)
      val visibleHeight = height / fitScale
      val topAlignedVisibleCenter = visibleHeight / 2f
      val sourceCenterX = imageWidth / 2f
      // Continuing the example, the center Y is min(1083.3, 2500), so the top of the image shows.
      // A 1000x1500 image gives min(1083.3, 750) and stays centered. Images no taller than wide
      // are always centered vertically.
      val sourceCenterY = if (tall) minOf(topAlignedVisibleCenter, imageHeight / 2f) else imageHeight / 2f
      // The view's source coordinates are already those of the rotated, displayed frame.
      image.setScaleAndCenter(fitScale, PointF(sourceCenterX, sourceCenterY))
      image.invalidate()
      fitted = true
    }
  }
}
