package supply

import injection.ValueProvider

interface InstanceSource : ValueProvider

/** Provides the one instance it was given. */
class InstanceHolder(val instance: Any?) : InstanceSource {
    override fun get(): Any? = instance
}
