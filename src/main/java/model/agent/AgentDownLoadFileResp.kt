/*
 * Carries a single url string, which defaults to empty when not given.
 */
package model.agent

data class AgentDownLoadFileResp(
    val url: String=""
)
