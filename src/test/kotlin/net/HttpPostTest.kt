/*
 * Tests POST calls against throwaway local HttpServer instances on free ports. server() starts one
 * whose handler counts each request and either answers or blocks on the shared latch, which stop()
 * releases after every test before shutting the servers down. logged() sends System.out to a
 * buffer while a call that is expected to fail runs, then restores it. The tests check that an
 * unanswered request is made only once, and that the execution-info call logs its body but not the
 * token when the port is closed or the reply is not JSON.
 */
package net

import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.runBlocking
import repository.GetExecutionA2AInfoExecutePost

/** POSTs to a plain local server: when one is sent again, and what their logs carry. */
class HttpPostTest {
    private val token = "tok_0123456789abcdef0123"
    private val servers = mutableListOf<HttpServer>()
    private val ended = CountDownLatch(1)

    @AfterTest
    fun stop() {
        // Releasing the latch first lets handlers parked in ended.await() finish before their
        // server stops.
        ended.countDown()
        servers.forEach { it.stop(0) }
    }

    /** A server that reads and counts each request, then answers [reply], or holds it unanswered till the test ends when null. */
    private fun server(reply: String?, requests: AtomicInteger = AtomicInteger()): String {
        val server = HttpServer.create(InetSocketAddress("localhost", 0), 0)
        // Each exchange runs on its own daemon thread, so a held request neither blocks others nor
        // keeps the JVM alive.
        server.executor = Executor { thread(isDaemon = true) { it.run() } }
        server.createContext("/") { exchange ->
            exchange.requestBody.readBytes()
            requests.incrementAndGet()
            // Once released, a held request is answered 200 with an empty body.
            if (reply == null) ended.await()
            exchange.sendResponseHeaders(200, 0)
            exchange.responseBody.write(reply.orEmpty().toByteArray())
            exchange.close()
        }
        servers += server.apply { start() }
        return "http://localhost:${server.address.port}/v1/agent/1/execution/r1"
    }

    /** What the app logs (AppLog writes to standard output) while [block] runs; its failure is expected. */
    private fun logged(block: suspend () -> Unit): String {
        val out = System.out
        val buffer = ByteArrayOutputStream()
        System.setOut(PrintStream(buffer, true))
        try {
            // runCatching captures the failure so the assertion can require it, and the finally
            // restores standard output even if that assertion throws.
            assertTrue(runCatching { runBlocking { block() } }.isFailure)
        } finally {
            System.setOut(out)
        }
        return buffer.toString()
    }

    private suspend fun a2aInfo(url: String) = GetExecutionA2AInfoExecutePost(url, mapOf("nonce" to "n1"), token)
        .invoke(FlowCollector {})

    @Test
    fun `a POST that timed out after the server received it is not sent again`() {
        val requests = AtomicInteger()
        val url = server(null, requests)
        // ends at the client's 20 s timeout
        logged { HttpUtils.post<Any>(url, mapOf("name" to "a"), token).collect {} }
        // A count of 1 shows the request was not sent again after the timeout.
        assertEquals(1, requests.get())
    }

    @Test
    fun `the execution info POST logs its body, not the token, when the server can't be reached`() {
        // Binding port 0 and closing the socket at once leaves a free port with no listener, so
        // the connection is refused.
        val port = ServerSocket(0).use { it.localPort }
        val log = logged { a2aInfo("http://localhost:$port/v1/agent/1/execution/r1") }
        assertTrue(log.contains("Request Body: {\"nonce\":\"n1\"}"), log)
        assertFalse(log.contains(token), log)
    }

    @Test
    fun `the execution info POST logs its body, not the token, when the answer isn't JSON`() {
        val log = logged { a2aInfo(server("not json")) }
        assertTrue(log.contains("Parse Error") && log.contains("Request Body: {\"nonce\":\"n1\"}"), log)
        assertFalse(log.contains(token), log)
    }
}
