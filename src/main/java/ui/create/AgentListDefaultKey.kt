/*
 * Maps any value to null, ignoring the argument passed in.
 */
package ui.create

private object AgentListDefaultKey : (Any?) -> Any? {
    override fun invoke(value: Any?): Any? {
        return null
    }
}
