/*
 * Wraps each backend REST endpoint the app uses in a suspend method that builds the URL from
 * AppConfig.host, sends it through HttpUtils and reports the outcome through a pair of callbacks
 * instead of a return value. Almost every method funnels into executeGet or executePost, which
 * hand the resulting flow of ApiResponse to the private collect extension. That extension is the
 * one place where a response code of 0 becomes onSuccess, and any other code or a thrown failure
 * becomes onError. The autopilot methods differ: they report through TaskDetailCallback and poll a
 * task on new IO coroutines until its status settles. The class keeps no state of its own.
 */
package repository

import config.AppConfig
import java.net.URLEncoder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.launch
import model.ApiResponse
import model.agent.AgentDetailResp
import model.agent.AgentDownLoadFileResp
import model.agent.AgentDuplicateResp
import model.agent.AgentLocalExecuteReq
import model.agent.AgentLocalExecuteResp
import model.agent.AgentResp
import model.agent.AgentReq
import model.agent.AgentRuntime
import model.agent.AgentRuntimeData
import model.agent.AutopilotReq
import model.agent.AutopilotResp
import model.agent.AutopilotTaskResp
import model.agent.BlockchainResp
import model.agent.BlockchainTokenResp
import model.agent.CategoriesResp
import model.agent.ConfigA2AReq
import model.agent.ContextData
import model.agent.DomainResp
import model.agent.ExecutionAcquiredReq
import model.agent.ExecutionFinishedReq
import model.agent.ExecutionInfoReq
import model.agent.ExecutionStartedReq
import model.agent.LocalBuildResp
import model.agent.LocalRefineReq
import model.agent.PublicAgentResp
import model.agent.PublicAgentsResp
import model.agent.RegistryChainIdReq
import model.agent.SaveAgentResp
import model.agent.UploadImageRep
import model.agent.UploadImageResp
import model.oauth.OAuth2TokenReq
import model.oauth.OAuth2TokenResp
import model.system.BootstrapResp
import model.system.RuntimeVersionResp
import model.system.VersionResp
import model.user.EmailVerificationCodeReq
import model.user.InviteCodeResp
import model.user.SignInEmailReq
import model.user.SignInEmailResp
import model.user.UserResp
import net.HttpUtils
import theme.I18n

class HttpRepository {

    /**
     * Passes no token and so takes executeGet's default, unlike the account and agent calls below.
     */
    suspend fun getBootstrap(onSuccess: (BootstrapResp) -> Unit, onError: (Int, String) -> Unit) {
        val url = AppConfig.host.apiUrl + "/v1/app/bootstrap"
        return executeGet(url, onSuccess = onSuccess, onError = onError)
    }

    /**
     * The caller's version string is appended unencoded as the last path segment, so version
     * "1.2.0" makes the URL end in "/1.2.0".
     */
    suspend fun getVersionInfo(
        version: String,
        onSuccess: (VersionResp) -> Unit,
        onError: (Int, String) -> Unit
    ) {
        val url = AppConfig.host.apiUrl + "/v1/app/version/4/" + version
        return executeGet(url, onSuccess = onSuccess, onError = onError)
    }

    suspend fun getRuntimeVersion(
        version: String,
        onSuccess: (RuntimeVersionResp) -> Unit,
        onError: (Int, String) -> Unit
    ) {
        // Same path shape as getVersionInfo, but under runtime_version.
        val url = AppConfig.host.apiUrl + "/v1/app/runtime_version/4/" + version
        return executeGet(url, onSuccess = onSuccess, onError = onError)
    }

    suspend fun getUserInfo(
        token: String,
        onSuccess: (UserResp) -> Unit,
        onError: (Int, String) -> Unit
    ) {
        val url = AppConfig.host.apiUrl + "/v1/user"
        return executeGet(url, token, onSuccess = onSuccess, onError = onError)
    }

    /**
     * Always asks for a code with the purpose "sign_in" and sends no token; onSuccess gets the
     * envelope's untyped data, which may be null.
     */
    suspend fun getEmailCode(
        email: String,
        onSuccess: (Any?) -> Unit,
        onError: (Int, String) -> Unit
    ) {
        val url = AppConfig.host.apiUrl + "/v1/session/email_verification_code"
        return executePost(
            url,
            EmailVerificationCodeReq(email, "sign_in"),
            onSuccess = onSuccess,
            onError = onError
        )
    }

