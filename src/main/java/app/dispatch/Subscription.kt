package app.dispatch

/** An entry of a ListenerRegistry; retained subscriptions outlive removeListener. */
class Subscription(val retained: Boolean)
