package com.veldario.vpn.core.supportinbox

// блоб в памяти, без сохранения
class MemoryBlob(private var value: String? = null) : SecretBlob {
    /**
     * Null until the first write; nothing outlives this instance.
     */
    override fun read(): String? = value
    override fun write(value: String) {
        this.value = value
    }
}
