package ui.create

// Gives the value the wrapped function returns for the item at the given index.
private class AgentListKeyFactory(
    private val keyFactory: ((Any?) -> Any?)?,
    private val items: List<Any?>?
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Throws if the function or the list is null, or if index is out of range.
        return keyFactory!!.invoke(items!![index])
    }
}
