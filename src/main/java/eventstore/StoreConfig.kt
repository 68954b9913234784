package eventstore

class StoreConfig(val maxAgeMillis: Long) {
    companion object {
        /** Events are kept for one day. */
        @JvmField
        val DEFAULT = StoreConfig(86_400_000L)
    }
}
