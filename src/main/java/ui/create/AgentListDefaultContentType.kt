/*
 * Function object that ignores its argument and always returns null.
 */
package ui.create

private object AgentListDefaultContentType : (Any?) -> Any? {
    override fun invoke(value: Any?): Any? {
        return null
    }
}
