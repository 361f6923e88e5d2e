package ui.helper.managers

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import model.agent.AgentDetail
import model.agent.ContextData
import model.agent.Domain
import model.agent.DomainData
import model.agent.DomainResp
import repository.HttpRepository
import theme.I18n
import ui.helper.LoadingHelper
import utils.ext.launchEx

/**
 * Agent config manager
 * Handles Agent config updates and retrieval
 */
class AgentConfigManager(private val repository: HttpRepository) {

    /**
     * Fetch the agent domains and report the current agent detail with its matching domain
     * @param token Access token of the signed-in user
     * @param currentDetail Current agent detail
     * @param callback Receives the detail & matched domain (can be empty), or the error message
     */
    fun updateConfigAgentDetail(
        token: String,
        currentDetail: AgentDetail?,
        callback: ConfigCallback
    ) {
        // Each call launches in a new IO scope, with the loading indicator switched through
        // setLoading.
        CoroutineScope(Dispatchers.IO).launchEx(
            setLoading = { scope, show -> setLoading(scope, show) },
            collectBlock = {
                // Get domain
                repository.getAgentDomains(
                    token,
                    onSuccess = { domainResp ->
                        notifyDomainMatch(currentDetail, callback, domainResp)
                    },
                    onError = { _, msg ->
                        callback.onError(msg)
                    }
                )
            }
        )
    }

    private fun notifyDomainMatch(
        currentDetail: AgentDetail?,
        callback: ConfigCallback,
        domainResp: DomainResp?
    ) {
        // A null response fires neither callback, so the caller receives no result.
        if (domainResp == null) return
        val detailDomain = currentDetail?.domain
        // matched stays null when the detail has no domain or no returned domain has the same id.
        val matched = domainResp.domains.firstOrNull { d ->
            detailDomain != null && d.id == detailDomain.id
        }
        // With a null currentDetail, a successful fetch reports nothing.
        currentDetail?.let {
            callback.onConfigUpdated(it, matched)
        }
    }

    /**
     * Config update callback interface
     */
    interface ConfigCallback {
        /**
         * Config update success callback
         * @param updatedDetail Updated detail
         * @param domain Matched domain data
         */
        fun onConfigUpdated(updatedDetail: AgentDetail, domain: Domain?)

        /**
         * Config update failure callback
         * @param errorMessage Error message
         */
        fun onError(errorMessage: String)
    }

    companion object {
        /**
         * Create new agent detail
         * @param domain Selected domain
         * @param config Selected config
         * @return New agent detail
         */
        fun createNewAgentDetail(
            domain: Domain,
            config: String
        ): AgentDetail {
            // The same language name fills both context_data and language, so the two start out
            // equal.
            val lang = I18n.getCurrentLanguageName()

            // Intelligence, thinking and memory start from the chosen domain's defaults.
            return AgentDetail(
                name = I18n.translate("agent_text_new_agent"),
                goal = config,
                context = ContextData(language = lang),
                language = lang,
                intelligence = domain.default_intelligence,
                thinking = domain.default_thinking,
                memory = domain.default_memory,
                domain = DomainData(id = domain.id, name = domain.name)
            )
        }
    }
}

// Shows or hides the loading indicator while the request runs
private fun setLoading(scope: CoroutineScope, show: Boolean) {
    LoadingHelper.dispatch(LoadingHelper.UiAction.SetLoading(show))
}
