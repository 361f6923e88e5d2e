/*
 * Pairs minute display text with its integer value and index.
 */
package widgets.wheel

internal data class Minute(
    val text: String,
    val value: Int,
    val index: Int,
)
