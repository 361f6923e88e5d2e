/*
 * Clears the home screen's agent selection, using -1 for none, and empties the current message
 * list.
 */
package ui.helper.managers

import ui.helper.HomeHelper
import ui.helper.update

internal fun resetViewState() {
    HomeHelper.viewStateFlow.update { it.copy(
        selectAgentId = -1
    ) }

    // Empties the shared message list in place, which the selection reset above does not do.
    HomeHelper.viewStateFlow.value.messageList.clear() // delete all messages in this agent
}