    /**
     * Posts the email and code together in one SignInEmailReq and, like getEmailCode, sends no
     * token.
     */
    suspend fun signIn(
        email: String,
        code: String,
        onSuccess: (SignInEmailResp) -> Unit,
        onError: (Int, String) -> Unit
    ) {
        val url = AppConfig.host.apiUrl + "/v1/session/sign_in/email"
        return executePost(url, SignInEmailReq(email, code), onSuccess = onSuccess, onError = onError)
    }

    suspend fun getOAuth2Token(
        req: OAuth2TokenReq,
        onSuccess: (OAuth2TokenResp) -> Unit,
        onError: (Int, String) -> Unit
    ) {
        val url = AppConfig.host.apiUrl + "/v1/session/oauth2/token"
        return executePost(url, req, onSuccess = onSuccess, onError = onError)
    }

    /**
     * Sign-out is a POST with a null body, carrying only the token.
     */
    suspend fun logout(token: String, onSuccess: (Any?) -> Unit, onError: (Int, String) -> Unit) {
        val url = AppConfig.host.apiUrl + "/v1/session/sign_out"
        return executePost(url, null, token, onSuccess = onSuccess, onError = onError)
    }

    suspend fun getInviteCodes(
        token: String,
        onSuccess: (InviteCodeResp) -> Unit,
        onError: (Int, String) -> Unit
    ) {
        val url = AppConfig.host.apiUrl + "/v1/user/invite_codes"
        return executeGet(url, token, onSuccess = onSuccess, onError = onError)
    }

    suspend fun getAgents(
        token: String,
        onSuccess: (AgentResp) -> Unit,
        onError: (Int, String) -> Unit
    ) {
        val url = AppConfig.host.apiUrl + "/v1/agents"
        return executeGet(url, token, onSuccess = onSuccess, onError = onError)
    }

    suspend fun getAgentDetail(
        token: String, agentId: Int,
        onSuccess: (AgentDetailResp) -> Unit,
        onError: (Int, String) -> Unit
    ) {
        val url = AppConfig.host.apiUrl + "/v1/agent/" + agentId
        return executeGet(url, token, onSuccess = onSuccess, onError = onError)
    }

    suspend fun getAgentRuntime(
        token: String, agentId: Int,
        onSuccess: (AgentRuntimeData) -> Unit,
        onError: (Int, String) -> Unit
    ) {
        val url = AppConfig.host.apiUrl + "/v1/agent/" + agentId + "/runtime"
        return executeGet(url, token, onSuccess = onSuccess, onError = onError)
    }

    /**
     * Starts a local execution with an empty body; the data comes back typed as
     * AgentLocalExecuteResp.
     */
    suspend fun getAgentLocalExecute(
        token: String,
        agentId: Int,
        onSuccess: (AgentLocalExecuteResp) -> Unit,
        onError: (Int, String) -> Unit
    ) {
        val url = AppConfig.host.apiUrl + "/v1/agent/" + agentId + "/local_execute"
        return executePost(url, null, token, onSuccess = onSuccess, onError = onError)
    }

    suspend fun finishAgentLocalExecute(
        token: String,
        agentId: Int,
        requestUUID: String,
        req: AgentLocalExecuteReq,
        onSuccess: (Any?) -> Unit,
        onError: (Int, String) -> Unit
    ) {
        // For agent 12 and requestUUID "ab-1" the URL ends in
        // "/v1/agent/12/local_execute/ab-1/finish"; the UUID is inserted without encoding.
        val url =
            AppConfig.host.apiUrl + "/v1/agent/" + agentId + "/local_execute/" + requestUUID + "/finish"
        return executePost(url, req, token, onSuccess = onSuccess, onError = onError)
    }

    /**
     * Posting ExecutionInfoReq to the bare execution path returns a typed AgentRuntime, whereas
     * the three step calls below take untyped response data.
     */
    suspend fun getExecutionA2AInfo(
        token: String,
        agentId: Int,
        executeId: String,
        req: ExecutionInfoReq,
        onSuccess: (AgentRuntime) -> Unit,
        onError: (Int, String) -> Unit
    ) {
        val url = AppConfig.host.apiUrl + "/v1/agent/" + agentId + "/execution/" + executeId
        return executePost(url, req, token, onSuccess = onSuccess, onError = onError)
    }

