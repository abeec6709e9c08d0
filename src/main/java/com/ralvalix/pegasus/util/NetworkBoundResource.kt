/*
 * Runs a suspending fetch in a coroutine launched on Main in the given scope, moving only the
 * fetch to the IO dispatcher. On success persistFunc runs before onFetchSuccess. On any failure
 * other than cancellation only onFetchFailed runs. The Deferred variants await the started call
 * inside the same fetch block, and the receiver variants pass their scope straight through.
 */
package com.ralvalix.pegasus.util

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.coroutines.cancellation.CancellationException

/**
 * Runs [fetch] off the main thread, then hands its result to [persistFunc] and [onFetchSuccess],
 * or its failure to [onFetchFailed]; every callback runs on the main thread.
 */
fun <T> networkBoundResource2(scope: CoroutineScope,
                              fetch: suspend () -> T,
                              onFetchSuccess: ((T) -> Unit)? = null,
                              persistFunc: ((T) -> Unit)? = null,
                              onFetchFailed: ((Throwable) -> Unit)? = null): Job = scope.launch(Dispatchers.Main) {
    val result = try {
        withContext(Dispatchers.IO) { fetch() }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        // After a failure neither persistFunc nor onFetchSuccess runs.
        onFetchFailed?.invoke(e)
        return@launch
    }
    // Persisting runs first, so whatever it stores is in place when onFetchSuccess runs.
    persistFunc?.invoke(result)
    onFetchSuccess?.invoke(result)
}

/**
 * The receiver becomes the first JVM parameter, so without a distinct JVM name this would clash
 * with the scope-parameter form.
 */
@JvmName("networkBoundResource2In")
fun <T> CoroutineScope.networkBoundResource2(fetch: suspend () -> T,
                                             onFetchSuccess: ((T) -> Unit)? = null,
                                             persistFunc: ((T) -> Unit)? = null,
                                             onFetchFailed: ((Throwable) -> Unit)? = null): Job =
        networkBoundResource2(this, fetch, onFetchSuccess, persistFunc, onFetchFailed)

/** As [networkBoundResource2], for a fetch that starts a [Deferred]. */
fun <T> networkBoundResource(scope: CoroutineScope,
                             fetch: suspend () -> Deferred<T>,
                             onFetchSuccess: ((T) -> Unit)? = null,
                             persistFunc: ((T) -> Unit)? = null,
                             onFetchFailed: ((Throwable) -> Unit)? = null): Job =
        networkBoundResource2(scope, { fetch().await() }, onFetchSuccess, persistFunc, onFetchFailed)

@JvmName("networkBoundResourceIn")
fun <T> CoroutineScope.networkBoundResource(fetch: suspend () -> Deferred<T>,
                                            onFetchSuccess: ((T) -> Unit)? = null,
                                            persistFunc: ((T) -> Unit)? = null,
                                            onFetchFailed: ((Throwable) -> Unit)? = null): Job =
        networkBoundResource(this, fetch, onFetchSuccess, persistFunc, onFetchFailed)
