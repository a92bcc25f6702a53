package com.veldario.vpn.core.data

import androidx.compose.runtime.internal.StabilityInferred

/**
 * Стек событийного потока UI.
 *
 * [noteCurrent] запоминает `Thread.currentThread()`, а [capture] берёт дамп именно этого
 * живого потока.
 *
 * Страховка [fromAllThreads]: если запомненный поток недоступен, берётся
 * самый глубокий живой `AWT-EventQueue-*`.
 */
@StabilityInferred(parameters = 1)
internal object EventThreadStack {
    /**
     * This is volatile so that capture on another thread sees the thread most recently noted.
     */
    @Volatile
    private var last: Thread? = null

    /** Запоминает текущий поток. */
    fun noteCurrent() {
        last = Thread.currentThread()
    }

    /** Дамп запомненного event-потока; если он жив.
     *  Если поток умер или стек недоступен — страховочный поиск `AWT-EventQueue-*`. */
    fun capture(): Array<StackTraceElement> {
        // The field is read once, so the liveness check and the dump refer to the same thread.
        val noted = last
        if (noted != null && noted.isAlive) {
            // A failed or empty dump falls through to the AWT-EventQueue search instead of
            // returning nothing.
            val stack = runCatching { noted.stackTrace }.getOrNull()
            if (!stack.isNullOrEmpty()) return stack
        }
        // If listing all threads fails, the map is empty and the result is an empty array.
        return fromAllThreads(runCatching { Thread.getAllStackTraces() }.getOrNull().orEmpty())
    }

    /** Отбор потока для UI-дампа: живой AWT-EventQueue с самым глубоким стеком. */
    internal fun fromAllThreads(
        threads: Map<Thread, Array<StackTraceElement>>,
    ): Array<StackTraceElement> =
        threads.entries
            .filter { (thread, stack) -> thread.isAlive && thread.name.startsWith("AWT-EventQueue") && stack.isNotEmpty() }
            .maxByOrNull { it.value.size }
            ?.value
            ?: emptyArray()

    internal fun resetForTest() {
        last = null
    }
}