    /**
     * acquireExecution, startExecution and finishExecution share one shape: the same execution
     * path with a suffix naming the step, each posting its own request type.
     */
    suspend fun acquireExecution(
        token: String, agentId: Int, executeId: String,
        req: ExecutionAcquiredReq,
        onSuccess: (Any?) -> Unit,
        onError: (Int, String) -> Unit
    ) {
        val url =
            AppConfig.host.apiUrl + "/v1/agent/" + agentId + "/execution/" + executeId + "/acquired"
        return executePost(url, req, token, onSuccess = onSuccess, onError = onError)
    }

    suspend fun startExecution(
        token: String, agentId: Int, executeId: String,
        req: ExecutionStartedReq,
        onSuccess: (Any?) -> Unit,
        onError: (Int, String) -> Unit
    ) {
        val url =
            AppConfig.host.apiUrl + "/v1/agent/" + agentId + "/execution/" + executeId + "/started"
        return executePost(url, req, token, onSuccess = onSuccess, onError = onError)
    }

    suspend fun finishExecution(
        token: String, agentId: Int, executeId: String,
        req: ExecutionFinishedReq,
        onSuccess: (Any?) -> Unit,
        onError: (Int, String) -> Unit
    ) {
        val url =
            AppConfig.host.apiUrl + "/v1/agent/" + agentId + "/execution/" + executeId + "/finished"
        return executePost(url, req, token, onSuccess = onSuccess, onError = onError)
    }

    /**
     * Both duplicate and delete are POSTs with a null body; deletion uses a "/delete" path, not an
     * HTTP DELETE.
     */
    suspend fun duplicate(
        token: String,
        agentId: Int,
        onSuccess: (AgentDuplicateResp) -> Unit,
        onError: (Int, String) -> Unit
    ) {
        val url = AppConfig.host.apiUrl + "/v1/agent/" + agentId + "/duplicate"
        return executePost(url, null, token, onSuccess = onSuccess, onError = onError)
    }

    suspend fun delete(
        token: String,
        agentId: Int,
        onSuccess: (Any?) -> Unit,
        onError: (Int, String) -> Unit
    ) {
        val url = AppConfig.host.apiUrl + "/v1/agent/" + agentId + "/delete"
        return executePost(url, null, token, onSuccess = onSuccess, onError = onError)
    }

    suspend fun downloadAgentFile(
        token: String,
        agentId: Int,
        filename: String,
        onSuccess: (AgentDownLoadFileResp) -> Unit,
        onError: (Int, String) -> Unit
    ) {
        // Built from baseUrl with an explicit "/api" prefix rather than apiUrl, and filename is
        // URL-encoded into the query string.
        val url =
            AppConfig.host.baseUrl + "/api/v1/agent/" + agentId + "/download?filename=" + URLEncoder.encode(filename, Charsets.UTF_8)
        // URLEncoder form-encodes its input, so a filename "my file.zip" is sent as "my+file.zip".
        return executeGet(url, token, onSuccess = onSuccess, onError = onError)
    }

    suspend fun getAgentDomains(
        token: String,
        onSuccess: (DomainResp) -> Unit,
        onError: (Int, String) -> Unit
    ) {
        val url = AppConfig.host.apiUrl + "/v1/director/domains"
        return executeGet(url, token, onSuccess = onSuccess, onError = onError)
    }

    suspend fun getBlockchains(
        token: String,
        onSuccess: (BlockchainResp) -> Unit,
        onError: (Int, String) -> Unit
    ) {
        val url = AppConfig.host.apiUrl + "/v1/blockchains"
        return executeGet(url, token, onSuccess = onSuccess, onError = onError)
    }

    suspend fun getBlockchainsTokens(
        token: String,
        onSuccess: (BlockchainTokenResp) -> Unit,
        onError: (Int, String) -> Unit
    ) {
        // The tags filter is fixed in the URL string rather than passed through the params map, so
        // every call asks for the same filtered list.
        val url = AppConfig.host.apiUrl + "/v1/blockchain_tokens?tags=[\"x402\"]"
        return executeGet(url, token, onSuccess = onSuccess, onError = onError)
    }

    suspend fun getPublicAgentsByDomain(
        token: String,
        domainID: Int,
        onSuccess: (CategoriesResp) -> Unit,
        onError: (Int, String) -> Unit
    ) {
        val url = AppConfig.host.apiUrl + "/v1/director/domain/" + domainID + "/public_agents"
        return executeGet(url, token, onSuccess = onSuccess, onError = onError)
    }

