/*
 * Wraps one shared Ktor client for JSON APIs. get and post each return a cold Flow; when
 * collected, it builds the request with an optional Bearer header, executes it, reads the whole
 * body as text, logs the request and response or the error, and parses the text with fastjson into
 * ApiResponse<T>. The logging helpers and applyToken are the steps those flows call, and
 * buildUrlWithQuery only produces the URL text shown in logs. retryWhen decides whether to rerun
 * the whole block, waiting as computeBackoffMillis says, and a final catch logs any failure and
 * rethrows it to the collector.
 */
package net

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.TypeReference
import config.AppConfig
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.DefaultRequest
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.UserAgent
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.defaultRequest
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.headers
import io.ktor.client.request.parameter
import io.ktor.client.request.prepareGet
import io.ktor.client.request.preparePost
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.serialization.kotlinx.json.json
import java.io.EOFException
import java.net.ConnectException
import java.net.SocketTimeoutException
import kotlin.random.Random
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.retryWhen
import kotlinx.serialization.json.Json
import model.ApiResponse
import utils.AppLog

/**
 * HTTP请求工具类
 * 提供统一的GET和POST请求方法，统一处理请求日志和错误日志
 */
object HttpUtils {

    /**
     * PublishedApi is needed because the public inline get and post read this internal property at
     * their call sites.
     */
    @PublishedApi
    @get:JvmName("client")
    internal val client = HttpClient {
        // get and post read responses as raw text and decode them with fastjson, so this kotlinx
        // converter does not shape their results.
        install(ContentNegotiation) {
            json(Json {
                prettyPrint = true
                ignoreUnknownKeys = true
                isLenient = true
                classDiscriminator = "type"
            })
        }

        install(UserAgent) {
            agent = UserAgentBuilder.userAgent
        }

        // Every request, GET included, is labelled as JSON, which is how the plain String body set
        // by post is sent as JSON.
        defaultRequest {
            contentType(ContentType.Application.Json)
        }

        // A request that exceeds 20 s in total ends with HttpRequestTimeoutException, which
        // isRetryable accepts, so GET reruns it.
        install(HttpTimeout) {
            requestTimeoutMillis = 20 * 1000L
            connectTimeoutMillis = 10 * 1000L
            socketTimeoutMillis = 20 * 1000L
        }

        install(DefaultRequest) {
            url {
                // 读取配置的 Host，结果未应用到 URL
                val base = AppConfig.getHost().url
            }
        }
    }

    /**
     * 获取HTTP客户端实例
     */
    fun getClient(): HttpClient = client

    /**
     * 判断异常是否可重试（网络相关）
     */
    fun isRetryable(e: Throwable): Boolean {
        // The checks use is, so subclasses of these exception types count as retryable too.
        return e is HttpRequestTimeoutException ||
            e is SocketTimeoutException ||
            e is ConnectException ||
            e is EOFException
    }

    /**
     * 计算指数退避 + 抖动
     */
    fun computeBackoffMillis(attempt: Long): Long {
        val base = 600L
        val cap = 3000L
        // The wait doubles per attempt and is capped at 3000: attempt 0 gives 600, attempt 1 gives
        // 1200, attempt 2 gives 2400 and attempt 3 gives 3000 rather than 4800.
        val exp = (base * (1L shl attempt.toInt())).coerceAtMost(cap)
        // Adds 0 to 199 ms, so attempt 0 waits between 600 and 799 ms in total.
        val jitter = Random.nextLong(0, 200)
        return exp + jitter
    }

    /**
     * 构建完整URL（包含查询参数）
     * @param url 基础URL
     * @param params 查询参数Map
     * @return 完整的URL字符串
     */
    fun buildUrlWithQuery(url: String, params: Map<String, Any?>): String? {
        // Each entry is written as key=value through a string template, so mapOf("a" to 1, "b" to
        // null) gives url?a=1&b=null, and an empty map returns url unchanged.
        val queryString = params.entries.joinToString("&") { "${it.key}=${it.value}" }
        return if (queryString.isNotEmpty()) {
            "$url?$queryString"
        } else {
            url
        }
    }

