package model.agent

/**
 * Represents a category item on the app
 */
data class Category(
    val id: Int,
    var isExpanded: Boolean,
    val name: String,
    val icon: String?
)
