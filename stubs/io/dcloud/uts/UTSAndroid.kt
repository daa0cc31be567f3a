// Stand-in for the UTS runtime (the host that loads this plug-in): only the members the plug-in calls.
package io.dcloud.uts

import android.app.Activity
import android.app.ActivityThread
import android.content.Context
import android.os.Handler
import android.os.Looper
import java.io.File
import java.util.concurrent.Executors

class UTSDispatcher(private val run: (Runnable) -> Unit) {
  fun async(action: (Any?) -> Unit) = run(Runnable { action(null) })
}

object UTSAndroid {
  /** The current Activity; the host sets it. */
  var uniActivity: Activity? = null

  private val io = Executors.newCachedThreadPool { Thread(it, "uts-io").apply { isDaemon = true } }
  private val main = UTSDispatcher { Handler(Looper.getMainLooper()).post(it) }
  private val background = UTSDispatcher { io.execute(it) }

  /** "main" posts to the main looper; any other name runs off it. */
  fun getDispatcher(name: String?): UTSDispatcher = if (name == "main") main else background

  fun getAppContext(): Context? = ActivityThread.currentApplication()

  /** Absolute paths stay; "_doc/a.jpg" and other relative paths resolve under the app's files directory. */
  fun convert2AbsFullPath(path: String): String {
    if (path.startsWith("/")) return path
    return File(getAppContext()!!.filesDir, path.removePrefix("_doc").removePrefix("/")).absolutePath
  }
}