    suspend fun getPublicAgentsByKeyword(
        token: String,
        keyword: String,
        onSuccess: (PublicAgentsResp) -> Unit,
        onError: (Int, String) -> Unit
    ) {
        val url = AppConfig.host.apiUrl + "/v1/director/public_agents"
        // The keyword goes to HttpUtils.get through the params map rather than into the URL
        // string; this is the only call here that passes params.
        return executeGet(url, token, mapOf("keyword" to keyword), onSuccess, onError)
    }

    suspend fun getPublicAgentsDetail(
        token: String,
        id: String,
        onSuccess: (PublicAgentResp) -> Unit,
        onError: (Int, String) -> Unit
    ) {
        val url = AppConfig.host.apiUrl + "/v1/director/public_agent/" + id
        return executeGet(url, token, onSuccess = onSuccess, onError = onError)
    }

    suspend fun saveAgent(
        token: String,
        agentId: Int,
        req: AgentReq,
        onSuccess: (SaveAgentResp) -> Unit,
        onError: (Int, String) -> Unit
    ) {
        // agentId 0 selects creation at "/v1/agent"; any other id targets that agent, so 7 posts
        // to "/v1/agent/7". Both cases send the same AgentReq by POST.
        val url =
            if (agentId == 0) {
                AppConfig.host.apiUrl + "/v1/agent"
            } else {
                AppConfig.host.apiUrl + "/v1/agent/" + agentId
            }
        return executePost(url, req, token, onSuccess = onSuccess, onError = onError)
    }

    suspend fun localBuildAgent(
        token: String,
        agentId: Int,
        onSuccess: (LocalBuildResp?) -> Unit,
        onError: (Int, String) -> Unit
    ) {
        val url = AppConfig.host.apiUrl + "/v1/agent/" + agentId + "/local_build"
        // Calls HttpUtils.get directly instead of executeGet so the success lambda can stamp the
        // requested agentId onto the response with copy. If the data is null, onSuccess receives
        // null.
        return HttpUtils.get<LocalBuildResp?>(url, emptyMap(), token)
            .collect({ resp: LocalBuildResp? ->
                onSuccess(resp?.copy(agentId = agentId))
            }, onError)
    }

    suspend fun localRefineAgent(
        token: String,
        agentId: Int,
        prompt: String,
        onSuccess: (LocalBuildResp) -> Unit,
        onError: (Int, String) -> Unit
    ) {
        val url = AppConfig.host.apiUrl + "/v1/agent/" + agentId + "/local_refine"
        // Returns the same LocalBuildResp type as localBuildAgent, but types it as non-null and
        // does not set agentId on it.
        return executePost(url, LocalRefineReq(prompt), token, onSuccess = onSuccess, onError = onError)
    }

    suspend fun uploadImage(
        token: String,
        agentId: Int,
        req: UploadImageRep,
        onSuccess: (UploadImageResp) -> Unit,
        onError: (Int, String) -> Unit
    ) {
        val url =
            AppConfig.host.apiUrl + "/v1/agent/" + agentId + "/upload"
        return executePost(url, req, token, onSuccess = onSuccess, onError = onError)
    }

    suspend fun createAgentByAutoPilot(
        token: String,
        agentId: Int,
        prompt: String, callback: TaskDetailCallback
    ) {
        // The request carries the current UI language name from I18n as its context.
        val req = AutopilotReq(
            agentId,
            prompt,
            ContextData(I18n.getCurrentLanguageName())
        )
        val url = AppConfig.host.apiUrl + "/v1/director/autopilot"
        // Only a non-null response starts polling, and it does so in a new coroutine on
        // Dispatchers.IO, so this method returns before any task result arrives. On failure the
        // code is dropped and only the message reaches callback.onError.
        executePost<AutopilotResp?>(url, req, token, onSuccess = { it?.let { res ->
                // 查询任务详情
                CoroutineScope(Dispatchers.IO).launch {
                    getTaskByAutoPilot(token,res.task_id,callback)
                }
            }}, onError = { code,msg->callback.onError(msg) })
    }

