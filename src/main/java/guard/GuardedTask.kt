package guard

/** Work that runs against the event database. */
interface GuardedTask {
    fun runDatabaseTask(): Any?
}
