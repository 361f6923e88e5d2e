/*
 * Passes the agent and current user's access token, and does nothing when no user is present.
 */
package ui.helper

import model.agent.Agent

internal inline fun notifyAgentUser(agent: Agent, callback: (Agent, String) -> Unit) {
    HomeHelper.getCurrentUser()?.let { user ->
        callback(agent, user.access_token)
    }
}
