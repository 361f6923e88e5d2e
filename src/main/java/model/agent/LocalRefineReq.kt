/*
 * Wraps a single message string; the trailing comma is valid Kotlin syntax.
 */
package model.agent

data class LocalRefineReq(
    val message: String,
)
