/*
 * Holds an error listener and a failure listener, both ResultCallbacks.
 */
package sync

import pipeline.ResultCallback

class SyncSession(val errorListener: ResultCallback, val failureListener: ResultCallback)