    /**
     * 记录HTTP请求日志
     * @param method HTTP方法 (GET/POST)
     * @param url 请求URL
     * @param token 授权Token
     * @param queryParams 查询参数Map（可选）
     * @param body 请求体（可选，用于POST等）
     */
    fun logRequest(method: String, url: String?, token: String?, queryParams: Map<String, Any?>? = null, body: String? = null) {
        AppLog.d("HttpUtils", buildString {
            // 基本请求信息
            appendLine("========== HTTP $method Request ==========")
            appendLine("URL: $url")
            if (queryParams != null) {
                appendLine("Params: $queryParams")
            }
            
            // Token信息
            appendLine("Token: ${if (!token.isNullOrEmpty()) token.take(10) + "..." else "empty"}")
            
            // 请求Header信息
            appendLine("Request Headers:")
            // Only the first 10 characters of the token reach the log; the Content-Type line below
            // is fixed text and is not read from the request.
            appendLine("  - Authorization: ${if (!token.isNullOrEmpty()) "Bearer ${token.take(10)}..." else "None"}")
            appendLine("  - Content-Type: application/json")
            
            // 请求Body（POST时）
            if (body != null) {
                appendLine("Request Body:")
                appendLine(body)
            } else if (method == "POST") {
                // A POST without a body is still logged with a body section, while a GET without
                // one logs none.
                appendLine("Request Body:")
                appendLine("  (empty)")
            }
            
            append("=".repeat(38))
        })
    }

    /**
     * 记录HTTP响应日志
     * @param method HTTP方法 (GET/POST)
     * @param url 请求URL
     * @param response HTTP响应对象
     * @param timeUsed 请求耗时（毫秒）
     * @param responseBody 响应体字符串
     */
    fun logResponse(method: String, url: String?, response: HttpResponse, timeUsed: Long, responseBody: String) {
        AppLog.d("HttpUtils", buildString {
            // 基本响应信息
            appendLine("========== HTTP $method Response ==========")
            appendLine("URL: $url")
            appendLine("Status Code: ${response.status.value} ${response.status.description}")
            
            // 响应Header信息
            appendLine("Response Headers:")
            // A header with several values is logged once per value.
            response.headers.forEach { name, values ->
                values.forEach { value ->
                    appendLine("  - $name: $value")
                }
            }
            
            // 耗时信息
            appendLine("Elapsed Time: ${timeUsed}ms")
            
            // 响应Body
            appendLine("Response Body:")
            appendLine(responseBody)
            
            append("=".repeat(40))
        })
    }

    /**
     * 记录HTTP错误日志
     * @param method HTTP方法 (GET/POST)
     * @param url 请求URL
     * @param error 异常对象
     * @param timeUsed 请求耗时（毫秒）
     * @param requestBody 请求体（可选，用于POST等）
     */
    fun logError(method: String, url: String?, error: Throwable, timeUsed: Long, requestBody: String? = null) {
        AppLog.e("HttpUtils", buildString {
            appendLine("========== HTTP $method Error ==========")
            appendLine("URL: $url")
            if (requestBody != null) {
                appendLine("Request Body: $requestBody")
            }
            appendLine("Error Message: ${error.message}")
            appendLine("Error Cause: ${error.cause}")
            appendLine("Elapsed Time: ${timeUsed}ms")
            append("=".repeat(38))
        })
        // The stack trace also goes to standard error, besides the AppLog entry.
        error.printStackTrace()
    }

    /**
     * 记录解析错误日志
     * @param method HTTP方法 (GET/POST)
     * @param url 请求URL
     * @param parseError 解析异常
     * @param responseBody 响应体字符串
     * @param requestBody 请求体（可选）
     */
    fun logParseError(method: String, url: String?, parseError: Throwable, responseBody: String, requestBody: String? = null) {
        AppLog.e("HttpUtils", buildString {
            appendLine("========== HTTP $method Parse Error ==========")
            appendLine("URL: $url")
            if (requestBody != null) {
                appendLine("Request Body: $requestBody")
            }
            appendLine("Response Body: $responseBody")
            appendLine("Parse Error: ${parseError.message}")
            appendLine("Parse Error Cause: ${parseError.cause}")
            append("=".repeat(42))
        })
        parseError.printStackTrace()
    }

