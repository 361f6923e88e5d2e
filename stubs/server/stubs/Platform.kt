// Stand-in for the platform's state and logic (users, sessions, agents, chat channels, the director
// catalogue, A2A calls), kept in memory. StandInServer.kt puts it on HTTP and the websocket.
package stubs

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.alibaba.fastjson.serializer.SerializerFeature
import java.net.URLEncoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.withTimeoutOrNull

/** A failed call: HTTP status and envelope code are both [code] (JSON-RPC error code on the websocket). */
class Fail(val code: Int, message: String) : Exception(message)

/** An answer: HTTP [status] and the envelope {code, msg, data}. */
class Reply(val status: Int, val code: Int, val msg: String, val data: Any?) {
    fun json() = "{\"code\":$code,\"msg\":${toJson(msg)},\"data\":${toJson(data)}}"
}

class User(val id: Int, val email: String) {
    var balance = "10.0"
    var level = 1
    var points = 0
    val invites = mutableListOf<Invite>()
    fun json() = mapOf("id" to id, "email" to email, "balance" to balance, "level" to level, "points" to points)
}

class Invite(val code: String, var invitee: Int = 0)

class Agent(val id: Int, val owner: Int, val channel: String, val accessToken: String) {
    var name = ""
    var goal = ""
    var domainId = 0
    var tasks = listOf<Map<String, Any?>>()   // {public_agent_id, settings, form_data}
    var language = ""
    var intelligence = 0
    var thinking = 0
    var memory = 0
    var a2aEnabled = false
    var a2aPrice = 0.0
    var a2aTokenId = 0
    var a2aAddress = ""
    var chainId = "eip155:84532"
    val createdAt = now()
    var updatedAt = createdAt
    var builtAt = 0L
    var runAt = 0L
    var builds = 0
    var builtFiles = mapOf<String, String>()  // path -> URL of the last build on this server
    val refinements = mutableListOf<String>()
    fun brief() = mapOf("id" to id, "name" to name, "status" to 1, "goal" to goal)
}

/** One run of an agent: an A2A call (input given) or a local run the app reports. */
class Execution(val id: String, val agent: Agent, val input: String?) {
    var nonce: String? = null
    var stage = "requested"
    var result: Map<String, Any?>? = null
    val answer = CompletableDeferred<Reply>()
}

/** A websocket connection; everything sent to it goes through [out], in order. */
class Conn(@Volatile var user: User, val token: String) {
    val out = Channel<String>(Channel.UNLIMITED)
    val channels: MutableSet<String> = ConcurrentHashMap.newKeySet()
    @Volatile var userEvents = false
}

class StoredFile(val type: String, val bytes: ByteArray)

private class Grant(val clientId: String, val challenge: String, val email: String, val expires: Long)
private class Upload(val type: String, val size: Long, val signature: String)
private class Autopilot(val owner: Int, val domainId: Int, val goal: String, var polls: Int = 0)

fun now() = System.currentTimeMillis() / 1000

/** JSON text of maps and lists; a value met twice is written twice (no fastjson "$ref"). */
fun toJson(value: Any?, vararg features: SerializerFeature): String =
    JSON.toJSONString(value, *features, SerializerFeature.DisableCircularReferenceDetect)
const val CLOSE = "\u0000close"  // put on Conn.out to close the websocket

class Platform(private val url: String, private val catalogue: JSONObject, private val runtimes: Runtimes) {
    private val random = SecureRandom()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val userIds = AtomicInteger()
    private val agentIds = AtomicInteger()
    private val autopilotIds = AtomicInteger()
    val outbox = ConcurrentHashMap<String, String>()                 // e-mail -> last code sent
    private val codes = ConcurrentHashMap<String, Pair<String, Long>>() // e-mail -> code, expiry
    private val users = ConcurrentHashMap<Int, User>()
    private val sessions = ConcurrentHashMap<String, Int>()             // token -> user id
    private val grants = ConcurrentHashMap<String, Grant>()             // OAuth2 code -> grant
    private val agents = ConcurrentHashMap<Int, Agent>()
    private val channels = ConcurrentHashMap<String, MutableList<Map<String, Any?>>>()
    private val executions = ConcurrentHashMap<String, Execution>()
    private val autopilots = ConcurrentHashMap<Int, Autopilot>()
    private val uploads = ConcurrentHashMap<String, Upload>()
    val files = ConcurrentHashMap<String, StoredFile>()                 // served at /files/<key>
    val conns: MutableSet<Conn> = ConcurrentHashMap.newKeySet()

    fun close() = scope.cancel()

    private fun hex(bytes: Int) = ByteArray(bytes).also(random::nextBytes).joinToString("") { "%02x".format(it) }
    private fun uuid() = UUID.randomUUID().toString()

    // ---- users and sessions

    fun requestCode(email: String) {
        val key = email.trim().lowercase()
        if (!Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(key)) throw Fail(400, "invalid e-mail address")
        val code = (100000 + random.nextInt(900000)).toString()
        codes[key] = code to now() + 600
        outbox[key] = code
        // The code is only printed to standard output and kept in outbox, and no e-mail is sent,
        // unlike a real e-mail sign-in, which delivers the code to the address; codes[key] holds
        // it for 600 seconds, and a new request replaces the previous code.
        println("mail to $key: code $code")
    }

