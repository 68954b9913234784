/*
 * Robolectric tests of the SQL event store, built through MultiplexedHandler kinds on the
 * application context. insertContext and insertEvent write raw rows so each test controls ids and
 * timestamps. The tests cover grouping metadata rows by context (kind 20), the schema a new store
 * gets, pruning by age (kind 17) and rescheduling contexts that hold events (kind 18).
 */
package app.dispatch

import android.content.ContentValues
import android.database.DatabaseUtils
import android.database.MatrixCursor
import android.database.sqlite.SQLiteDatabase
import backends.ClockedContextFactory
import eventstore.MetadataEntry
import eventstore.SqlEventStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import routing.DeliveryContext
import scheduling.PendingRescheduler
import supply.InstanceHolder

@RunWith(RobolectricTestRunner::class)
class EventStoreTest {
    private val context = RuntimeEnvironment.getApplication()

    private fun openStore(): SqlEventStore {
        // The kind-19 handler is itself the source for kind 21, whose get() the tests cast to
        // SqlEventStore.
        val schema = MultiplexedHandler(InstanceHolder(context), 19)
        return MultiplexedHandler(schema, 21).get() as SqlEventStore
    }

    /**
     * Priority 0 and null extras match the DeliveryContext the rescheduling test expects. insert
     * returns the new row id, or -1 on failure.
     */
    private fun insertContext(db: SQLiteDatabase, backendName: String): Long {
        val values = ContentValues()
        values.put("backend_name", backendName)
        values.put("priority", 0)
        return db.insert("transport_contexts", null, values)
    }

    private fun insertEvent(db: SQLiteDatabase, contextId: Long, timestampMs: Long): Long {
        val values = ContentValues()
        values.put("context_id", contextId)
        values.put("timestamp_ms", timestampMs)
        return db.insert("events", null, values)
    }

    @Test
    fun groupsRowsByContextId() {
        // Rows 1 and 3 share context_id 1, so their two entries must end up in one set.
        val cursor = MatrixCursor(arrayOf("context_id", "name", "value"))
        cursor.addRow(arrayOf<Any>(1L, "a", "x"))
        cursor.addRow(arrayOf<Any>(2L, "b", "y"))
        cursor.addRow(arrayOf<Any>(1L, "c", "z"))
        val grouped = HashMap<Long, MutableSet<MetadataEntry>?>()
        // apply is expected to fill grouped in place and return null.
        assertNull(MultiplexedHandler(grouped, 20).apply(cursor))
        val expected = mapOf(
            1L to setOf(MetadataEntry("a", "x"), MetadataEntry("c", "z")),
            2L to setOf(MetadataEntry("b", "y")),
        )
        assertEquals(expected, grouped)
    }

    @Test
    fun providersOpenTheStoreOnTheContext() {
        val factory = MultiplexedHandler(InstanceHolder(context), 7).get() as ClockedContextFactory
        assertSame(context, factory.context)
        val db = openStore().database()
        // Version 4 means all four SCHEMA_STEPS ran, so both inserts below find their tables.
        assertEquals(4, db.version)
        assertTrue(insertEvent(db, insertContext(db, "cct"), 1L) > 0)
        db.insert("event_metadata", null, ContentValues().apply { put("event_id", 1); put("name", "n"); put("value", "v") })
        assertEquals(1L, DatabaseUtils.queryNumEntries(db, "event_metadata"))
    }

    @Test
    fun prunesOnlyEventsOlderThanTheMaximumAge() {
        val store = openStore()
        val db = store.database()
        // Events 60 s and 1 s before the cutoff are old and the one 60 s after is not, so 2 comes
        // back and one row remains.
        val cutoff = store.clock.currentTime() - store.config.maxAgeMillis
        val contextId = insertContext(db, "cct")
        insertEvent(db, contextId, cutoff - 60_000)
        insertEvent(db, contextId, cutoff - 1_000)
        insertEvent(db, contextId, cutoff + 60_000)
        assertEquals(2, MultiplexedHandler(store, 17).runDatabaseTask())
        assertEquals(1L, DatabaseUtils.queryNumEntries(db, "events"))
    }

    @Test
    fun reschedulesEachContextThatHasEventsOnce() {
        val store = openStore()
        val db = store.database()
        val busy = insertContext(db, "busy")
        insertContext(db, "idle")
        // Busy has two events and idle none. The single expected call shows each context is
        // scheduled once, only when it holds events, with attempt 1 and force false.
        insertEvent(db, busy, 1L)
        insertEvent(db, busy, 2L)
        val scheduled = ArrayList<List<Any>>()
        val rescheduler = PendingRescheduler(store) { context, attempt, force -> scheduled.add(listOf(context, attempt, force)) }
        assertNull(MultiplexedHandler(rescheduler, 18).runDatabaseTask())
        assertEquals(listOf(listOf(DeliveryContext("busy", 0, null), 1, false)), scheduled)
    }
}
