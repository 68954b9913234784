package clock

import android.os.SystemClock

/** Kind 22 reads the wall clock; any other kind the time since boot. */
class ClockSource(@JvmField val kind: Int) {
    fun currentTime(): Long {
        return when (kind) {
            22 -> System.currentTimeMillis()
            else -> SystemClock.elapsedRealtime()
        }
    }
}
