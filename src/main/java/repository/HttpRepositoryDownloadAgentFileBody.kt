/*
 * Sends an authorized GET request built from the URL and query map, then reads the body as text.
 * It parses that text with Fastjson into ApiResponse<AgentDownLoadFileResp> and emits the result
 * to the collector. Each stage that can fail logs the elapsed time and then rethrows, so the
 * collecting flow receives the original exception.
 */
package repository

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.TypeReference
import io.ktor.client.call.body
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.parameter
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.HttpStatement
import io.ktor.http.HttpMethod
import java.io.EOFException
import kotlinx.coroutines.flow.FlowCollector
import model.ApiResponse
import model.agent.AgentDownLoadFileResp
import net.HttpUtils

/**
 * GET 请求并解析 ApiResponse<AgentDownLoadFileResp> 的核心逻辑。
 *
 * 说明：
 * - 使用 FlowCollector 风格便于在 flow{} 中调用
 * - 成功则 emit 解析结果；失败抛出异常由外层重试逻辑处理
 */
internal suspend fun FlowCollector<ApiResponse<AgentDownLoadFileResp>>.downloadAgentFileBody(
	url: String,
	queryParams: Map<String, Any>,
	token: String
) {
	// The start time is taken before the URL is built, so the logged duration also covers request
	// setup.
	val startTime = System.currentTimeMillis()
	// fullUrl is used only for logging; the request itself gets its query pairs from parameter()
	// below.
	val fullUrl = HttpUtils.buildUrlWithQuery(url, queryParams)
	HttpUtils.logRequest("GET", fullUrl, token, queryParams)
	val httpResponse: HttpResponse = try {
		val client = HttpUtils.getClient()
		val requestBuilder = HttpRequestBuilder()
		requestBuilder.url(url)
		// Each map entry becomes a query parameter on the builder, so the request carries the same
		// pairs that fullUrl shows.
		queryParams.forEach { (key, value) -> requestBuilder.parameter(key, value) }
		HttpUtils.applyAuthorization(requestBuilder, token)
		requestBuilder.method = HttpMethod.Get
		val statement = HttpStatement(requestBuilder, client)
		statement.execute()
	} catch (e: Exception) {
		val duration = System.currentTimeMillis() - startTime
		HttpUtils.logError("GET", fullUrl, e, duration)
		// The exception is rethrown after logging so the flow sees it unchanged.
		throw e
	}
	// 耗时只统计到拿到响应为止，读取响应体的时间不计入
	val duration = System.currentTimeMillis() - startTime
	// An empty body surfaces as EOFException. Replacing it with a JSON envelope whose code is the
	// HTTP status, such as code 204 with null data, lets the parsing below still produce an
	// ApiResponse.
	val responseText = try {
		httpResponse.body<String>()
	} catch (ex: EOFException) {
		// 空响应时返回默认JSON格式
		println("HttpUtils: HTTP GET Empty Response, url=$fullUrl, status=${httpResponse.status.value} ${httpResponse.status.description}")
		"{\"code\":${httpResponse.status.value},\"msg\":\"Empty response\",\"data\":null}"
	} catch (e: Exception) {
		HttpUtils.logError("GET", fullUrl, e, duration)
		throw e
	}
	HttpUtils.logResponse("GET", fullUrl, httpResponse, duration, responseText)
	// The anonymous TypeReference keeps the generic argument, so Fastjson builds
	// AgentDownLoadFileResp for data instead of a plain map.
	val parsed = runCatching {
		JSON.parseObject(
			responseText,
			object : TypeReference<ApiResponse<AgentDownLoadFileResp>>() {}.type
		) as ApiResponse<AgentDownLoadFileResp>
	}.getOrElse { e ->
		HttpUtils.logParseError("GET", fullUrl, e, responseText)
		throw e
	}
	// Each call emits once at most; if any step throws, nothing is emitted.
	emit(parsed)

}
