// Host part (Robolectric): android.system.Os.rename does nothing under Robolectric; this shadow renames for real.
package unnamed

import android.system.Os
import java.nio.file.Files
import java.nio.file.Paths
import java.nio.file.StandardCopyOption
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(Os::class)
class ShadowOsRename {
  companion object {
    /**
     * Os.rename is static, so Robolectric needs a static Java method to match it, and JvmStatic
     * gives the companion function that form.
     */
    @JvmStatic
    @Implementation
    fun rename(oldPath: String, newPath: String) {
      // An atomic move never falls back to copying, so it throws when the two paths lie on
      // different file stores.
      Files.move(Paths.get(oldPath), Paths.get(newPath), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
    }
  }
}
