/*
 * Lets Gson read loosely typed JSON into Int. Numbers and numeric strings go through Double and
 * are truncated, booleans become 1 or 0, and JSON null stays null. Writing emits the plain number
 * or null.
 */
package com.jalbetra.finechat.base.network.gson

import com.google.gson.JsonParseException
import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter

/**
 * 描述： int值兼容 (json 1, 1.0, "1", "", true/false or null -> int)
 */
class IntegerTypeAdapter : TypeAdapter<Int>() {

    override fun write(out: JsonWriter, value: Int?) {
        if (value == null) out.nullValue() else out.value(value)
    }

    override fun read(reader: JsonReader): Int? {
        return when (val peek = reader.peek()) {
            // Reading as a double also accepts 1.0; toInt truncates toward zero, so 2.9 gives 2.
            JsonToken.NUMBER -> reader.nextDouble().toInt()
            JsonToken.STRING -> reader.nextString().trim().let { if (it.isEmpty()) 0 else it.toDouble().toInt() }
            JsonToken.BOOLEAN -> if (reader.nextBoolean()) 1 else 0
            JsonToken.NULL -> {
                // nextNull consumes the token so the reader moves past it.
                reader.nextNull()
                null
            }
            else -> throw JsonParseException("Expected NUMBER but was $peek")
        }
    }
}
