/*
 * Looks names up in FIELD_NAMES; getValue throws NoSuchElementException for a missing index, such
 * as 1.
 */
package app.json.adapters

import com.google.gson.stream.JsonWriter

/**
 * Writes the JSON name of a field given by its index in the shared table.
 */
class FieldNameWriter {
    fun writeName(writer: JsonWriter, index: Int) {
        writer.name(FIELD_NAMES.getValue(index))
    }
}
