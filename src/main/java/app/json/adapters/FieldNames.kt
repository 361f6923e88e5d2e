/*
 * Defines the index-to-name table and its inverse, used for writing and for reading; indexes are
 * sparse, so 1 and 10 have no name.
 */
package app.json.adapters

/**
 * The one table of field indexes shared by the hand-written adapters of model.websocket
 * (Content, Textarea, Upload): index -> JSON name. The names are the Kotlin property names,
 * the same ones Gson writes for these classes by reflection.
 */
internal val FIELD_NAMES: Map<Int, String> = mapOf(
    0 to "buttons",
    2 to "upload",
    3 to "textarea",
    4 to "title",
    5 to "rows",
    6 to "url",
    7 to "max_size",
    8 to "isLocal",
    9 to "input",
    11 to "filename",
    15 to "text",
    16 to "placeholder",
    17 to "actions",
)

/**
 * associate keeps the last pair for each key, so names must stay unique for every round trip to
 * hold.
 */
internal val FIELD_INDEXES: Map<String, Int> = FIELD_NAMES.entries.associate { (index, name) -> name to index }
