// Stand-in for the platform server the app talks to (README "Stand-ins (stubs/)"): every HTTP call,
// the websocket, the OAuth2 authorize page, file downloads, A2A calls and plain site pages, on one
// port. State and logic live in Platform.kt; runtime zips and builds in Runtimes.kt.
package stubs

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONException
import com.alibaba.fastjson.JSONObject
import com.alibaba.fastjson.parser.Feature
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.connector
import io.ktor.server.engine.embeddedServer
import io.ktor.server.request.receive
import io.ktor.server.request.receiveText
import io.ktor.server.response.respondBytes
import io.ktor.server.response.respondRedirect
import io.ktor.server.response.respondText
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.put
import io.ktor.server.routing.route
import io.ktor.server.routing.routing
import io.ktor.server.websocket.WebSockets
import io.ktor.server.websocket.webSocket
import io.ktor.websocket.CloseReason
import io.ktor.websocket.Frame
import io.ktor.websocket.close
import io.ktor.websocket.readText
import java.io.File
import java.net.ServerSocket
import java.nio.file.Files
import java.util.concurrent.CompletableFuture
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.future.future
import kotlinx.coroutines.launch

/** `mvn -q test-compile exec:java@stand-in`; port from STAND_IN_PORT (default 8080). */
fun main() {
    val server = StandInServer(System.getenv("STAND_IN_PORT")?.toIntOrNull() ?: 8080).start()
    Runtime.getRuntime().addShutdownHook(Thread { server.stop() })
    println("stand-in platform server on ${server.url}; start the app with APP_SERVER=${server.url}")
    println("e-mail codes are printed here as 'mail to <email>: code <code>'")
    Thread.currentThread().join()
}

/**
 * The stand-in platform server. Tests start it in-process: `val s = StandInServer().start()` (a free
 * port), point the app at `s.url`, and use the hooks below, which take the same code paths as HTTP.
 */
class StandInServer(port: Int = 0) {
    val port: Int = if (port != 0) port else ServerSocket(0).use { it.localPort }
    val url = "http://localhost:${this.port}"
    private val workDir: File = Files.createTempDirectory("stand-in").toFile()
    private val runtimes = Runtimes(workDir)
    private val platform = Platform(url, JSON.parseObject(resource("catalogue.json").replace("{S}", url), Feature.OrderedField), runtimes)
    private var engine: EmbeddedServer<*, *>? = null

    fun start(): StandInServer {
        runtimes.layOut()
        engine = embeddedServer(CIO, configure = {
            connector { host = "127.0.0.1"; port = this@StandInServer.port }
            connectionIdleTimeoutSeconds = 300  // A2A callers wait up to 120 s
        }) {
            install(WebSockets)
            routing { api(); files(); pages(); websocket() }
        }.start(wait = false)
        return this
    }

    fun stop() {
        engine?.stop(200, 2000)
        engine = null
        platform.close()
        workDir.deleteRecursively()
    }

    // ---- hooks for tests (what a mail box, another chat party or another agent would see and do)

    /** Drops every connection, as a restart on the same port would, keeping the platform's state. */
    fun restart(): StandInServer {
        engine?.stop(200, 2000)
        return start()
    }

    /** The last e-mail code sent to [email] (the outbox of the mail stand-in). */
    fun lastCode(email: String): String? = platform.outbox[email.trim().lowercase()]

    /** Signs in by e-mail as the app does (code request, outbox, sign-in) and returns the access token. */
    fun signIn(email: String): String {
        platform.requestCode(email)
        return platform.signInEmail(email, lastCode(email)!!)["access_token"] as String
    }

    /** Posts a message into a channel, pushed to its subscribers; [content] as in ReceiveMessage.content. Returns its id. */
    fun postMessage(channel: String, msgType: String, content: Map<String, Any?>): String =
        platform.postMessage(channel, msgType, content)["id"] as String

    /** The messages of a channel, oldest first, as ReceiveMessage JSON objects. */
    fun messages(channel: String): List<Map<String, Any?>> = platform.messages(channel)