    fun signInEmail(email: String, code: String): Map<String, Any?> {
        val key = email.trim().lowercase()
        val sent = codes[key]
        if (sent == null || sent.first != code.trim() || sent.second < now()) throw Fail(400, "wrong or expired verification code")
        codes.remove(key)
        return mapOf("access_token" to newSession(userFor(key)))
    }

    fun authorize(q: (String) -> String?): String {
        val redirect = q("redirect_uri").orEmpty()
        val clientId = q("client_id").orEmpty()
        val challenge = q("code_challenge").orEmpty()
        if (redirect.isEmpty() || clientId.isEmpty()) throw Fail(400, "redirect_uri and client_id are needed")
        if (q("code_challenge_method") != "S256" || challenge.isEmpty()) throw Fail(400, "a code_challenge with method S256 is needed")
        // This stub issues the authorization code at once, with no login or consent step, for the
        // e-mail in the query or DEFAULT_EMAIL. An OAuth2 authorization endpoint authenticates the
        // user before it redirects with a code.
        val email = q("email")?.trim()?.lowercase()?.takeIf { it.isNotEmpty() } ?: DEFAULT_EMAIL
        val code = hex(16)
        grants[code] = Grant(clientId, challenge, email, now() + 300)
        val state = URLEncoder.encode(q("state").orEmpty(), Charsets.UTF_8)
        return redirect + (if ('?' in redirect) "&" else "?") + "code=$code&state=$state"
    }

