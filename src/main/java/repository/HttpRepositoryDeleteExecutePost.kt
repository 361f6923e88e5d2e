/*
 * Sends an authorized POST whose optional body is serialized to JSON, then emits the parsed
 * ApiResponse into a flow collector. invoke times the call, logs the request, executes it and
 * reads the body as text, and hands that text to finishParse, which logs the response and parses
 * it. Request, read and parse failures are each logged and then rethrown to the caller.
 */
package repository

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.TypeReference
import io.ktor.client.call.body
import io.ktor.client.request.preparePost
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import java.io.EOFException
import kotlinx.coroutines.flow.FlowCollector
import model.ApiResponse
import net.HttpUtils

class HttpRepositoryDeleteExecutePost(
    private val url: String,
    private val requestBody: Any?,
    private val token: String
) {
    suspend fun invoke(collector: FlowCollector<ApiResponse<Any>>) {
        val start = System.currentTimeMillis()
        // A null requestBody gives a null payload, so no body is set and the request is logged
        // without one.
        val jsonPayload: String? = requestBody?.let { JSON.toJSONString(it) }

        HttpUtils.logRequest("POST", url, token, body = jsonPayload)

        val response: HttpResponse = try {
            HttpUtils.client.preparePost(url) {
                if (jsonPayload != null) {
                    setBody(jsonPayload)
                }
                HttpUtils.applyAuthorization(this, token)
            }.execute()
        } catch (exception: Exception) {
            // Elapsed time here covers only the failed attempt to send, measured from before the
            // request log.
            val duration = System.currentTimeMillis() - start
            HttpUtils.logError("POST", url, exception, duration, jsonPayload)
            throw exception
        }

        val duration = System.currentTimeMillis() - start
        val rawResponse = try {
            response.body<String>()
        } catch (eofException: EOFException) {
            // An empty body is replaced by a synthetic payload carrying the HTTP status
            println("HttpUtils: HTTP POST Empty Response, url=$url, status=${response.status.value} ${response.status.description}")
            // For example, a 204 reply becomes {"code":204,"msg":"Empty response","data":null},
            // which finishParse then parses and emits like any normal response.
            val emptyData = "{\"code\":${response.status.value},\"msg\":\"Empty response\",\"data\":null}"
            finishParse(collector, response, emptyData, duration, jsonPayload)
            return
        } catch (exception: Exception) {
            HttpUtils.logError("POST", url, exception, duration, jsonPayload)
            throw exception
        }

        finishParse(collector, response, rawResponse, duration, jsonPayload)
    }

    private suspend fun finishParse(
        collector: FlowCollector<ApiResponse<Any>>,
        response: HttpResponse,
        rawResponse: String,
        duration: Long,
        jsonPayload: String?
    ) {
        HttpUtils.logResponse("POST", url, response, duration, responseBody = rawResponse)
        // runCatching covers only the fastjson parse, and the anonymous TypeReference keeps the
        // generic ApiResponse<Any> type at runtime.
        val parsedRes = runCatching {
            JSON.parseObject<ApiResponse<Any>>(
                rawResponse,
                object : TypeReference<ApiResponse<Any>>() {}.type
            )
        }
        parsedRes.onSuccess { collector.emit(it) }
        parsedRes.onFailure {
            HttpUtils.logParseError("POST", url, it, rawResponse, jsonPayload)
            throw it
        }
    }
}
