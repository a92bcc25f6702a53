package com.veldario.vpn.core.data

/**
 * Keeps manual subscription records in memory only; handed-in and returned lists are copied.
 */
class InMemoryManualSubscriptionStore(
    initialRecords: List<ManualSubscriptionRecord> = emptyList(),
) : ManualSubscriptionStore {
    private var records = initialRecords.toList()

    override fun load(): List<ManualSubscriptionRecord> = records.toList()

    override fun save(records: List<ManualSubscriptionRecord>) {
        // Copying means a caller's later edits to a mutable list never reach the stored state.
        this.records = records.toList()
    }

    override fun clear() {
        // This empties the store; it does not restore initialRecords.
        records = emptyList()
    }
}