    /** Calls an agent over A2A as another party would; completes with the answer the HTTP caller gets. */
    @OptIn(kotlinx.coroutines.DelicateCoroutinesApi::class)
    fun a2aCall(agentId: Int, input: String, timeoutSeconds: Long = 120): CompletableFuture<Reply> =
        GlobalScope.future { platform.a2aCall(agentId, input, timeoutSeconds * 1000) }

    /** What the local and A2A runs of an agent reported: {request_id, a2a, input, exit_code, stdout, stderr, artifacts}. */
    fun runs(agentId: Int): List<Map<String, Any?>> = platform.runs(agentId)

    // ---- HTTP

    private class Ctx(val call: ApplicationCall, val body: JSONObject, private val u: User?, val token: String) {
        val user get() = u!!
        fun id(name: String = "id") = call.parameters[name]?.toIntOrNull() ?: throw Fail(404, "not found")
        fun param(name: String) = call.parameters[name]!!
        fun str(name: String) = body.getString(name).orEmpty()
        fun query(name: String) = call.request.queryParameters[name]
    }

    private fun bearer(call: ApplicationCall) = call.request.headers["Authorization"]?.removePrefix("Bearer")?.trim().orEmpty()

    /** A JSON call answered in the envelope; [auth] calls need a signed-in token (else HTTP 401). */
    private fun Route.endpoint(method: HttpMethod, path: String, auth: Boolean = true, block: suspend Ctx.() -> Any?) =
        route(path, method) {
            handle {
                val reply = try {
                    val token = bearer(call)
                    val user = if (auth) platform.userByToken(token) ?: throw Fail(401, "unauthorized") else null
                    // only a declared body is read: Java's HttpClient sends GETs with "Upgrade: h2c",
                    // and reading the body of such a request waits for the connection to end
                    val headers = call.request.headers
                    val declared = (headers[HttpHeaders.ContentLength]?.toLongOrNull() ?: 0) > 0 || headers[HttpHeaders.TransferEncoding] != null
                    val text = if (declared) call.receiveText() else ""
                    val body = if (text.isBlank()) JSONObject() else JSON.parseObject(text) ?: JSONObject()
                    when (val data = Ctx(call, body, user, token).block()) {
                        is Reply -> data
                        else -> Reply(200, 0, "", data)
                    }
                } catch (e: Fail) {
                    Reply(e.code, e.code, e.message.orEmpty(), null)
                } catch (e: JSONException) {
                    Reply(400, 400, "the body is not the JSON expected: ${e.message}", null)
                } catch (e: Exception) {
                    e.printStackTrace()
                    Reply(500, 500, "stand-in error: $e", null)
                }
                call.respondText(reply.json(), ContentType.Application.Json, HttpStatusCode.fromValue(reply.status))
            }
        }

