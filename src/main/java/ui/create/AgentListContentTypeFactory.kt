package ui.create

// Gives the value the wrapped function returns for the item at the given index.
private class AgentListContentTypeFactory(
    private val contentTypeFactory: ((Any?) -> Any?)?,
    private val items: List<Any?>?
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Both values must be non-null and index must be within items, or this throws.
        return contentTypeFactory!!.invoke(items!![index])
    }
}
