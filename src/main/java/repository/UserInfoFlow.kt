/*
 * Sends one authenticated GET for user info, parses the body with fastjson into
 * ApiResponse<UserResp> and emits it to the flow's collector. Failures while sending, reading or
 * parsing are logged through HttpUtils and then rethrown, so the surrounding flow's retry or catch
 * operators still see them.
 */
package repository

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.TypeReference
import io.ktor.client.call.body
import io.ktor.client.request.parameter
import io.ktor.client.request.prepareGet
import io.ktor.client.request.url
import java.io.EOFException
import kotlinx.coroutines.flow.FlowCollector
import model.ApiResponse
import model.user.UserResp
import net.HttpUtils

internal suspend fun FlowCollector<ApiResponse<UserResp>>.emitUserInfo(
    baseUrl: String,
    params: Map<String, Any?>,
    token: String,
) {
    val startTime = System.currentTimeMillis()
    // This URL is used only for logging; the actual request is built from baseUrl plus one
    // parameter call per entry.
    val url = HttpUtils.buildUrlWithQuery(baseUrl, params)
    HttpUtils.logRequest("GET", url, token, params)
    val response = try {
        val client = HttpUtils.getClient()
        client.prepareGet {
            url(baseUrl)
            params.forEach { (key, value) -> parameter(key, value) }
            HttpUtils.applyAuthorization(this, token)
        }.execute()
    } catch (e: Exception) {
        HttpUtils.logError("GET", url, e, System.currentTimeMillis() - startTime)
        throw e
    }
    // The duration stops once the response arrives, before the body is read.
    val duration = System.currentTimeMillis() - startTime
    val result = try {
        response.body<String>()
    } catch (e: EOFException) {
        val status = response.status
        // An empty body becomes JSON whose code is the HTTP status and whose data is null, so
        // parsing still succeeds; for example, a 204 gives code 204.
        val fallback = "{\"code\":${status.value},\"msg\":\"Empty response\",\"data\":null}"
        println("HttpUtils: HTTP GET Empty Response, url=$url, status=${status.value} ${status.description}")
        fallback
    } catch (e: Exception) {
        HttpUtils.logError("GET", url, e, duration)
        throw e
    }
    HttpUtils.logResponse("GET", url, response, duration, result)
    
    // 解析 JSON
    val parseResult = runCatching<ApiResponse<UserResp>> {
        JSON.parseObject(result, object : TypeReference<ApiResponse<UserResp>>() {}.type)
    }
    // The raw body goes into the parse-error log before the exception is rethrown.
    parseResult.exceptionOrNull()?.let {
        HttpUtils.logParseError("GET", url, it, result)
        throw it
    }
    emit(parseResult.getOrThrow())
}
