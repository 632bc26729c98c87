/*
 * Gson adapter that reads JSON booleans, numbers, strings and null into a nullable Boolean, and
 * writes values back as plain JSON booleans or null. read picks a branch from the next token's
 * type, and string tokens go through toBoolean.
 */
package com.jalbetra.finechat.base.network.gson

import android.text.TextUtils
import com.google.gson.JsonParseException
import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter
import java.io.IOException

/**
 * 描述： bool值兼容 (json returen 1 or 0 or "1" or "0" or null -> bool)
 */
class BooleanTypeAdapter : TypeAdapter<Boolean>() {

    companion object {
        /**
         * Empty text gives false. "0" and "false" in any case give false, and any other text, such
         * as "true", "1", "yes" or "2", gives true.
         */
        fun toBoolean(name: String): Boolean {
            return if (TextUtils.isEmpty(name)) {
                false
            } else name.equals("true", ignoreCase = true) || (name != "0" && !name.equals("false", ignoreCase = true))
        }
    }

    @Throws(IOException::class)
    override fun write(out: JsonWriter, value: Boolean?) {
        if (value == null) {
            out.nullValue()
        } else {
            out.value(value)
        }
    }

    @Throws(IOException::class)
    override fun read(mJsonReader: JsonReader): Boolean? {
        val peek = mJsonReader.peek()
        when (peek) {
            JsonToken.BOOLEAN -> return mJsonReader.nextBoolean()
            JsonToken.NULL -> {
                mJsonReader.nextNull()
                return null
            }
            JsonToken.NUMBER ->
                //Json get boolRison => 1 or 0 -> parse to true or false
                return mJsonReader.nextInt() != 0
            JsonToken.STRING ->
                //Json get boolRison => "1" or  "0" -> parse to true or false
                return toBoolean(mJsonReader.nextString())
            else -> {}
        }
        throw JsonParseException("Expected BOOLEAN or NUMBER but was " + peek)
    }
}
