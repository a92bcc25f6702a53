package com.veldario.vpn.platform

import androidx.datastore.core.DataStore
import java.io.IOException
import java.nio.file.AccessDeniedException
import java.nio.file.FileSystemException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow

/**
 * Retries [updateData] a few times when it throws a *transient* file-commit error (see
 * [isTransientWriteFailure]), waiting [backoffMs] between attempts. Other failures, and
 * transient ones once the retries run out, propagate.
 */
class RetryingDataStore<T : Any>(
    private val delegate: DataStore<T>,
    private val backoffMs: List<Long> = WRITE_BACKOFF_MS,
) : DataStore<T> {

    /**
     * Reads pass straight through and are never retried.
     */
    override val data: Flow<T> get() = delegate.data

    override suspend fun updateData(transform: suspend (T) -> T): T {
        // Counts retries already used; with the default list there are up to six retries, seven
        // calls in all.
        var attempt = 0
        while (true) {
            try {
                return delegate.updateData(transform)
            } catch (e: IOException) {
                // Retry only *known-transient* file-commit errors. Other file problems are
                // rethrown immediately.
                if (attempt >= backoffMs.size || !isTransientWriteFailure(e)) throw e
                Log.w(TAG, "settings write blocked (${e::class.java.simpleName}); retry ${attempt + 1}/${backoffMs.size}")
                // Suspends without blocking the thread; cancellation during the wait stops further
                // retries.
                delay(backoffMs[attempt])
                attempt++
            }
        }
    }

    companion object {
        private const val TAG = "VeldarioDataStore"

        /**
         * Waits total 3,050 ms across all retries.
         */
        val WRITE_BACKOFF_MS = listOf(50L, 100L, 200L, 400L, 800L, 1_500L)

        /**
         * True for commit failures worth retrying: a failed rename, a file in use by another
         * process, or an access-denied / file-system error. Matched on the message, and on the
         * NIO exception types.
         */
        fun isTransientWriteFailure(e: IOException): Boolean {
            // A null message matches no text, leaving only the type checks.
            val msg = e.message.orEmpty()
            // AccessDeniedException extends FileSystemException, so any FileSystemException counts
            // as transient.
            return msg.contains("Unable to rename", ignoreCase = true) ||
                msg.contains("being used by another process", ignoreCase = true) ||
                msg.contains("Access is denied", ignoreCase = true) ||
                e is AccessDeniedException ||
                e is FileSystemException
        }
    }
}
