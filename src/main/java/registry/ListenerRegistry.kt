/*
 * Holds a mutable list of Subscriptions, exposed directly to callers.
 */
package registry

import app.dispatch.Subscription

class ListenerRegistry {
    val listeners = ArrayList<Subscription>()
}
