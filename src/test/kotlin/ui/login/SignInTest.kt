/*
 * Drives both sign-in paths against the test server and checks what ends up in UserHelper's shared
 * state and in the user database. Browser sign-in is followed from the authorization link the view
 * model opens, through the logged link and the page's redirect, to the code exchange. E-mail
 * sign-in uses the code the server last mailed. Each test begins signed out, and restore cancels
 * the event collectors, empties the database and puts back the user state saved beforehand.
 * waitUntil is shared with other test classes and is the polling step every asynchronous check
 * relies on.
 */
package ui.login

import config.AppConfig
import db.UserDbHelper
import java.io.File
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import repository.HttpRepository
import support.TestEnv
import ui.base.IViewEvent
import ui.base.BaseViewModel
import ui.helper.UserHelper
import utils.BrowserOpener
import utils.UriUtil
import utils.pkce.CodeChallenge
import utils.pkce.CodeVerifier

/** Sign-in by the browser (OAuth2 + PKCE), by e-mail code, and the sign-in screen's links. */
class SignInTest {
    // Tests run headless: BrowserOpener hands links to `xdg-open`, which the build points at the
    // stand-in (stubs/bin/xdg-open) that logs each one here and starts no app instance.
    private val opened = File(System.getenv("XDG_OPEN_LOG"))
    private val http = HttpClient.newHttpClient()
    /**
     * The user state found before the test, handed back in restore.
     */
    private var before = UserHelper.ViewState()
    /**
     * Collectors launched by collect run here and are cancelled together after each test.
     */
    private val collectors = CoroutineScope(Dispatchers.IO)

    @BeforeTest
    fun signedOut() {
        before = TestEnv.signedOut()
    }

    @AfterTest
    fun restore() {
        collectors.cancel()
        UserDbHelper.deleteAll()
        UserHelper.viewStateFlow.value = before
    }

    @Test
    fun `browser sign-in - the redirect's code is exchanged and the user stored`() {
        val email = "oauth2-signin@example.com"
        val vm = LoginOAuth2ViewModel(HttpRepository())
        vm.onAction(LoginOAuth2ViewModel.UiAction.GetAuthorizationCode)
        waitUntil { vm.state.value.oauth2 != null }
        val auth = vm.state.value.oauth2!!
        // the page the app opened, answered as the browser would (the stand-in picks the account)
        var url: String? = null
        // The link is logged by a separate process, so the log is polled until a line carrying
        // this request's state turns up. The lambda stores the match in url and reports whether
        // there was one.
        waitUntil { url = openedUrl("state=${auth.state}"); url != null }
        // Appending email picks the account; the page answers with a redirect whose Location is
        // the app's link.
        val link = URI(redirect("$url&email=$email"))
        val query = UriUtil.parseQuery(link)
        assertEquals("agentics://oauth2", "${link.scheme}://${link.host}")
        // The link carries back the same state that was sent, which is what the screen compares
        // before logging in.
        assertEquals(auth.state, query["state"])

        vm.onAction(LoginOAuth2ViewModel.UiAction.Login(query.getValue("code")))
        waitUntil { UserHelper.viewStateFlow.value.user != null }
        val user = UserHelper.viewStateFlow.value.user!!
        assertEquals(email, user.email)
        assertTrue(user.id > 0 && user.access_token.isNotEmpty(), "$user")
        // The database row is written after the in-memory user is set, so it is polled for as
        // well: exactly one row, equal to the signed-in user.
        waitUntil { UserDbHelper.getAllUsers() == listOf(user) }
    }

    @Test
    fun `browser sign-in - a code the server didn't give is an error and stores no user`() {
        val vm = LoginOAuth2ViewModel(HttpRepository())
        val events = collect(vm)
        vm.onAction(LoginOAuth2ViewModel.UiAction.GetAuthorizationCode)
        waitUntil { vm.state.value.oauth2 != null }
        vm.onAction(LoginOAuth2ViewModel.UiAction.Login("not-a-code"))
        waitUntil { events.isNotEmpty() }
        // single() also proves that exactly one event was sent.
        assertEquals(LoginOAuth2ViewModel.ViewEvent.LoginError("unknown or used authorization code"), events.single())
        assertNull(UserHelper.viewStateFlow.value.user)
        assertEquals(emptyList(), UserDbHelper.getAllUsers())
    }

    @Test
    fun `the redirect's state and code are read from the link - none when it lacks them`() {
        // the screen logs in only when the link's state equals the pending one
        assertEquals(mapOf("code" to "c0de", "state" to "s-t_8"), UriUtil.parseQuery(URI("agentics://oauth2?code=c0de&state=s-t_8")))
        // A missing parameter is simply absent from the map, and a link without a query gives an
        // empty map.
        assertNull(UriUtil.parseQuery(URI("agentics://oauth2?code=c0de"))["state"])
        assertEquals(emptyMap(), UriUtil.parseQuery(URI("agentics://oauth2")))
    }

