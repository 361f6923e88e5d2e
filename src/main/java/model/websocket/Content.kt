/*
 * Reads and writes a chatbot message payload on Gson streams by hand, using numeric field indexes
 * instead of property names. writeJson emits every property in a fixed order, with FieldNameWriter
 * turning each index into a name and AdapterResolver supplying adapters for nested values.
 * readJson gets each incoming field's index from FieldIndexSource and switches on it to set the
 * matching property. Both methods rely on the same index for each property (15 text, 0 buttons, 4
 * title, 9 input, 17 actions, 11 filename, 6 url, 8 isLocal, 3 textarea, 2 upload), so a
 * renumbering has to be applied to both.
 */
package model.websocket

import app.json.adapters.AdapterResolver
import app.json.adapters.FieldIndexSource
import app.json.adapters.FieldNameWriter
import com.google.gson.Gson
import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter

/**
 * Properties are mutable because readJson fills them in place; string properties start as empty
 * strings, so a field absent from the JSON keeps "" while an explicit JSON null sets null.
 */
data class Content(
    var text: String? = "",
    var buttons: List<Button>? = null,
    var title: String? = "",
    var input: Input? = null,
    var actions: List<Action>? = null,

    var filename: String? = "",
    var url: String? = "",
    var isLocal: Boolean = false,
    var textarea: Textarea? = null,

    var upload: Upload? = null
) {
    // Fields are identified by numeric indexes that the name writer maps to JSON names.
    fun writeJson(gson: Gson, writer: JsonWriter, fieldNameWriter: FieldNameWriter) {
        writer.beginObject()
        run {
            fieldNameWriter.writeName(writer, 15)
            // writer.value with a null string writes a JSON null, so a null text is still written
            // as a null value rather than skipped.
            writer.value(text)
        }
        // Identity check against this object; it always passes, so the list is written even when null.
        if ((this as Any) != buttons) {
            fieldNameWriter.writeName(writer, 0)
            var adapterButtons: TypeAdapter<List<Button>> =
                AdapterResolver.adapterFor(gson, ButtonListToken(), buttons)
            adapterButtons.write(writer, buttons)
        }
        run {
            fieldNameWriter.writeName(writer, 4)
            writer.value(title)
        }
        run {
            fieldNameWriter.writeName(writer, 9)
            var adapterInput: TypeAdapter<Input> =
                AdapterResolver.adapterFor(gson, Input::class.java, input)
            adapterInput.write(writer, input)
        }
        // Identity check against this object; it always passes, so the list is written even when null.
        if ((this as Any) != actions) {
            fieldNameWriter.writeName(writer, 17)
            var adapterActions: TypeAdapter<List<Action>> =
                AdapterResolver.adapterFor(gson, ActionListToken(), actions)
            adapterActions.write(writer, actions)
        }
        run {
            fieldNameWriter.writeName(writer, 11)
            writer.value(filename)
        }
        run {
            fieldNameWriter.writeName(writer, 6)
            writer.value(url)
        }
        run {
            fieldNameWriter.writeName(writer, 8)
            // isLocal is a non-null Boolean, so this always writes true or false.
            writer.value(isLocal)
        }
        run {
            fieldNameWriter.writeName(writer, 3)
            var adapterTextarea: TypeAdapter<Textarea> =
                AdapterResolver.adapterFor(gson, Textarea::class.java, textarea)
            adapterTextarea.write(writer, textarea)
        }
        run {
            fieldNameWriter.writeName(writer, 2)
            var adapterUpload: TypeAdapter<Upload> =
                AdapterResolver.adapterFor(gson, Upload::class.java, upload)
            adapterUpload.write(writer, upload)
        }
        writer.endObject()
    }

    /**
     * Updates this instance in place rather than building a new one: only fields present in the
     * JSON change, and any other field keeps its current value.
     */
    fun readJson(gson: Gson, reader: JsonReader, fieldIndexSource: FieldIndexSource) {
        reader.beginObject()
        while (reader.hasNext()) {
            // nextFieldIndex is called once per property; any index not listed in the when below
            // reaches the else branch, so unknown fields are skipped instead of failing the read.
            var field = fieldIndexSource.nextFieldIndex(reader)
            // The peek comes after the name is consumed, so it checks the value token. Each branch
            // must consume exactly one value, including the nextNull calls, or the next pass would
            // read a value where a name is expected.
            var isNotNull = JsonToken.NULL != reader.peek()
            when (field) {
                9 -> {
                    // Nested objects go through Gson's registered adapter, and a JSON null clears
                    // the property.
                    if (isNotNull) {
                        var adapterInput = gson.getAdapter(Input::class.java)
                        input = adapterInput.read(reader)
                    } else {
                        input = null
                        reader.nextNull()
                    }
                }
                3 -> {
                    if (isNotNull) {
                        var adapterTextarea = gson.getAdapter(Textarea::class.java)
                        textarea = adapterTextarea.read(reader)
                    } else {
                        textarea = null
                        reader.nextNull()
                    }
                }
                2 -> {
                    if (isNotNull) {
                        var adapterUpload = gson.getAdapter(Upload::class.java)
                        upload = adapterUpload.read(reader)
                    } else {
                        upload = null
                        reader.nextNull()
                    }
                }
                6 -> {
                    if (isNotNull) {
                        // Booleans are accepted and stored as their string form.
                        if (JsonToken.BOOLEAN != reader.peek()) {
                            // JsonReader.nextString also accepts numbers, so a numeric url such as
                            // 42 is stored as the string "42".
                            url = reader.nextString()
                        } else {
                            url = reader.nextBoolean().toString()
                        }
                    } else {
                        url = null
                        reader.nextNull()
                    }
                }
                11 -> {
                    if (isNotNull) {
                        if (JsonToken.BOOLEAN != reader.peek()) {
                            filename = reader.nextString()
                        } else {
                            filename = reader.nextBoolean().toString()
                        }
                    } else {
                        filename = null
                        reader.nextNull()
                    }
                }
                8 -> {
                    if (isNotNull) {
                        // The boxed Boolean adapter reads the value, which is then unboxed into
                        // the non-null property.
                        isLocal = gson.getAdapter(Boolean::class.javaObjectType).read(reader)
                    } else {
                        // A JSON null is consumed but cannot be stored in the non-null isLocal, so
                        // the previous value stays (false on a new instance).
                        reader.nextNull()
                    }
                }
                0 -> {
                    if (isNotNull) {
                        // ButtonListToken carries the generic List<Button> type, so the elements
                        // come back as Button objects.
                        var adapterButtons = gson.getAdapter(ButtonListToken())
                        buttons = adapterButtons.read(reader)
                    } else {
                        buttons = null
                        reader.nextNull()
                    }
                }
                4 -> {
                    if (isNotNull) {
                        if (JsonToken.BOOLEAN != reader.peek()) {
                            title = reader.nextString()
                        } else {
                            title = reader.nextBoolean().toString()
                        }
                    } else {
                        title = null
                        reader.nextNull()
                    }
                }
                15 -> {
                    if (isNotNull) {
                        if (JsonToken.BOOLEAN != reader.peek()) {
                            text = reader.nextString()
                        } else {
                            text = reader.nextBoolean().toString()
                        }
                    } else {
                        text = null
                        reader.nextNull()
                    }
                }
                17 -> {
                    if (isNotNull) {
                        var adapterActions = gson.getAdapter(ActionListToken())
                        actions = adapterActions.read(reader)
                    } else {
                        actions = null
                        reader.nextNull()
                    }
                }
                else -> {
                    // skipValue consumes the whole value, including any nested object or array, so
                    // the reader stays in step with the next name.
                    reader.skipValue()
                }
            }
        }
        // endObject requires every property to have been consumed by the loop above.
        reader.endObject()
    }
}
