/*
 * Posts a runnable to run later on Android's main looper thread.
 */
package mainthread

import android.os.Handler
import android.os.Looper

object MainThreadRunner {
    fun post(runnable: Runnable) {
        Handler(Looper.getMainLooper()).post(runnable)
    }
}
