/*
 * Reads an id field that JSON may send as a string or a number, and always writes it back as a
 * string.
 */
package com.veldario.vpn.core.store

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive

object FlexibleIdSerializer : KSerializer<String> {
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("FlexibleId", PrimitiveKind.STRING)

    // Accepts string or numeric JSON ids; null and non-primitive values become "".
    override fun deserialize(decoder: Decoder): String {
        // Formats other than JSON fall back to a plain string read.
        val element = (decoder as? JsonDecoder)?.decodeJsonElement()
            ?: return decoder.decodeString()
        // content gives a number's literal text, so 42 decodes to "42" and true to "true".
        return (element as? JsonPrimitive)
            .takeIf { it != null && it !is JsonNull }
            ?.content
            .orEmpty()
    }

    override fun serialize(encoder: Encoder, value: String) {
        // A numeric id read in is written out quoted, so 42 comes back as "42".
        encoder.encodeString(value)
    }
}