    private fun Route.api() {
        val get = HttpMethod.Get
        val post = HttpMethod.Post
        val v1 = "/api/v1"
        endpoint(get, "$v1/app/bootstrap", auth = false) { platform.bootstrap() }
        endpoint(get, "$v1/app/version/4/{v}", auth = false) { platform.version(param("v")) }
        endpoint(get, "$v1/app/runtime_version/4/{v}", auth = false) { platform.runtimeVersion(param("v")) }
        endpoint(post, "$v1/session/email_verification_code", auth = false) { platform.requestCode(str("email")); null }
        endpoint(post, "$v1/session/sign_in/email", auth = false) { platform.signInEmail(str("email"), str("verification_code")) }
        endpoint(post, "$v1/session/oauth2/token", auth = false) { platform.oauthToken(str("client_id"), str("code"), str("code_verifier")) }
        endpoint(post, "$v1/session/sign_out") { platform.signOut(token); null }
        endpoint(get, "$v1/user") { platform.user(user) }
        endpoint(get, "$v1/user/invite_codes") { platform.inviteCodes(user) }

        endpoint(get, "$v1/agents") { platform.listAgents(user) }
        endpoint(post, "$v1/agent") { platform.saveAgent(user, null, body) }
        endpoint(get, "$v1/agent/{id}") { platform.detail(user, id()) }
        endpoint(post, "$v1/agent/{id}") { platform.saveAgent(user, id(), body) }
        endpoint(get, "$v1/agent/{id}/runtime") { platform.runtime(user, id()) }
        endpoint(post, "$v1/agent/{id}/duplicate") { platform.duplicate(user, id()) }
        endpoint(post, "$v1/agent/{id}/delete") { platform.delete(user, id()); null }
        endpoint(get, "$v1/agent/{id}/local_build") { platform.localBuild(user, id(), null) }
        endpoint(post, "$v1/agent/{id}/local_refine") { platform.localBuild(user, id(), str("message")) }
        endpoint(post, "$v1/agent/{id}/local_execute") { platform.localExecute(user, id()) }
        endpoint(post, "$v1/agent/{id}/local_execute/{rid}/finish") { platform.localFinish(user, id(), param("rid"), body); null }
        endpoint(post, "$v1/agent/{id}/execution/{rid}") { platform.executionInfo(user, id(), param("rid"), str("nonce")) }
        endpoint(post, "$v1/agent/{id}/execution/{rid}/{stage}") { platform.executionStage(user, id(), param("rid"), param("stage"), body); null }
        endpoint(post, "$v1/agent/{id}/upload") { platform.upload(user, id(), body) }
        endpoint(get, "$v1/agent/{id}/download") { platform.download(user, id(), query("filename")) }
        endpoint(post, "$v1/agent/{id}/a2a") { platform.configA2A(user, id(), body) }
        endpoint(post, "$v1/agent/{id}/registry_chain_id") { platform.registryChain(user, id(), str("chain_id")); null }

        endpoint(get, "$v1/director/domains") { platform.domains() }
        endpoint(get, "$v1/director/domain/{id}/public_agents") { platform.domainAgents(id()) }
        endpoint(get, "$v1/director/public_agents") { platform.searchAgents(query("keyword")) }
        endpoint(get, "$v1/director/public_agent/{id}") { platform.publicAgent(id()) }
        endpoint(post, "$v1/director/autopilot") { platform.autopilot(user, body) }
        endpoint(get, "$v1/director/autopilot/task/{id}") { platform.autopilotTask(user, id()) }
        endpoint(get, "$v1/blockchains") { platform.blockchains() }
        endpoint(get, "$v1/blockchain_tokens") { platform.tokens(query("tags")) }

        // another party's A2A call: held until the agent's owner reports it finished, or 120 s
        endpoint(post, "/a2a/agent/{id}", auth = false) { platform.a2aCall(id(), str("input"), 120_000) }
        // a person's or a test's message into a channel: {msg_type, text, title, buttons, actions, input, textarea, upload, filename, url}
        endpoint(post, "/stand-in/channel/{channel}/message", auth = false) {
            val content = body.filterKeys { it != "msg_type" }
            mapOf("id" to platform.postMessage(param("channel"), body.getString("msg_type") ?: "text", content)["id"])
        }
        // a network drop: every connection ends and the server listens again, its state kept
        endpoint(post, "/stand-in/restart", auth = false) { Thread { Thread.sleep(200); restart() }.start(); null }
    }

    private fun Route.files() {
        get("/files/runtime/{name}") {
            val zip = runtimes.zips[call.parameters["name"]] ?: return@get call.respondText("no such file", status = HttpStatusCode.NotFound)
            call.respondBytes(zip, ContentType.parse("application/zip"))
        }
        get("/files/{path...}") {
            val file = platform.files[call.parameters.getAll("path")!!.joinToString("/")]
                ?: return@get call.respondText("no such file", status = HttpStatusCode.NotFound)
            call.respondBytes(file.bytes, ContentType.parse(file.type))
        }
        put("/upload/{key}") {
            try {
                platform.putUpload(call.parameters["key"]!!, call.request.queryParameters["signature"], call.receive<ByteArray>())
                call.respondText("stored\n")
            } catch (e: Fail) {
                call.respondText(e.message + "\n", status = HttpStatusCode.fromValue(e.code))
            }
        }
        get("/a2a/agent/{id}/card.json") {
            try {
                call.respondText(toJson(platform.card(call.parameters["id"]?.toIntOrNull() ?: -1)), ContentType.Application.Json)
            } catch (e: Fail) {
                call.respondText(e.message + "\n", status = HttpStatusCode.fromValue(e.code))
            }
        }
        get("/icons/{name}") {  // a round icon with the name's first letter
            val name = call.parameters["name"]!!.substringBefore('.')
            val hue = Math.floorMod(name.hashCode(), 360)
            call.respondText("<svg xmlns='http://www.w3.org/2000/svg' width='48' height='48'><circle cx='24' cy='24' r='24' " +
                "fill='hsl($hue,55%,45%)'/><text x='24' y='32' font-size='24' text-anchor='middle' fill='white' " +
                "font-family='sans-serif'>${name.take(1).uppercase()}</text></svg>", ContentType.parse("image/svg+xml"))
        }
    }

