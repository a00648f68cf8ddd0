// Stand-in for uni-app's UTS runtime (io.dcloud.uts), which no registry serves: its promise and error types,
// only the members that this project, its example and its tests call. The promise runs its executor at once
// and settles once.
package io.dcloud.uts

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred

open class UTSError(message: String) : Exception(message)

open class UTSPromise<T>(executor: (resolve: (T) -> Unit, reject: (Any?) -> Unit) -> Unit) {
    private var state = PENDING
    private var result: Any? = null
    private val waiting = mutableListOf<() -> Unit>()

    init {
        // An executor that throws makes this constructor throw, where a JavaScript promise would
        // be rejected with the error.
        executor({ settle(FULFILLED, it) }, { settle(REJECTED, it) })
    }

    @Synchronized
    private fun settle(to: Int, value: Any?) {
        if (state != PENDING) return
        state = to
        result = value
        waiting.forEach { it() }
        waiting.clear()
    }

    /** Calls onFulfilled with the value, or onRejected, when given, with the reason. */
    @Synchronized
    fun then(onFulfilled: (T) -> Unit, onRejected: ((Any?) -> Unit)? = null) {
        @Suppress("UNCHECKED_CAST")
        val run: () -> Unit = { if (state == FULFILLED) onFulfilled(result as T) else onRejected?.invoke(result) }
        if (state == PENDING) waiting.add(run) else run()
    }

    private companion object {
        const val PENDING = 0
        const val FULFILLED = 1
        const val REJECTED = 2
    }
}

/** The promise as a Deferred: it completes with the value, or exceptionally with the rejection. */
fun <T> UTSPromise<T>.toDeferred(): Deferred<T> {
    val deferred = CompletableDeferred<T>()
    then({ deferred.complete(it) }, { deferred.completeExceptionally(it as? Throwable ?: UTSError("$it")) })
    return deferred
}
