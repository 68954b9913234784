/*
 * Receives either a failure's Throwable or a success value.
 */
package pipeline

interface ResultCallback {
    fun onFailure(throwable: Throwable)

    fun onSuccess(obj: Any?)
}