    /**
     * 为HTTP请求添加Authorization Header
     * @param httpRequestBuilder HTTP请求构建器
     * @param token 授权Token，为空时不添加
     */
    fun applyToken(httpRequestBuilder: HttpRequestBuilder, token: String?) {
        if (!token.isNullOrEmpty()) {
            httpRequestBuilder.headers {
                append("Authorization", "Bearer $token")
            }
        }
    }

    /** applyToken 的别名（也可作为 HttpRequestBuilder 的扩展调用） */
    fun applyAuthorization(httpRequestBuilder: HttpRequestBuilder, token: String?) = applyToken(httpRequestBuilder, token)
    /**
     * The JvmName keeps this extension from taking the same JVM signature as the member
     * applyAuthorization above, because the receiver compiles to the first parameter.
     */
    @JvmName("applyAuthorizationExt") fun HttpRequestBuilder.applyAuthorization(token: String?) = applyToken(this, token)
    fun applyHeaders(httpRequestBuilder: HttpRequestBuilder, token: String?) = applyToken(httpRequestBuilder, token)
    fun applyAuthHeaders(httpRequestBuilder: HttpRequestBuilder, token: String?) = applyToken(httpRequestBuilder, token)

    /**
     * 发起GET请求
     * 统一处理请求日志和错误日志
     * 
     * @param url 请求的URL
     * @param queryParams 查询参数Map，默认为空Map
     * @param token 授权Token
     * @return ApiResponse响应对象的Flow
     */
    suspend inline fun <reified T> get(
        url: String,
        queryParams: Map<String, Any?> = emptyMap(),
        token: String,
    ): Flow<ApiResponse<T>> = flow {
        // retryWhen collects this block again from the top, so each attempt restarts the clock and
        // logs its own request.
        val startTime = System.currentTimeMillis()
        
        // 构建完整URL（包含查询参数）
        val fullUrl = buildUrlWithQuery(url, queryParams)
        
        // 记录请求日志
        logRequest("GET", fullUrl, token, queryParams)
        
        // 直接发起请求
        val response = try {
            val requestBuilder = HttpRequestBuilder().apply {
                url(url)
                // fullUrl above is only for logging; the query actually sent is built by these
                // parameter calls.
                queryParams.forEach { (key, value) ->
                    parameter(key, value)
                }
                // 直接添加Authorization Header
                applyToken(this, token)
            }
            // execute without a block reads the whole response into memory, so the body can be
            // read as text after it returns; no status check is made, so the body of any status
            // code goes on to parsing.
            client.prepareGet(requestBuilder).execute()
        } catch (e: Exception) {
            val timeUsed = System.currentTimeMillis() - startTime
            logError("GET", fullUrl, e, timeUsed)
            throw e
        }
        val timeUsed = System.currentTimeMillis() - startTime

        // 获取原始响应体字符串
        val responseBodyText = try {
            response.call.body<String>()
        } catch (e: EOFException) {
            // 上游返回空体/无 body：当作空响应处理
            AppLog.w("HttpUtils", "HTTP GET Empty Response, url=$fullUrl, status=${response.status.value} ${response.status.description}")
            "{\"code\":${response.status.value},\"msg\":\"Empty response\",\"data\":null}"
        } catch (e: Exception) {
            logError("GET", fullUrl, e, timeUsed)
            throw e
        }

        // 记录响应日志
        logResponse("GET", fullUrl, response, timeUsed, responseBodyText)

        // 解析JSON字符串为ApiResponse对象
        val parseResult = runCatching<ApiResponse<T>> {
            // Because the function is inline with reified T, the anonymous TypeReference is
            // generated at each call site with the concrete ApiResponse<T>, which fastjson needs
            // to build the data field.
            JSON.parseObject(responseBodyText, object : TypeReference<ApiResponse<T>>() {})
        }

        // A parse failure is logged with the raw text and rethrown, and because it is not one of
        // the types isRetryable lists, GET does not retry it.
        parseResult.fold(
            onSuccess = { apiResponse ->
                emit(apiResponse)
            },
            onFailure = { parseError ->
                logParseError("GET", fullUrl, parseError, responseBodyText)
                throw parseError
            }
        )
    }.retryWhen { cause, attempt ->
        if (isRetryable(cause) && attempt < 2) {
            // attempt starts at 0, so attempt < 2 allows at most two retries, three requests in
            // all, waiting about 600 ms and then about 1200 ms.
            val delay = computeBackoffMillis(attempt)
            AppLog.w(
                "HttpUtils",
                "HTTP GET retry in ${delay}ms (attempt=${attempt + 1}) url=$url cause=${cause.javaClass.simpleName}: ${cause.message}"
            )
            delay(delay)
            true
        } else {
            false
        }
    }.catch { error ->
        AppLog.e("HttpUtils", "HTTP GET Flow Error: ${error.message}")
        // The error is rethrown after logging, so the collector still receives it; an exception
        // thrown by the collector itself does not pass through this catch.
        error.printStackTrace()
        throw error
    }

