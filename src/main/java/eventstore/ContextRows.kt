/*
 * Turns an event-store cursor into a list of DeliveryContexts, reading columns 1 to 3 of each row
 * in order.
 */
package eventstore

import android.database.Cursor
import routing.DeliveryContext

object ContextRows {
    /** Reads rows of (_id, backend_name, priority, extras) into DeliveryContexts. */
    @JvmField
    val READER = StoreFunction { obj ->
        val cursor = obj as Cursor
        val contexts = ArrayList<DeliveryContext>()
        while (cursor.moveToNext()) {
            // Column 0, _id, is never read.
            contexts.add(DeliveryContext(cursor.getString(1), cursor.getInt(2), cursor.getString(3)))
        }
        contexts
    }
}
