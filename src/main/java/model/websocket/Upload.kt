/*
 * Wraps one max_size limit and serializes it by hand as a one-property JSON object. The property
 * name comes from a numbered slot in the shared table, and the value goes through Gson Long
 * adapters.
 */
package model.websocket

import app.json.adapters.AdapterResolver
import app.json.adapters.FieldIndexSource
import app.json.adapters.FieldNameWriter
import com.google.gson.Gson
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter

data class Upload(var max_size: Long = 0L) {
    // Field numbers are indices into the shared JSON name table.
    fun writeJson(gson: Gson, writer: JsonWriter, names: FieldNameWriter) {
        writer.beginObject()
        names.writeName(writer, 7)
        AdapterResolver.resolve(gson, Long::class.java, max_size).write(writer, max_size)
        writer.endObject()
    }

    fun readJson(gson: Gson, reader: JsonReader, fields: FieldIndexSource) {
        reader.beginObject()
        while (reader.hasNext()) {
            // Indices other than 7 fall through to skipValue, so unrecognized properties are
            // ignored.
            val field = fields.nextFieldIndex(reader)
            val present = reader.peek() != JsonToken.NULL
            when (field) {
                7 -> if (present) {
                    max_size = gson.getAdapter(Long::class.javaObjectType).read(reader)
                } else {
                    // A null max_size is consumed, and the field keeps its current value, 0 by
                    // default.
                    reader.nextNull()
                }
                else -> reader.skipValue()
            }
        }
        reader.endObject()
    }
}
