/*
 * Models a cache as uninitialized, loaded, read-failed, closed or unexpected. Uninitialized is one
 * shared INSTANCE, and it and UnexpectedState both carry version -1.
 */
package cache

/** What a cache holds; version orders the data read. */
abstract class CacheState(val version: Int)

class Uninitialized private constructor() : CacheState(-1) {
    companion object {
        @JvmField
        val INSTANCE = Uninitialized()
    }
}

class Loaded(val value: Any?, version: Int) : CacheState(version)

class ReadFailed(val error: Throwable, version: Int) : CacheState(version)

class Closed(val error: Throwable, version: Int) : CacheState(version)

class UnexpectedState : CacheState(-1)
