/*
 * Groups an agent id, runtime, director, files, env, token and artifacts; only agentId is
 * reassignable.
 */
package model.agent

data class LocalBuildResp(
    var agentId: Int,
    val runtime: String,
    val director: String,
    val files: Map<String, String>,
    val env: Map<String, String>,
    val access_token: String,
    val artifacts: List<String>
)
