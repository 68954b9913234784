/*
 * Bundles an Android Context with a wall clock and an uptime clock.
 */
package backends

import android.content.Context
import clock.ClockSource

class ClockedContextFactory(val context: Context, val wallClock: ClockSource, val uptimeClock: ClockSource)
