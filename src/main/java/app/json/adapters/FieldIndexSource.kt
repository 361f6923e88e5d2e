/*
 * Consumes one name from the reader and looks it up in FIELD_INDEXES, the inverse of FIELD_NAMES.
 */
package app.json.adapters

import com.google.gson.stream.JsonReader

/**
 * Reads the next JSON name and gives its index in the shared table, or -1 for a name the table
 * doesn't know (the readers skip its value).
 */
class FieldIndexSource {
    fun nextFieldIndex(reader: JsonReader): Int = FIELD_INDEXES[reader.nextName()] ?: -1
}
