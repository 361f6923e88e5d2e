/*
 * Sends the view model a ToggleCategory action for each given category.
 */
package ui.create

internal class AgentListCategoryToggle(val viewModel: CreateTaskViewModel) : (String) -> Unit {
    override fun invoke(category: String) {
        viewModel.sendEvent(CreateTaskViewModel.UiAction.ToggleCategory(category))
    }
}
