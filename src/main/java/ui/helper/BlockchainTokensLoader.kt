/*
 * Loads blockchain tokens for the user through HomeHelper's repository and, on success, stores
 * them in the home view state; failures are only printed.
 */
package ui.helper

import kotlinx.coroutines.CoroutineScope
import model.agent.BlockchainToken
import model.agent.BlockchainTokenResp
import model.user.User

internal class BlockchainTokensLoader(
    private val user: User
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        HomeHelper.repository.getBlockchainsTokens(
            user.access_token,
            ::onTokensLoaded,
            ::onTokensFailed
        )
    }

    private fun withTokens(
        list: List<BlockchainToken>,
        state: HomeHelper.ViewState
    ): HomeHelper.ViewState {
        // toMutableList copies the list, so the state does not hold the response's own list.
        return state.copy(blockchainTokens = list.toMutableList())
    }

    private fun onTokensLoaded(resp: BlockchainTokenResp?) {
        // A null response or null token list ends here silently, leaving the state and the log
        // untouched.
        val list = resp?.tokens ?: return
        update(HomeHelper.viewStateFlow) { withTokens(list, it) }
        println("HomeHelper: Blockchain tokens loaded: ${list.size}")
    }

    private fun onTokensFailed(
        code: Int,
        message: String
    ) {
        println("HomeHelper: Failed to get blockchain tokens: $code - $message")
    }
}
