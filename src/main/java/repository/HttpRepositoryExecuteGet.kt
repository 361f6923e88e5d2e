/*
 * Runs a generic GET and emits the parsed ApiResponse<Any> into a collector of Any, so receivers
 * must cast what they collect. It logs with the full query URL and sends the base URL plus
 * parameters through HttpUtils.client. On an empty body it falls back to a status-coded envelope.
 * It then logs the reply and parses it with fastjson.
 */
package repository

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.TypeReference
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import java.io.EOFException
import kotlinx.coroutines.flow.FlowCollector
import model.ApiResponse
import net.HttpUtils

/**
 * GET 请求，解析成功后将 ApiResponse 发送到 Flow
 * 使用 fastjson 进行 JSON 反序列化
 * @param url 请求URL
 * @param params 请求参数
 * @param headerValue 可选的授权值
 */
suspend fun FlowCollector<Any>.emitExecuteGet(url: String, params: Map<String, Any?>, headerValue: String?) {
    val startTime = System.currentTimeMillis()
    val fullUrl = HttpUtils.buildUrlWithQuery(url, params)
    
    HttpUtils.logRequest("GET", fullUrl, headerValue,params)

    val resp = try {
        // fullUrl is only for logging; url and params are sent separately so the query is not
        // added twice.
        HttpUtils.client.get(url) {
            // parameter skips null values and appends the others via toString.
            params.forEach { (k, v) -> parameter(k, v) }
            HttpUtils.applyAuthorization(this, headerValue)
        }
    } catch (e: Exception) {
        // Logged with the time until the send failed.
        val duration = System.currentTimeMillis() - startTime
        HttpUtils.logError("GET", fullUrl, e, duration)
        throw e
    }

    // Measured before the body is read, so duration covers only the request.
    val duration = System.currentTimeMillis() - startTime
    
    val raw = try {
        // An empty body raises EOFException; a placeholder JSON carrying the HTTP status as code
        // is parsed instead, so an empty reply still emits an ApiResponse.
        resp.call.body<String>()
    } catch (e: EOFException) {
        // 响应体为空时构造一个带状态码的占位响应
        println("HttpUtils: HTTP GET Empty Response, url=$fullUrl, status=${resp.status.value} ${resp.status.description}")
        "{\"code\":${resp.status.value},\"msg\":\"Empty response\",\"data\":null}"
    } catch (e: Exception) {
        // Other read failures keep the pre-read duration and propagate after logging.
        HttpUtils.logError("GET", fullUrl, e, duration)
        throw e
    }
    
    HttpUtils.logResponse("GET", fullUrl, resp, duration, raw)

    // 使用 fastjson 解析 JSON 字符串为 ApiResponse
    val parseResult = runCatching {
        JSON.parseObject<ApiResponse<Any>>(raw, object : TypeReference<ApiResponse<Any>>() {}.type)
    }
    
    // A Result is either success or failure, so exactly one of this emit or the throw below runs.
    parseResult.onSuccess { emit(it) }
    
    parseResult.onFailure { 
        HttpUtils.logParseError("GET", fullUrl, it, raw)
        // Thrown from inside onFailure, so the function ends with the parse error itself.
        throw it 
    }
}
