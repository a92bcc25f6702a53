/*
 * Callbacks that CoreController invokes on start, on stop and with each status message.
 */
package lanledor

interface CoreCallbackHandler {
    fun startup(): Long
    fun shutdown(): Long
    fun onEmitStatus(status: Long, message: String?): Long
}
