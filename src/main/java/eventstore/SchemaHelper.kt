/*
 * Creates and upgrades the event SQLite database by running SQL steps in order. A database at
 * version k has run the first k steps, and upgrading it to n runs steps k through n-1.
 */
package eventstore

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/** Opens the event database; schema version n is built by the first n SCHEMA_STEPS. */
class SchemaHelper(private val version: Int, context: Context, name: String) : SQLiteOpenHelper(context, name, null, version) {
    override fun onCreate(db: SQLiteDatabase) {
        // A new database counts as an upgrade from 0, so it runs every step up to version.
        onUpgrade(db, 0, version)
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        for (step in oldVersion until newVersion) {
            // A newVersion above SCHEMA_STEPS.size, which is 4, throws IndexOutOfBoundsException.
            // An edited earlier step never reaches databases already past it.
            db.execSQL(SCHEMA_STEPS[step])
        }
    }

    companion object {
        @JvmField
        val SCHEMA_STEPS = listOf(
            "CREATE TABLE transport_contexts (_id INTEGER PRIMARY KEY, backend_name TEXT NOT NULL, priority INTEGER NOT NULL, extras TEXT)",
            "CREATE TABLE events (_id INTEGER PRIMARY KEY, context_id INTEGER NOT NULL, timestamp_ms INTEGER NOT NULL, payload BLOB)",
            "CREATE TABLE event_metadata (_id INTEGER PRIMARY KEY, event_id INTEGER NOT NULL, name TEXT NOT NULL, value TEXT NOT NULL)",
            "CREATE INDEX events_timestamp_ms ON events (timestamp_ms)",
        )
    }
}
