/*
 * Wraps a list of CategoryData entries in a single categories property.
 */
package model.agent

data class CategoriesResp(
    val categories: List<CategoryData>
)
