/*
 * Holds a mutable language string that starts empty until it is assigned.
 */
package model.agent

data class ContextData(
    var language: String = "",
)