    @Test
    fun `PKCE - the S256 challenge of RFC 7636's example and a fresh verifier's form`() {
        assertEquals("E9Melhoa2OwvFrEMTJguCHaoeK1t8URWbuGJSstw-cM",
            CodeChallenge.computeS256Challenge("dBjftJeZ4CVP-mB92K27uhbUJU1p1r_wW1gFWFOEjXk"))
        val verifier = CodeVerifier.generateVerifier()
        // The verifier is 43 characters of the URL-safe Base64 alphabet with no padding, and two
        // calls must differ, so it is not a fixed value.
        assertTrue(verifier.matches(Regex("[A-Za-z0-9_-]{43}")), verifier)
        assertTrue(verifier != CodeVerifier.generateVerifier())
    }

    @Test
    fun `e-mail sign-in - the mailed code signs in and the user is stored`() {
        val email = "email-signin@example.com"
        val vm = LoginViewModel(HttpRepository())
        val events = collect(vm)
        vm.onAction(LoginViewModel.UiAction.UpdateEmail(email))
        vm.onAction(LoginViewModel.UiAction.GetEmailCode)
        // The code request must have succeeded before the server holds a code that can be read
        // back.
        waitUntil { LoginViewModel.ViewEvent.GetEmailCodeSuccess in events }
        vm.onAction(LoginViewModel.UiAction.UpdateCode(TestEnv.server.lastCode(email)!!))
        vm.onAction(LoginViewModel.UiAction.Login)
        waitUntil { events.any { it is LoginViewModel.ViewEvent.LoginSuccess } }
        // what LoginScreen does with the event
        val user = events.filterIsInstance<LoginViewModel.ViewEvent.LoginSuccess>().single().user
        // The view model only reports success; storing the user is UserHelper's job, so the test
        // takes that step itself.
        UserHelper.onAction(UserHelper.UiAction.UpdateUser(user))
        waitUntil { UserDbHelper.getAllUsers().map { it.email } == listOf(email) }
        assertEquals(user, UserHelper.viewStateFlow.value.user)
        assertTrue(user.access_token.isNotEmpty())
    }

    @Test
    fun `e-mail sign-in - empty and malformed addresses are told apart, a wrong code is refused`() {
        // An address whose domain has no dot counts as malformed, which is a different result from
        // an empty one.
        assertEquals(EmailValidType.EMPTY_EMAIL, LoginViewModel.ViewState(email = "").validateEmail())
        assertEquals(EmailValidType.INVALID_EMAIL, LoginViewModel.ViewState(email = "bob@nowhere").validateEmail())
        assertEquals(EmailValidType.WELL_EMAIL, LoginViewModel.ViewState(email = "bob@nowhere.example").validateEmail())

        val email = "email-wrong-code@example.com"
        val vm = LoginViewModel(HttpRepository())
        val events = collect(vm)
        vm.onAction(LoginViewModel.UiAction.UpdateEmail(email))
        // No code was requested for this address, so any code is refused.
        vm.onAction(LoginViewModel.UiAction.UpdateCode("000000"))
        vm.onAction(LoginViewModel.UiAction.Login)
        waitUntil { events.isNotEmpty() }
        assertEquals(LoginViewModel.ViewEvent.LoginError("wrong or expired verification code"), events.single())
    }

    @Test
    fun `sign-up link - the host's site is handed to the browser and answers`() {
        val url = AppConfig.getHost().url
        BrowserOpener.openUrl(url)
        // The log line ends with " open " and the URL, the same marker openedUrl looks for; the
        // 200 then shows the host's site answers.
        waitUntil { opened.exists() && opened.readLines().any { it.endsWith(" open $url") } }
        assertEquals(200, http.send(HttpRequest.newBuilder(URI(url)).build(), HttpResponse.BodyHandlers.discarding()).statusCode())
    }

    /**
     * Lines without the marker become empty strings, and the last matching line is taken, so a
     * later open with the same state wins. The result is null until the log file exists.
     */
    private fun openedUrl(containing: String): String? = if (!opened.exists()) null else
        opened.readLines().map { it.substringAfter(" open ", "") }.lastOrNull { containing in it }

    /** The Location the page answers with (the client doesn't follow redirects). */
    private fun redirect(url: String): String =
        http.send(HttpRequest.newBuilder(URI(url)).build(), HttpResponse.BodyHandlers.discarding())
            .headers().firstValue("Location").orElseThrow()

    /** The view model's events from now on (its flow keeps none for late collectors). */
    private fun <E : IViewEvent> collect(vm: BaseViewModel<*, E>): MutableList<E> {
        // Synchronized because events are appended on an IO thread while the test thread reads
        // them.
        val events = java.util.Collections.synchronizedList(mutableListOf<E>())
        // UNDISPATCHED runs the coroutine up to its first suspension inside collect before launch
        // returns, so the subscription exists before the test triggers any action.
        collectors.launch(start = CoroutineStart.UNDISPATCHED) { vm.events.collect { events += it } }
        return events
    }
}

/**
 * Polls condition every 50 ms. A condition that is already true returns at once, and one still
 * false after timeoutMs (15 s by default) fails through check with an IllegalStateException. The
 * condition runs on the calling thread, so the deadline is only checked between its runs.
 */
internal fun waitUntil(timeoutMs: Long = 15_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "not reached in $timeoutMs ms" }
        Thread.sleep(50)
    }
}