    /**
     * Polls one task. Status 0 launches another getTaskByAutoPilot after a 1000 ms delay on a new
     * IO coroutine, 1 hands the response to onTaskResult, and 2 reports a translated failure
     * message. Any other status, or a null response, ends the chain without calling the callback.
     * Each call launches at most one follow-up, so while the status stays 0 there is one request
     * about every second plus request time.
     */
    suspend fun getTaskByAutoPilot(token: String, taskId:Int,callback: TaskDetailCallback) {
        val url = AppConfig.host.apiUrl + "/v1/director/autopilot/task/$taskId"
        executeGet<AutopilotTaskResp?>(url, token, onSuccess = { it?.let { res ->
                when (res.status) {
                    0 ->{// 延迟后查询任务详情
                        CoroutineScope(Dispatchers.IO).launch {
                            delay(1000)
                            getTaskByAutoPilot(token,taskId,callback)
                        }
                    }
                    1 ->{ // code 直接反馈
                        callback.onTaskResult(res)
                    }
                    2 ->{
                        callback.onError(I18n.translate("agent_text_agent_autopilot_failed"))
                    }
                    else -> {}
                }
            }}, onError = { code,msg->callback.onError(msg) })
    }

    /**
     * Receives the outcome of createAgentByAutoPilot and getTaskByAutoPilot. Calls made while
     * polling come from coroutines on Dispatchers.IO, not from the caller's context.
     */
    interface TaskDetailCallback{
        fun onTaskResult(resp: AutopilotTaskResp)
        fun onError(msg: String)
    }

    suspend fun configAgentA2A(
        token: String,
        agentId: Int,
        req: ConfigA2AReq,
        onSuccess: (Any?) -> Unit,
        onError: (Int, String) -> Unit
    ) {
        // Posts the A2A configuration for the agent; the response data is untyped.
        val url =
            AppConfig.host.apiUrl + "/v1/agent/" + agentId + "/a2a"
        return executePost(url, req, token, onSuccess = onSuccess, onError = onError)
    }

    suspend fun registryChainId(
        token: String,
        agentId: Int,
        req: RegistryChainIdReq,
        onSuccess: (Any?) -> Unit,
        onError: (Int, String) -> Unit
    ) {
        // Same pattern as configAgentA2A, posting a chain id registration for the agent.
        val url =
            AppConfig.host.apiUrl + "/v1/agent/" + agentId + "/registry_chain_id"
        return executePost(url, req, token, onSuccess = onSuccess, onError = onError)
    }

    /**
     * T is reified so each call site's response type is passed on to HttpUtils.get. The callbacks
     * are noinline because they are handed on to collect as values rather than inlined. token and
     * params have defaults, so unauthenticated calls and calls without query parameters can omit
     * them.
     */
    private suspend inline fun <reified T> executeGet(
        url: String,
        token: String = "",
        params: Map<String, Any> = emptyMap(),
        noinline onSuccess: (T) -> Unit,
        noinline onError: (Int, String) -> Unit
    ) {
        HttpUtils.get<T>(url, params, token).collect(onSuccess, onError)
    }

    /**
     * POST counterpart of executeGet. body may be null for endpoints that take no payload, and
     * token defaults the same way.
     */
    private suspend inline fun <reified T> executePost(
        url: String,
        body: Any?,
        token: String = "",
        noinline onSuccess: (T) -> Unit,
        noinline onError: (Int, String) -> Unit
    ) {
        HttpUtils.post<T>(url, body, token).collect(onSuccess, onError)
    }

    /**
     * Turns the flow of ApiResponse envelopes into callback calls. The message falls back from
     * localizedMessage to message to a fixed text, so onError never receives null. catch sits
     * upstream of the inner collect, so it handles only exceptions from the request flow; an
     * exception thrown inside onSuccess or onError is not caught here and propagates to the
     * caller.
     */
    private suspend fun <T> Flow<ApiResponse<T>>.collect(
        onSuccess: (T) -> Unit,
        onError: (Int, String) -> Unit
    ) {
        // Failures thrown by the request flow are reported with code 10000
        catch { e ->
            onError(10000, e.localizedMessage ?: e.message ?: "Unknown error")
        }.collect { response ->
            if (response.code == 0) {
                // The cast is unchecked because T is erased in this non-inline function; onSuccess
                // receives whatever HttpUtils placed in data.
                @Suppress("UNCHECKED_CAST")
                onSuccess(response.data as T)
            } else {
                // Server-side failures keep the server's own code and msg, which keeps them apart
                // from the 10000 used for thrown failures.
                onError(response.code, response.msg)
            }
        }
    }
}
