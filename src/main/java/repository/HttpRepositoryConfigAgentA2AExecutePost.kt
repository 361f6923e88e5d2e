/*
 * Performs the A2A configuration POST as an extension on the collector and emits one
 * ApiResponse<ConfigA2AResp>. The order is fixed. It serializes the body and logs the request,
 * then sends it with authorization and times the send. It reads the reply as text with an
 * empty-body fallback and logs it. Last, it parses with fastjson and emits.
 */
package repository

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.TypeReference
import io.ktor.client.call.body
import io.ktor.client.request.preparePost
import io.ktor.client.request.setBody
import java.io.EOFException
import kotlinx.coroutines.flow.FlowCollector
import model.ApiResponse
import model.agent.ConfigA2AResp
import net.HttpUtils

/**
 * Sends one POST and emits the parsed response; every failure is logged and rethrown, never
 * swallowed.
 */
internal suspend fun FlowCollector<ApiResponse<ConfigA2AResp>>.configAgentA2AExecutePost(
  url: String,
  requestBody: Any?,
  authToken: String,
) {
  val startTimePost = System.currentTimeMillis()
  // Serialized once so the logged body and the sent body match; a null requestBody sends no body.
  val bodyJson = requestBody?.let { JSON.toJSONString(it) }
  HttpUtils.logRequest("POST", url, authToken, body = bodyJson)
  val response = try {
    HttpUtils.getClient().preparePost(url) {
      if (bodyJson != null) {
        setBody(bodyJson)
      }
      HttpUtils.applyAuthorization(this, authToken)
    }.execute()
  } catch (e: Exception) {
    // The failure log gets the time until the send failed, plus the request text.
    val duration = System.currentTimeMillis() - startTimePost
    HttpUtils.logError("POST", url, e, duration, bodyJson)
    throw e
  }
  // Measured before reading the body, so body download time is excluded.
  val durationPost = System.currentTimeMillis() - startTimePost
  val bodyPost = try {
    response.body<String>()
  } catch (e: EOFException) {
    // An empty body is replaced by a synthetic error payload carrying the HTTP status
    println("HttpUtils: HTTP POST Empty Response, url=$url, status=${response.status.value} ${response.status.description}")
    "{\"code\":${response.status.value},\"msg\":\"Empty response\",\"data\":null}"
  } catch (e: Exception) {
    // Other read failures are logged with durationPost, which was taken before the read, and are
    // rethrown.
    HttpUtils.logError("POST", url, e, durationPost, bodyJson)
    throw e
  }
  // An empty reply is logged as its synthetic envelope, e.g. code 404 for a bodiless 404.
  HttpUtils.logResponse("POST", url, response, durationPost, bodyPost)
  runCatching<ApiResponse<ConfigA2AResp>> {
    // The anonymous subclass keeps the ConfigA2AResp type argument at runtime.
    JSON.parseObject(bodyPost, object : TypeReference<ApiResponse<ConfigA2AResp>>(){}.type)
  }.onSuccess {
      // emit runs outside runCatching's block, so a collector exception propagates without a
      // parse-error log.
      emit(it)
    }.onFailure {
      HttpUtils.logParseError("POST", url, it, bodyPost, bodyJson)
      // Throwing inside onFailure ends the function with the parse error itself.
      throw it
    }
}
