package ui.create

// Gives the value the wrapped function returns for the item at the given index.
private class AgentListContentTypeFactory(
    private val keyFactory: ((Any?) -> Any?)?,
    private val items: List<Any?>?
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        val captureKeyFactory = keyFactory
        val capturedItems = items
        // Both captured values must be non-null and index must be within items, or this throws.
        return captureKeyFactory!!.invoke(capturedItems!![index])
    }
}
