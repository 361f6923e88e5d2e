/*
 * Fetches the user's blockchains through HomeHelper's repository with two callbacks: one writes
 * the list into the home view state, and the other only prints the failure code and message.
 */
package ui.helper

import kotlinx.coroutines.CoroutineScope
import model.agent.Blockchain
import model.agent.BlockchainResp
import model.user.User

internal class BlockchainsLoader(
    private val user: User
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        HomeHelper.repository.getBlockchains(
            user.access_token,
            ::onBlockchainsLoaded,
            ::onBlockchainsFailed
        )
    }

    private fun withBlockchains(
        list: List<Blockchain>,
        state: HomeHelper.ViewState
    ): HomeHelper.ViewState {
        // Stores a mutable copy of the list.
        return state.copy(blockchains = list.toMutableList())
    }

    private fun onBlockchainsLoaded(resp: BlockchainResp?) {
        // Returns without updating or logging when either the response or its blockchain list is
        // null.
        val list = resp?.blockchains ?: return
        update(HomeHelper.viewStateFlow) { withBlockchains(list, it) }
        println("HomeHelper: Blockchains loaded: ${list.size}")
    }

    private fun onBlockchainsFailed(
        code: Int,
        message: String
    ) {
        println("HomeHelper: Failed to get blockchains: $code - $message")
    }
}
