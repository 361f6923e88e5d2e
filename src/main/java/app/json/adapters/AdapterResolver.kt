/*
 * Fetches Gson's adapter for a declared type, given either as a TypeToken or as a Class; resolve
 * forwards to the Class overload, so both paths end in one gson.getAdapter call.
 */
package app.json.adapters

import com.google.gson.Gson
import com.google.gson.TypeAdapter
import com.google.gson.reflect.TypeToken

/**
 * The Gson adapter for a field's declared type. The value to be written is passed along, but the
 * types written this way are final classes, so the declared type already is the runtime type.
 */
object AdapterResolver {
    fun <T> adapterFor(gson: Gson, type: TypeToken<T>, value: T?): TypeAdapter<T> = gson.getAdapter(type)

    fun <T> adapterFor(gson: Gson, type: Class<T>, value: T?): TypeAdapter<T> = gson.getAdapter(type)

    fun <T> resolve(gson: Gson, type: Class<T>, value: T?): TypeAdapter<T> = adapterFor(gson, type, value)
}
