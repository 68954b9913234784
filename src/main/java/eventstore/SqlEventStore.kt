package eventstore

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import clock.ClockSource

/** The event store; clock stamps events with wall-clock time. */
class SqlEventStore(
    val clock: ClockSource,
    val uptimeClock: ClockSource,
    val config: StoreConfig,
    private val schema: SchemaHelper,
) {
    fun database(): SQLiteDatabase = schema.writableDatabase

    companion object {
        /** Applies fn to the cursor and closes it. */
        @JvmStatic
        fun readCursor(cursor: Cursor, fn: StoreFunction): Any? {
            return cursor.use { fn.apply(it) }
        }
    }
}