    fun oauthToken(clientId: String, code: String, verifier: String): Map<String, Any?> {
        val grant = grants.remove(code) ?: throw Fail(400, "unknown or used authorization code")
        if (grant.expires < now()) throw Fail(400, "authorization code expired")
        if (grant.clientId != clientId) throw Fail(400, "client_id does not match the authorization")
        val digest = MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray(Charsets.US_ASCII))
        if (Base64.getUrlEncoder().withoutPadding().encodeToString(digest) != grant.challenge)
            throw Fail(400, "code_verifier does not match the code_challenge")
        return mapOf("access_token" to newSession(userFor(grant.email)))
    }

    fun signOut(token: String) {
        sessions.remove(token)
        conns.filter { it.token == token }.forEach { it.out.trySend(CLOSE) }
    }

    fun userByToken(token: String?): User? = token?.let { sessions[it] }?.let { users[it] }

    fun userByEmail(email: String): User? = users.values.find { it.email == email.trim().lowercase() }

    private fun newSession(user: User) = ("tok_" + hex(20)).also { sessions[it] = user.id }

    @Synchronized
    private fun userFor(email: String): User = userByEmail(email) ?: createUser(email, null)

    /** A user with five invite codes; a user who signed up also gets two invited accounts using two of them. */
    private fun createUser(email: String, invitedWith: Invite?): User {
        val user = User(userIds.incrementAndGet(), email)
        users[user.id] = user
        invitedWith?.invitee = user.id
        repeat(5) { user.invites += Invite(hex(4).uppercase()) }
        if (invitedWith == null) {
            val (local, domain) = email.split("@", limit = 2)
            user.invites.take(2).forEachIndexed { i, invite -> createUser("$local+invited${i + 1}@$domain", invite) }
        }
        return user
    }

    fun user(u: User) = mapOf("user" to u.json())

    fun inviteCodes(u: User) = mapOf("invite_codes" to u.invites.map { mapOf("code" to it.code, "invite_user_id" to it.invitee) })

    // ---- catalogue

    private fun objects(key: String, from: JSONObject = catalogue): List<JSONObject> =
        from.getJSONArray(key).let { a -> (0 until a.size).map { a.getJSONObject(it) } }

    private val app get() = catalogue.getJSONObject("app")
    private fun domainOf(id: Int) = objects("domains").find { it.getIntValue("id") == id }
    private fun publicAgentOf(id: Int) = objects("public_agents").find { it.getIntValue("id") == id }
    private fun tokenOf(id: Int) = objects("tokens").find { it.getIntValue("id") == id }

    fun bootstrap() = mapOf("latest_version" to app.getString("latest_version"),
        "runtime_version" to app.getString("runtime_version"), "deprecated" to app.getBooleanValue("deprecated"))

    fun version(code: String): Map<String, Any?> {
        val v = objects("versions", app).find { it.getString("code") == code } ?: throw Fail(404, "no app version $code")
        return mapOf("version" to mapOf("code" to code, "name" to v.getString("name"), "description" to v.getString("description"),
            "deprecated" to v.getBooleanValue("deprecated"), "download_url" to "$url/download/app/$code", "platform" to 4))
    }

    fun runtimeVersion(code: String): Map<String, Any?> {
        if (code !in app.getJSONArray("runtime_versions").map { it.toString() }) throw Fail(404, "no runtime version $code")
        return mapOf("runtime_version" to mapOf("platform" to 4, "code" to code, "extra_data" to mapOf(
            "dependenciesVersion" to runtimes.dependenciesVersion, "dependenciesUrl" to "$url/files/runtime/dependencies.zip")))
    }

    fun domains() = mapOf("domains" to objects("domains"))

    fun domainAgents(id: Int): Map<String, Any?> {
        domainOf(id) ?: throw Fail(404, "no domain $id")
        val categories = objects("categories").filter { it.getIntValue("domain_id") == id }
        return mapOf("categories" to categories.mapIndexed { i, c ->
            mapOf("category" to mapOf("id" to c.getIntValue("id"), "isExpanded" to (i == 0), "name" to c.getString("name"), "icon" to c.getString("icon")),
                "public_agents" to objects("public_agents").filter { it.getIntValue("category_id") == c.getIntValue("id") })
        })
    }

    fun searchAgents(keyword: String?): Map<String, Any?> {
        val words = words(keyword.orEmpty())
        return mapOf("public_agents" to objects("public_agents").filter { pa ->
            val text = "${pa.getString("name")} ${pa.getString("summary")} ${pa.getString("description")}".lowercase()
            words.all { it in text }
        })
    }

    fun publicAgent(id: Int) = mapOf("public_agent" to (publicAgentOf(id) ?: throw Fail(404, "no public agent $id")))

    fun blockchains() = mapOf("blockchains" to objects("blockchains"))

    /** Tokens with any of the tags (a JSON array like ["x402"], or words); all tokens when none are given. */
    fun tokens(tags: String?): Map<String, Any?> {
        val wanted = tags?.takeIf { it.isNotBlank() }?.let { runCatching { JSON.parseArray(it).map { t -> t.toString() } }.getOrElse { _ -> words(it) } }
        return mapOf("tokens" to objects("tokens").filter { t -> wanted == null || t.getJSONArray("tags").any { it in wanted } })
    }

    private fun words(text: String) = text.lowercase().split(Regex("[^\\p{L}\\p{N}]+")).filter { it.isNotEmpty() }

    // ---- agents

    private fun agentOf(u: User, id: Int) = agents[id]?.takeIf { it.owner == u.id } ?: throw Fail(404, "no agent $id")

    fun listAgents(u: User) = mapOf("agents" to agents.values.filter { it.owner == u.id }.sortedBy { it.id }
        .map { mapOf("id" to it.id, "name" to it.name, "goal" to it.goal, "chatbot_channel_id" to it.channel) })

    /** Creates (id null) or changes an agent from an AgentReq body. */
    fun saveAgent(u: User, id: Int?, b: JSONObject): Map<String, Any?> {
        val domain = domainOf(b.getIntValue("domain_id")) ?: throw Fail(400, "unknown domain_id ${b["domain_id"]}")
        val goal = b.getString("goal")?.trim().orEmpty()
        if (goal.isEmpty()) throw Fail(400, "the goal is empty")
        val tasks = parseTasks(b.getJSONArray("tasks"))
        val (intelligence, thinking, memory) = listOf("intelligence", "thinking", "memory").map { key ->
            val range = domain.getJSONArray("${key}_range").map { (it as Number).toInt() }
            val value = b.getIntValue(key).takeIf { it != 0 } ?: domain.getIntValue("default_$key")
            if (value < range[0] || value > range[1]) throw Fail(400, "$key must be within ${range[0]}..${range[1]}")
            value
        }
        val tokenId = b.getInteger("a2a_price_token_id")?.takeIf { it != 0 }
        if (tokenId != null && tokenOf(tokenId) == null) throw Fail(400, "unknown a2a_price_token_id $tokenId")
        val price = b.getString("a2a_price")?.let { it.toDoubleOrNull()?.takeIf { p -> p >= 0 } ?: throw Fail(400, "bad a2a_price $it") }
        val agent = synchronized(this) {
            val a = if (id == null) newAgent(u) else agentOf(u, id)
            a.name = nameOf(goal)
            a.goal = goal
            a.domainId = domain.getIntValue("id")
            a.tasks = tasks
            a.language = b.getString("language") ?: b.getJSONObject("context")?.getString("language") ?: ""
            a.intelligence = intelligence; a.thinking = thinking; a.memory = memory
            b.getBoolean("a2a_enabled")?.let { a.a2aEnabled = it }
            price?.let { a.a2aPrice = it }
            tokenId?.let { a.a2aTokenId = it }
            a.updatedAt = now()
            a
        }
        if (id == null) {
            postMessage(agent.channel, "system", mapOf("text" to "Agent ${agent.name} created. Goal: ${agent.goal}"))
            pushUser(u.id, "agent_created", agent.id)
        } else pushUser(u.id, "agent_updated", agent.id)
        build(u, agent, announce = true)
        return mapOf("agent" to agent.brief())
    }

    private fun newAgent(u: User): Agent {
        val id = agentIds.incrementAndGet()
        val agent = Agent(id, u.id, "agent-$id-${hex(4)}", "agt_" + hex(20))
        channels[agent.channel] = mutableListOf()
        agents[id] = agent
        return agent
    }

    private fun nameOf(goal: String): String {
        val first = goal.lines().first().split(Regex("(?<=[.!?])\\s")).first().trim().trimEnd('.', '!', '?')
        return if (first.length <= 40) first else first.take(40).substringBeforeLast(' ') + "..."
    }

    private fun parseTasks(array: JSONArray?): List<Map<String, Any?>> = (0 until (array?.size ?: 0)).map { i ->
        val t = array!!.getJSONObject(i)
        val pa = publicAgentOf(t.getIntValue("public_agent_id")) ?: throw Fail(400, "task ${i + 1}: unknown public_agent_id ${t["public_agent_id"]}")
        val form = strings(t.getJSONObject("form_data"))
        for (field in objects("form_fields", pa)) {
            val options = field.getJSONObject("attributes")?.getJSONArray("options")?.map { it.toString() } ?: continue
            val picked = form[field.getString("id")].orEmpty().split(",").map { it.trim() }.filter { it.isNotEmpty() }
            if (picked.size > 1 && field.getString("type") != "multi_select" || picked.any { it !in options })
                throw Fail(400, "task ${i + 1}: ${field.getString("name")} must be one of $options")
        }
        mapOf("public_agent_id" to pa.getIntValue("id"), "settings" to strings(t.getJSONObject("settings")), "form_data" to form)
    }

    private fun strings(o: JSONObject?): Map<String, String> = o?.entries?.associate { it.key to (it.value?.toString() ?: "") } ?: emptyMap()

    fun detail(u: User, id: Int): Map<String, Any?> {
        val a = agentOf(u, id)
        val domain = domainOf(a.domainId)!!
        val supports = a.tasks.map { publicAgentOf(it["public_agent_id"] as Int)!!.getJSONObject("platform_supports") ?: JSONObject() }
        fun supported(key: String) = supports.all { it.getBoolean(key) ?: true }
        return mapOf("agent" to linkedMapOf(
            "id" to a.id, "name" to a.name, "runtime" to "python", "goal" to a.goal, "tasks" to a.tasks,
            "context" to mapOf("language" to a.language), "language" to a.language,
            "intelligence" to a.intelligence, "thinking" to a.thinking, "memory" to a.memory,
            "notes" to a.refinements.joinToString("\n"), "chatbot_channel_id" to a.channel,
            "schedule_interval" to 0, "scheduled_at" to 0, "latest_run_at" to a.runAt, "latest_built_at" to a.builtAt,
            "created_at" to a.createdAt, "updated_at" to a.updatedAt,
            "domain" to mapOf("id" to a.domainId, "name" to domain.getString("name"), "icon" to domain.getString("icon")),
            "platform_supports" to mapOf("cloud" to supported("cloud"), "desktop" to supported("desktop"), "mobile" to supported("mobile")),
            "a2a_enabled" to a.a2aEnabled, "a2a_price" to a.a2aPrice, "a2a_price_token_id" to a.a2aTokenId,
            "a2a_receive_address" to a.a2aAddress, "a2a_card_url" to if (a.a2aEnabled) cardUrl(a) else "",
            "registry_chain_id" to a.chainId, "registry" to if (a.a2aEnabled) registry(a) else null))
    }

    /** The agent's on-chain registration, with addresses derived from its id and chain. */
    private fun registry(a: Agent): Map<String, Any?> {
        // Each address is the first 20 bytes of SHA-256 over "kind:id:chain", so the same agent
        // and chain always give the same value, and nothing is deployed or read from a chain. On
        // an EVM chain, contract addresses come from Keccak-256 over the deployer's data, not from
        // this hash. The fixed "status" of 1 likewise reflects no on-chain state.
        fun address(kind: String) = "0x" + MessageDigest.getInstance("SHA-256")
            .digest("$kind:${a.id}:${a.chainId}".toByteArray()).take(20).joinToString("") { "%02x".format(it) }
        return mapOf("chain_id" to a.chainId, "register_contract_address" to address("register"),
            "account_contract_address" to address("account"), "predict_deterministic_address" to address("predict"),
            "erc8004_contract_address" to address("erc8004"), "erc8004_agent_id" to a.id.toString(), "status" to 1)
    }

    private fun cardUrl(a: Agent) = "$url/a2a/agent/${a.id}/card.json"

    fun runtime(u: User, id: Int) = mapOf("runtime" to runtimeOf(agentOf(u, id), emptyMap()))

    private fun runtimeOf(a: Agent, extraEnv: Map<String, String>): Map<String, Any?> {
        val (env, secrets) = settings(a)
        return mapOf("runtime" to "python", "files" to a.builtFiles, "artifacts" to specTasks(a).map { it["artifact"] },
            "env" to env + extraEnv, "secrets" to secrets)
    }

    /** The agent's environment and secrets: its own names plus the task settings (secret ones apart). */
    private fun settings(a: Agent): Pair<Map<String, String>, Map<String, String>> {
        val env = linkedMapOf("AGENT_ID" to a.id.toString(), "AGENT_NAME" to a.name, "AGENT_LANGUAGE" to a.language)
        val secrets = linkedMapOf<String, String>()
        for (task in a.tasks) {
            val given = task["settings"] as Map<*, *>
            for (field in objects("setting_fields", publicAgentOf(task["public_agent_id"] as Int)!!)) {
                val key = field.getString("id")
                val attributes = field.getJSONObject("attributes") ?: JSONObject()
                val value = given[key]?.toString() ?: attributes.getString("value") ?: ""
                if (attributes.getBooleanValue("secret")) secrets[key] = value else if (value.isNotEmpty()) env[key] = value
            }
        }
        return env to secrets
    }

    /** The spec's tasks: what each step does (the director's action), on what input, into which artifact. */
    private fun specTasks(a: Agent): List<Map<String, Any?>> {
        if (a.tasks.isEmpty()) return listOf(mapOf("step" to 1, "name" to "Goal notes", "action" to "collect",
            "input" to a.goal, "options" to emptyMap<String, String>(), "settings" to emptyList<String>(), "artifact" to "notes.md"))
        val used = mutableSetOf<String>()
        return a.tasks.mapIndexed { i, task ->
            val pa = publicAgentOf(task["public_agent_id"] as Int)!!
            val form = task["form_data"] as Map<*, *>
            val options = objects("form_fields", pa).filter { it.getString("id") != "task" }.associate { f ->
                f.getString("id") to (form[f.getString("id")]?.toString() ?: f.getJSONObject("attributes")?.getString("value") ?: "")
            }
            val artifact = pa.getString("artifact").let { if (used.add(it)) it else "${i + 1}_$it".also(used::add) }
            linkedMapOf("step" to i + 1, "public_agent_id" to pa.getIntValue("id"), "name" to pa.getString("name"),
                "summary" to pa.getString("summary"), "action" to pa.getString("action"), "input" to form["task"]?.toString().orEmpty(),
                "options" to options, "settings" to objects("setting_fields", pa).map { it.getString("id") }, "artifact" to artifact)
        }
    }

    private fun specFiles(a: Agent): Map<String, String> {
        val tasks = specTasks(a)
        val spec = linkedMapOf("spec_version" to 1,
            "agent" to linkedMapOf("id" to a.id, "name" to a.name, "goal" to a.goal, "language" to a.language,
                "intelligence" to a.intelligence, "thinking" to a.thinking, "memory" to a.memory),
            "domain" to mapOf("id" to a.domainId, "name" to domainOf(a.domainId)!!.getString("name")),
            "tasks" to tasks, "refinements" to a.refinements, "artifacts" to tasks.map { it["artifact"] })
        // JSON is also YAML, so the director reads it with Python's json module.
        return mapOf("specs/basic.yaml" to toJson(spec, SerializerFeature.PrettyFormat) + "\n")
    }

    /** local_build (refinement null) and local_refine: the spec files for the app's own build; the platform builds too, quietly. */
    fun localBuild(u: User, id: Int, refinement: String?): Map<String, Any?> {
        val a = agentOf(u, id)
        if (refinement != null) {
            if (refinement.isBlank()) throw Fail(400, "the refinement message is empty")
            synchronized(a) { a.refinements += refinement.trim(); a.updatedAt = now() }
        }
        val spec = build(u, a, announce = false)
        return linkedMapOf("agentId" to a.id, "runtime" to "python", "director" to "stand-in director 1",
            "files" to spec, "env" to settings(a).first, "access_token" to a.accessToken,
            "artifacts" to specTasks(a).map { it["artifact"] })
    }

    /**
     * The platform's build of a saved agent, whose files runtime.files then names; [announce] pushes
     * agent_building and agent_built, on which the app builds the agent itself. Returns the spec files.
     */
    private fun build(u: User, a: Agent, announce: Boolean): Map<String, String> {
        val spec = specFiles(a)
        val build = synchronized(a) { ++a.builds }
        if (announce) pushUser(u.id, "agent_building", a.id)
        scope.launch(Dispatchers.IO) {
            val built = runtimes.build("agent-${a.id}-$build", spec)
            if (built != null) synchronized(a) {
                a.builtFiles = built.keys.associateWith { path ->
                    files["build/${a.id}/$build/$path"] = StoredFile(typeOf(path), built[path]!!)
                    "$url/files/build/${a.id}/$build/$path"
                }
                a.builtAt = now()
            }
            if (announce) pushUser(u.id, "agent_built", a.id, success = built != null)
        }
        return spec
    }

    fun duplicate(u: User, id: Int): Map<String, Any?> {
        val a = agentOf(u, id)
        val copy = newAgent(u).apply {
            name = "${a.name} (copy)"; goal = a.goal; domainId = a.domainId; tasks = a.tasks; language = a.language
            intelligence = a.intelligence; thinking = a.thinking; memory = a.memory; chainId = a.chainId
            refinements += a.refinements
        }
        postMessage(copy.channel, "system", mapOf("text" to "Agent ${copy.name} created as a copy of agent ${a.id}. Goal: ${copy.goal}"))
        pushUser(u.id, "agent_created", copy.id)
        return mapOf("agent" to copy.brief())
    }

    fun delete(u: User, id: Int) {
        val a = agentOf(u, id)
        agents.remove(id)
        channels.remove(a.channel)
        conns.forEach { it.channels.remove(a.channel) }
        executions.values.filter { it.agent === a && !it.answer.isCompleted }
            .forEach { it.answer.complete(Reply(410, 410, "agent ${a.id} was deleted", null)) }
        pushUser(u.id, "agent_deleted", id)
    }

    fun localExecute(u: User, id: Int): Map<String, Any?> {
        val e = Execution(uuid(), agentOf(u, id), null)
        executions[e.id] = e
        return mapOf("request_id" to e.id)
    }

    fun localFinish(u: User, id: Int, requestId: String, b: JSONObject) {
        val e = executions[requestId]?.takeIf { it.input == null && it.agent === agentOf(u, id) }
            ?: throw Fail(404, "no local run $requestId of agent $id")
        synchronized(e) {
            if (e.stage == "finished") throw Fail(409, "local run $requestId is already finished")
            finish(e, b)
        }
    }

    /** Records a run's outcome; its artifacts (file name -> content) become the agent's files. */
    private fun finish(e: Execution, b: JSONObject) {
        val exitCode = b.getInteger("exit_code") ?: throw Fail(400, "exit_code is missing")
        val artifacts = strings(b.getJSONObject("artifacts"))
        artifacts.keys.forEach(::checkName)
        artifacts.forEach { (name, content) -> files["agent/${e.agent.id}/$name"] = StoredFile(typeOf(name), content.toByteArray()) }
        e.result = linkedMapOf("exit_code" to exitCode,
            "stdout" to (b.getString("stdout") ?: ""), "stderr" to (b.getString("stderr") ?: ""), "artifacts" to artifacts)
        e.stage = "finished"
        e.agent.runAt = now()
    }

    /** What the local and A2A runs of an agent reported, oldest first. */
    fun runs(agentId: Int) = executions.values.filter { it.agent.id == agentId && it.result != null }
        .map { mapOf("request_id" to it.id, "a2a" to (it.input != null), "input" to it.input) + it.result!! }

    private fun checkName(name: String) {
        if (name.isBlank() || name.startsWith("/") || name.split('/', '\\').any { it == ".." }) throw Fail(400, "bad file name $name")
    }

    fun upload(u: User, id: Int, b: JSONObject): Map<String, Any?> {
        agentOf(u, id)
        val type = b.getString("content_type")?.takeIf { '/' in it } ?: throw Fail(400, "content_type is missing")
        val size = b.getLongValue("file_size")
        if (size <= 0 || size > 20 shl 20) throw Fail(400, "file_size must be 1 byte to 20 MB")
        val key = uuid()
        uploads[key] = Upload(type, size, hex(16))
        return mapOf("url" to "$url/files/upload/$key", "presigned_url" to "$url/upload/$key?signature=${uploads[key]!!.signature}")
    }

    fun putUpload(key: String, signature: String?, bytes: ByteArray) {
        val up = uploads[key] ?: throw Fail(404, "no pending upload $key")
        if (up.signature != signature) throw Fail(403, "bad signature")
        if (bytes.size.toLong() != up.size) throw Fail(400, "expected ${up.size} bytes, got ${bytes.size}")
        files["upload/$key"] = StoredFile(up.type, bytes)
        uploads.remove(key)
    }

    fun download(u: User, id: Int, filename: String?): Map<String, Any?> {
        agentOf(u, id)
        val name = filename.orEmpty().also(::checkName)
        if (files["agent/$id/$name"] == null) throw Fail(404, "agent $id has no file $name")
        return mapOf("url" to "$url/files/agent/$id/" + name.split('/').joinToString("/") { URLEncoder.encode(it, Charsets.UTF_8).replace("+", "%20") })
    }

    fun configA2A(u: User, id: Int, b: JSONObject): Map<String, Any?> {
        val a = agentOf(u, id)
        val enable = b.getBooleanValue("enable")
        val address = b.getString("receive_address").orEmpty()
        if (enable) {
            if (tokenOf(b.getIntValue("price_token_id")) == null) throw Fail(400, "unknown price_token_id ${b["price_token_id"]}")
            if (b.getDoubleValue("price") < 0) throw Fail(400, "the price is negative")
            if (address.isNotEmpty() && !Regex("0x[0-9a-fA-F]{40}").matches(address)) throw Fail(400, "bad receive_address $address")
        }
        synchronized(a) {
            a.a2aEnabled = enable
            if (enable) { a.a2aTokenId = b.getIntValue("price_token_id"); a.a2aPrice = b.getDoubleValue("price"); a.a2aAddress = address }
            a.updatedAt = now()
        }
        pushUser(u.id, "agent_updated", a.id)
        return mapOf("a2a_card_url" to cardUrl(a))
    }

    fun card(id: Int): Map<String, Any?> {
        val a = agents[id]?.takeIf { it.a2aEnabled } ?: throw Fail(404, "agent $id takes no A2A calls")
        val token = tokenOf(a.a2aTokenId)
        return linkedMapOf("name" to a.name, "description" to a.goal, "url" to "$url/a2a/agent/${a.id}",
            "input" to "POST {\"input\": \"<text>\"}", "skills" to specTasks(a).map { it["name"] },
            "price" to a.a2aPrice, "price_token" to token?.let { mapOf("symbol" to it["symbol"], "chain_id" to it["chain_id"],
                "contract_address" to it["contract_address"]) },
            "receive_address" to a.a2aAddress, "registry_chain_id" to a.chainId)
    }

    fun registryChain(u: User, id: Int, chainId: String) {
        val a = agentOf(u, id)
        // "all": the app's All entry, registration on every chain listed
        if (chainId != "all" && objects("blockchains").none { it.getString("chain_id") == chainId }) throw Fail(400, "unknown chain_id $chainId")
        a.chainId = chainId
        a.updatedAt = now()
        pushUser(u.id, "agent_updated", a.id)
    }

    // ---- autopilot: picks the domain's active public agents whose texts share words with the goal

    fun autopilot(u: User, b: JSONObject): Map<String, Any?> {
        val domainId = b.getIntValue("domain_id")
        domainOf(domainId) ?: throw Fail(400, "unknown domain_id $domainId")
        val goal = b.getString("goal")?.trim().orEmpty()
        if (goal.isEmpty()) throw Fail(400, "the goal is empty")
        val id = autopilotIds.incrementAndGet()
        autopilots[id] = Autopilot(u.id, domainId, goal)
        return mapOf("task_id" to id)
    }

    fun autopilotTask(u: User, id: Int): Map<String, Any?> {
        val t = autopilots[id]?.takeIf { it.owner == u.id } ?: throw Fail(404, "no autopilot task $id")
        if (++t.polls == 1) return mapOf("status" to 0, "goal" to t.goal)
        fun stems(text: String) = words(text).filter { it.length >= 4 && it !in STOP_WORDS }.map { it.take(5) }.toSet()
        val goalStems = stems(t.goal)
        val picked = objects("public_agents").filter {
            it.getIntValue("domain_id") == t.domainId && it.getIntValue("status") == 1 &&
                stems("${it.getString("name")} ${it.getString("summary")} ${it.getString("description")}").any(goalStems::contains)
        }
        fun defaults(fields: List<JSONObject>) = fields.mapNotNull { f ->
            f.getJSONObject("attributes")?.getString("value")?.let { f.getString("id") to it }
        }.toMap()
        return mapOf("status" to if (picked.isEmpty()) 2 else 1, "goal" to t.goal, "tasks" to picked.map { pa ->
            mapOf("public_agent_id" to pa.getIntValue("id"), "settings" to defaults(objects("setting_fields", pa)),
                "form_data" to defaults(objects("form_fields", pa)) + ("task" to t.goal))
        })
    }

    // ---- A2A: another party calls an agent; the owner's app runs it and reports back

    suspend fun a2aCall(agentId: Int, input: String, timeoutMs: Long): Reply {
        val a = agents[agentId] ?: return Reply(404, 404, "no agent $agentId", null)
        if (!a.a2aEnabled) return Reply(403, 403, "agent $agentId takes no A2A calls", null)
        val e = Execution(uuid(), a, input)
        executions[e.id] = e
        pushUser(a.owner, "agent_execution_request", a.id, e.id)
        return withTimeoutOrNull(timeoutMs) { e.answer.await() }
            ?: Reply(504, 504, "agent $agentId did not answer within ${timeoutMs / 1000} s", mapOf("request_id" to e.id))
                .also { synchronized(e) { if (e.stage != "finished") e.stage = "timed out" } }
    }

    private fun a2aExecution(u: User, agentId: Int, requestId: String, nonce: String?): Execution {
        val e = executions[requestId]?.takeIf { it.input != null && it.agent === agentOf(u, agentId) }
            ?: throw Fail(404, "no A2A request $requestId for agent $agentId")
        if (nonce.isNullOrEmpty()) throw Fail(400, "the nonce is missing")
        synchronized(e) {
            if (e.nonce == null) e.nonce = nonce else if (e.nonce != nonce) throw Fail(403, "the nonce does not match")
            if (e.stage == "finished" || e.stage == "timed out") throw Fail(409, "A2A request $requestId is ${e.stage}")
        }
        return e
    }

    fun executionInfo(u: User, agentId: Int, requestId: String, nonce: String?): Map<String, Any?> {
        val e = a2aExecution(u, agentId, requestId, nonce)
        return runtimeOf(e.agent, mapOf("A2A_REQUEST_ID" to e.id, "A2A_INPUT" to e.input!!))
    }

    /** acquired, started and finished, in that order. */
    fun executionStage(u: User, agentId: Int, requestId: String, stage: String, b: JSONObject) {
        val e = a2aExecution(u, agentId, requestId, b.getString("nonce"))
        synchronized(e) {
            val from = mapOf("acquired" to setOf("requested"), "started" to setOf("acquired", "confirmed"), "finished" to setOf("started"))
            val allowed = from[stage] ?: throw Fail(404, "unknown stage $stage")
            if (e.stage !in allowed) throw Fail(409, "A2A request $requestId is ${e.stage}, cannot be $stage")
            if (stage == "finished") finish(e, b) else e.stage = stage
        }
        when (stage) {
            "acquired" -> {
                pushUser(u.id, "agent_execution_acquired", agentId, e.id)
                scope.launch {  // the platform confirms the acquisition a moment later
                    delay(200)
                    synchronized(e) { if (e.stage == "acquired") e.stage = "confirmed" else return@launch }
                    pushUser(u.id, "agent_execution_confirmed", agentId, e.id)
                }
            }
            "started" -> pushUser(u.id, "agent_execution_started", agentId, e.id)
            "finished" -> e.answer.complete(Reply(200, 0, "", e.result))
        }
    }

    // ---- chat channels and the websocket

    /** Stores a message in a channel and pushes it to the channel's subscribers. */
    fun postMessage(channel: String, msgType: String, content: Map<String, Any?>,
                    from: Map<String, Any?> = SYSTEM_USER, id: String? = null): Map<String, Any?> {
        if (msgType !in setOf("text", "system", "interactive", "file")) throw Fail(400, "msg_type must be text, system, interactive or file")
        val list = channels[channel] ?: throw Fail(404, "no channel $channel")
        val message = linkedMapOf("id" to (id?.takeIf { it.isNotEmpty() } ?: uuid()), "msg_type" to msgType,
            "content" to content, "user" to from, "timestamp" to now())
        synchronized(list) { list += message }
        val push = toJson(mapOf("jsonrpc" to "2.0", "method" to "subscribe_chatbot",
            "params" to mapOf("channel" to channel, "message" to message)))
        conns.filter { channel in it.channels }.forEach { it.out.trySend(push) }
        return message
    }

    fun messages(channel: String): List<Map<String, Any?>> = channels[channel]?.let { synchronized(it) { it.toList() } } ?: emptyList()

    private fun pushUser(userId: Int, event: String, agentId: Int, requestId: String? = null, success: Boolean? = null) {
        val payload = mapOf("agent_id" to agentId, "request_id" to requestId, "trace_id" to hex(8), "success" to success)
        val push = toJson(mapOf("jsonrpc" to "2.0", "method" to "subscribe_user",
            "params" to mapOf("user_id" to userId, "event_type" to event, "payload" to payload)))
        conns.filter { it.user.id == userId && it.userEvents }.forEach { it.out.trySend(push) }
    }

    /** One websocket text frame from [conn]; returns the answer to send, if any. */
    fun rpc(conn: Conn, text: String): String? {
        val m = runCatching { JSON.parseObject(text) }.getOrNull() ?: return rpcError(null, -32700, "parse error")
        if (m.getString("msg_type") == "ping") return "{\"msg_type\":\"pong\"}"
        val id = m["id"]
        val p = m.getJSONObject("params") ?: JSONObject()
        val ok = mapOf("ok" to true)
        val result: Any = try {
            when (m.getString("method")) {
                "auth" -> { conn.user = userByToken(p.getString("access_token")) ?: throw Fail(401, "unauthorized"); ok }
                "subscribe_user" -> { conn.userEvents = true; ok }
                "subscribe_chatbot" -> { conn.channels += owned(conn, p); ok }
                "chatbot_history" -> {
                    val limit = p.getIntValue("limit").takeIf { it > 0 } ?: 50
                    owned(conn, p).map { mapOf("channel" to it, "messages" to messages(it).takeLast(limit)) }
                }
                "chatbot_send_message" -> { sendMessage(conn, p); ok }
                else -> throw Fail(-32601, "method not found")
            }
        } catch (e: Fail) {
            return rpcError(id, e.code, e.message)
        }
        return toJson(mapOf("jsonrpc" to "2.0", "result" to result, "id" to id))
    }

    private fun rpcError(id: Any?, code: Int, message: String?) =
        "{\"jsonrpc\":\"2.0\",\"error\":{\"code\":$code,\"message\":${toJson(message)}},\"id\":${toJson(id)}}"

    private fun owned(conn: Conn, p: JSONObject): List<String> {
        val mine = agents.values.filter { it.owner == conn.user.id }.map { it.channel }.toSet()
        return p.getJSONArray("channels")?.map { it.toString() }?.filter { it in mine } ?: emptyList()
    }

    /** A user's message; a reply to an interactive message is stored as text (what was typed, or the button's text). */
    private fun sendMessage(conn: Conn, p: JSONObject) {
        val channel = p.getString("channel")
        if (channel !in owned(conn, JSONObject(mapOf("channels" to listOf(channel))))) throw Fail(-32602, "unknown channel $channel")
        val message = p.getJSONObject("message") ?: throw Fail(-32602, "message is missing")
        val content = message.getJSONObject("content") ?: JSONObject()
        val stored = if (message.getString("msg_type") == "reply") {
            val payload = content.getJSONObject("payload") ?: JSONObject()
            val replyTo = content.getString("reply_msg_id")
            val text = listOf("input", "textarea", "url").firstNotNullOfOrNull { payload.getString(it)?.takeIf(String::isNotEmpty) }
                ?: buttonText(channel, replyTo, payload.getString("id"))
                ?: throw Fail(-32602, "the reply has no text and names no button of message $replyTo")
            mapOf("text" to text, "reply_msg_id" to replyTo)
        } else mapOf("text" to (content.getString("text")?.takeIf(String::isNotEmpty) ?: throw Fail(-32602, "the message has no text")))
        val u = conn.user
        postMessage(channel, "text", stored, mapOf("user_type" to 1, "id" to u.id, "name" to u.email), message.getString("id"))
    }

    private fun buttonText(channel: String, messageId: String?, buttonId: String?): String? {
        val content = messages(channel).find { it["id"] == messageId }?.get("content") as? Map<*, *> ?: return null
        return (content["buttons"] as? List<*>)?.map { JSON.toJSON(it) as JSONObject }
            ?.find { it.getString("id") == buttonId }?.getString("text")
    }

    companion object {
        const val DEFAULT_EMAIL = "local-user@example.com"
        val SYSTEM_USER = mapOf("user_type" to 0, "id" to 0, "name" to "system")
        private val STOP_WORDS = setOf("about", "that", "this", "with", "from", "into", "your", "their", "what", "have", "want", "need", "make", "every")

        fun typeOf(name: String) = when (name.substringAfterLast('.', "").lowercase()) {
            "md" -> "text/markdown; charset=utf-8"; "txt", "log", "py", "yaml", "csv" -> "text/plain; charset=utf-8"
            "json" -> "application/json"; "html" -> "text/html; charset=utf-8"; "png" -> "image/png"
            "jpg", "jpeg" -> "image/jpeg"; "svg" -> "image/svg+xml"; "zip" -> "application/zip"
            else -> "application/octet-stream"
        }
    }
}
