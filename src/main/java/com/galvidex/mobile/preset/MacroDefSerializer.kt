/*
 * Converts MacroDef to and from a surrogate whose fields also include the legacy list. Decoding
 * reads the surrogate and then picks which list fills pressSteps. Encoding builds the surrogate
 * from MacroDef with the legacy list left empty.
 */
package com.galvidex.mobile.preset

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * Accepts both the new two-phase macro schema (pressSteps/releaseSteps) and the
 * legacy flat list (steps → pressSteps). Writes use the new schema.
 */
object MacroDefSerializer : KSerializer<MacroDef> {
    private val surrogate = MacroDefSurrogate.serializer()
    /**
     * Reusing the surrogate's descriptor makes the encoded shape exactly the surrogate's fields.
     */
    override val descriptor: SerialDescriptor = surrogate.descriptor

    override fun deserialize(decoder: Decoder): MacroDef {
        val s = decoder.decodeSerializableValue(surrogate)
        // If the input has pressSteps [a] and steps [b], the result is [a] and steps is dropped.
        // If pressSteps is empty and steps is [b], the result is [b].
        val pressSteps = if (s.pressSteps.isNotEmpty()) s.pressSteps else s.steps
        return MacroDef(
            id = s.id,
            name = s.name,
            pressSteps = pressSteps,
            releaseSteps = s.releaseSteps,
        )
    }

    override fun serialize(encoder: Encoder, value: MacroDef) {
        encoder.encodeSerializableValue(
            surrogate,
            MacroDefSurrogate(
                id = value.id,
                name = value.name,
                pressSteps = value.pressSteps,
                releaseSteps = value.releaseSteps,
                steps = emptyList(),
            ),
        )
    }
}