    /**
     * 发起POST请求
     * 统一处理请求日志和错误日志
     * 
     * @param url 请求的URL
     * @param body 请求体（可以是任意类型，会被转换为JSON）
     * @param token 授权Token
     * @return ApiResponse响应对象的Flow
     */
    suspend inline fun <reified T> post(
        url: String,
        body: Any? = null,
        token: String,
    ): Flow<ApiResponse<T>> = flow {
        val startTime = System.currentTimeMillis()
        
        // 记录请求日志
        val bodyJson = body?.let { JSON.toJSONString(it) }
        // bodyJson is produced once by fastjson and used for the log, the request body and the
        // error logs, so all of them show the same text.
        logRequest("POST", url, token, body = bodyJson)
        
        // 直接发起请求
        val response = try {
            val requestBuilder = HttpRequestBuilder().apply {
                url(url)
                if (bodyJson != null) {
                    // When body is null no body is set, and the request goes out empty.
                    setBody(bodyJson)
                }
                // 直接添加Authorization Header
                applyToken(this, token)
            }
            // Like get, execute reads the full response before returning, and no status check is
            // made here.
            client.preparePost(requestBuilder).execute()
        } catch (e: Exception) {
            val timeUsed = System.currentTimeMillis() - startTime
            logError("POST", url, e, timeUsed, bodyJson)
            throw e
        }
        val timeUsed = System.currentTimeMillis() - startTime

        // 获取原始响应体字符串
        val responseBodyText = try {
            response.call.body<String>()
        } catch (e: EOFException) {
            AppLog.w("HttpUtils", "HTTP POST Empty Response, url=$url, status=${response.status.value} ${response.status.description}")
            "{\"code\":${response.status.value},\"msg\":\"Empty response\",\"data\":null}"
        } catch (e: Exception) {
            logError("POST", url, e, timeUsed, bodyJson)
            throw e
        }


        // 记录响应日志
        logResponse("POST", url, response, timeUsed, responseBodyText)
        // 使用 parseObject 方法，它可以直接使用 TypeReference
        val parseResult = runCatching<ApiResponse<T>> {
            // The reified T lets this TypeReference carry the concrete ApiResponse<T>, just as in
            // get.
            JSON.parseObject(responseBodyText, object : TypeReference<ApiResponse<T>>() {})
        }

        parseResult.fold(
            onSuccess = { apiResponse ->
                emit(apiResponse)
            },
            onFailure = { parseError ->
                logParseError("POST", url, parseError, responseBodyText, bodyJson)
                throw parseError
            }
        )
    }.retryWhen { cause, attempt ->
        // Sent again only when it never connected: after a timeout or a dropped reply the server
        // may already have acted on it. A connect timeout is a ConnectException too.
        if (cause is ConnectException && attempt < 2) {
            // Backoff works as in get: at most two retries, about 600 ms and then about 1200 ms
            // apart.
            val delay = computeBackoffMillis(attempt)
            AppLog.w(
                "HttpUtils",
                "HTTP POST retry in ${delay}ms (attempt=${attempt + 1}) url=$url cause=${cause.javaClass.simpleName}: ${cause.message}"
            )
            delay(delay)
            true
        } else {
            false
        }
    }.catch { error ->
        AppLog.e("HttpUtils", "HTTP POST Flow Error: ${error.message}")
        // The error is rethrown after logging, so the collector of the POST flow still sees it.
        error.printStackTrace()
        throw error
    }
}
