/*
 * A backend name, a priority and optional extras, equal when all three match.
 */
package routing

data class DeliveryContext(val backendName: String, val priority: Int, val extras: String?)
