/*
 * Holds a placeholder text and a row count, and streams them to and from JSON by hand. On output,
 * FieldNameWriter writes each property's name from a numbered slot in a shared table. On input,
 * FieldIndexSource turns each name back into that slot number.
 */
package model.websocket

import app.json.adapters.FieldIndexSource
import app.json.adapters.FieldNameWriter
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter

data class Textarea(
    var placeholder: String = "",
    var rows: Int = 1
) {
    // Field numbers are indices into the shared JSON name table.
    fun writeJson(gson: Gson, writer: JsonWriter, names: FieldNameWriter) {
        writer.beginObject()
        names.writeName(writer, 16)
        writer.value(placeholder)
        names.writeName(writer, 5)
        writer.value(rows)
        writer.endObject()
    }

    fun readJson(gson: Gson, reader: JsonReader, fields: FieldIndexSource) {
        reader.beginObject()
        while (reader.hasNext()) {
            // Any index other than 5 or 16 falls through to skipValue, so those fields are
            // ignored.
            val field = fields.nextFieldIndex(reader)
            val present = reader.peek() != JsonToken.NULL
            when (field) {
                5 -> if (present) {
                    try {
                        rows = reader.nextInt()
                    } catch (e: NumberFormatException) {
                        // A malformed number surfaces as Gson's syntax error instead of
                        // NumberFormatException.
                        throw JsonSyntaxException(e)
                    }
                } else {
                    // A null rows value is consumed, and rows keeps its current value, 1 by
                    // default.
                    reader.nextNull()
                }
                16 -> if (present) {
                    // A boolean is stored as its text, so true becomes "true"; other tokens go
                    // through nextString.
                    placeholder = if (reader.peek() != JsonToken.BOOLEAN) {
                        reader.nextString()
                    } else {
                        reader.nextBoolean().toString()
                    }
                } else {
                    // A JSON null keeps the current non-null placeholder.
                    reader.nextNull()
                }
                else -> reader.skipValue()
            }
        }
        reader.endObject()
    }
}