    private fun Route.pages() {
        get("/authorize") {
            try {
                call.respondRedirect(platform.authorize { call.request.queryParameters[it] }, permanent = false)
            } catch (e: Fail) {
                call.respondText(page("Sign-in failed", "<p>${esc(e.message)}</p>"), ContentType.Text.Html, HttpStatusCode.BadRequest)
            }
        }
        get("/") {
            call.respondText(page("Agent platform (stand-in)", """
                <p>The stand-in of the platform server the desktop client talks to.</p>
                <ul><li><a href="/market">Market</a>: the public agents</li><li><a href="/wallet">Wallet</a></li></ul>
                <p>Sign up: sign in from the app with your e-mail address; the code is printed on this server's console.</p>"""), ContentType.Text.Html)
        }
        get("/market") {
            val agents = JSON.parseObject(toJson(platform.searchAgents(null))).getJSONArray("public_agents")
            val items = (0 until agents.size).map { agents.getJSONObject(it) }.joinToString("") {
                "<li id='${it["id"]}'><b>${esc(it.getString("name"))}</b>: ${esc(it.getString("summary"))}</li>"
            }
            call.respondText(page("Market", "<ul>$items</ul>"), ContentType.Text.Html)
        }
        get("/wallet") {
            val tokens = JSON.parseObject(toJson(platform.tokens(null))).getJSONArray("tokens")
            val items = (0 until tokens.size).map { tokens.getJSONObject(it) }.joinToString("") {
                "<li>${esc(it.getString("symbol"))} (${esc(it.getString("name"))}) on ${esc(it.getString("chain_id"))}</li>"
            }
            call.respondText(page("Wallet", "<p>Every new account starts with a balance of 10.0. Tokens:</p><ul>$items</ul>"), ContentType.Text.Html)
        }
        get("/download/app/{code}") {
            call.respondText(page("Download", "<p>The stand-in has no download of version ${esc(call.parameters["code"])}.</p>"), ContentType.Text.Html)
        }
        get("/chain/{path...}") {
            val path = call.parameters.getAll("path")!!.joinToString("/")
            call.respondText(page("Chain explorer (stand-in)", "<p>${esc(path)}</p>"), ContentType.Text.Html)
        }
    }

    private fun Route.websocket() {
        webSocket("/ws") {
            val token = bearer(call)
            val user = platform.userByToken(token) ?: return@webSocket close(CloseReason(CloseReason.Codes.VIOLATED_POLICY, "unauthorized"))
            val conn = Conn(user, token)
            platform.conns += conn
            val sender = launch {
                for (text in conn.out) {
                    if (text == CLOSE) { close(CloseReason(CloseReason.Codes.NORMAL, "signed out")); break }
                    send(Frame.Text(text))
                }
            }
            try {
                for (frame in incoming) if (frame is Frame.Text) platform.rpc(conn, frame.readText())?.let { conn.out.trySend(it) }
            } finally {
                platform.conns -= conn
                conn.out.close()
                sender.cancel()
            }
        }
    }

    private fun esc(s: String?) = s.orEmpty().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&#39;")

    private fun page(title: String, body: String) =
        "<!doctype html><html><head><meta charset='utf-8'><title>$title</title></head><body><h1>$title</h1>$body</body></html>"

    private fun resource(name: String) =
        javaClass.getResourceAsStream("/stubs/$name")?.use { it.readBytes().decodeToString() } ?: error("stubs/$name is not on the classpath")
}
