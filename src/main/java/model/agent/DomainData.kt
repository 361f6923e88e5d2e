/*
 * Holds an id, name and icon, which default to zero or empty so it can be built without arguments.
 */
package model.agent

data class DomainData(
    val id: Int = 0,
    val name: String = "",
    val icon: String = "",
)
