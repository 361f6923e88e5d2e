/*
 * Renders the browser-based sign-in screen and drives the OAuth2 flow from the UI side. The
 * sign-in button sends GetAuthorizationCode to LoginOAuth2ViewModel, whose view state then holds
 * the pending oauth2 state. The redirect URL later arrives through CommonHelper's receivedUrl, and
 * its state and code are checked before a Login action is sent. Login errors come back as
 * view-model events and are shown as toasts. Once UserHelper's flow holds a user, the screen
 * replaces itself with HomeScreen. A hidden ten-click gesture on the logo switches the backend
 * host, saves the choice and ends the process.
 */
package ui.login

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.onClick
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Card
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import config.AppConfig
import config.CommonSharedPreferences
import config.SettingSharedPreferences
import java.io.FileOutputStream
import java.net.URI
import kotlin.system.exitProcess
import org.koin.compose.viewmodel.koinViewModel
import theme.AppTextB1
import theme.AppTextB2
import theme.AppTextB4
import theme.AppTextN3
import theme.AppTextN5
import theme.AppTheme
import theme.I18n
import theme.getPaletteColor4
import ui.helper.CommonHelper
import ui.helper.LoadingHelper
import ui.helper.UserHelper
import ui.home.HomeScreen
import utils.BrowserOpener
import utils.UriUtil
import widgets.button.FlatButton
import widgets.spacer.HorizontalSpacer
import widgets.spacer.VerticalSpacer
import widgets.toast.LocalToastController
import widgets.toast.loadingView

/**
 * Voyager screen with no constructor state; everything it shows comes from the view model, the
 * shared helper flows and the remembered click counters below.
 */
class LoginOAuth2Screen : Screen {
    @OptIn(ExperimentalFoundationApi::class)
    @Composable
    override fun Content() {
        // Resolved through Koin, so the screen and the view model get their dependencies from the
        // same container.
        val viewModel = koinViewModel<LoginOAuth2ViewModel>()
        // currentOrThrow throws if this screen is composed outside a Voyager Navigator.
        val navigator = LocalNavigator.currentOrThrow

        val viewState by viewModel.state.collectAsState()
        val userState by UserHelper.viewStateFlow.collectAsState()
        val loadingState by LoadingHelper.getState().collectAsState()
        val commonState by CommonHelper.viewState.collectAsState()
        val toastController = LocalToastController.current

        // lastClickTime starts at 0, so the first logo click is always more than 2 s later and
        // starts the count at 1.
        var lastClickTime by remember { mutableStateOf(0L) }
        var clickCount by remember { mutableStateOf(0) }
        // Only used as the remember key for the host badge, so the badge name is computed again
        // when it changes.
        var switchCount by remember { mutableStateOf(0) }

        // Keyed on Unit, so this runs once while the screen stays in composition and collects
        // view-model events for that whole time.
        LaunchedEffect(Unit) {
            viewModel.events.collect { event ->
                when (event) {
                    is LoginOAuth2ViewModel.ViewEvent.LoginError -> {
                        toastController.showToast(event.error)
                    }
                }
            }
        }

        // Restarts whenever the user object changes; replace, unlike push, removes this screen
        // from the back stack, so going back cannot return to login.
        LaunchedEffect(userState.user) {
            if (userState.user != null) {
                val user = userState.user!!
                // A non-null user is not enough: navigation happens only when the user also
                // reports isNull() as false.
                if (!user.isNull()) {
                    navigator.replace(HomeScreen())
                }
            }
        }

        // 浏览器授权后的 redirect
        LaunchedEffect(commonState.receivedUrl) {
            // An empty receivedUrl means no redirect has arrived yet. The effect is keyed on the
            // URL, so the same URL received twice in a row does not run it again.
            if (commonState.receivedUrl.isNotEmpty()) {
                val uri = URI(commonState.receivedUrl)
                // The query is looked up by the names "state" and "code". For example, a redirect
                // whose query is code=abc&state=xyz while the pending state is xyz leads to
                // Login("abc").
                val params = UriUtil.parseQuery(uri)
                val redirectedState = params["state"]
                val redirectedCode = params["code"]
                // Login proceeds only when the redirect carries a state that matches the state of
                // the pending authorization code and a non-empty code; any other redirect just
                // shows an error toast.
                if (redirectedState != null && viewState.oauth2?.state == redirectedState && !redirectedCode.isNullOrEmpty()) {
                    viewModel.onAction(LoginOAuth2ViewModel.UiAction.Login(redirectedCode))
                } else {
                    toastController.showToast(I18n.translate("authentication_error"))
                }
            }
        }

        // ----------------------------- UI Part ----------------------------- //

        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(AppTheme.colors.background)
                .padding(top = 200.dp, bottom = 18.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center,
        ) {
            Row(
                modifier = Modifier
                    .width(424.dp)
                    // Ten clicks, each within 2 s of the previous one, toggle the backend environment and exit
                    .onClick(onClick = {
                        val currentTime = System.currentTimeMillis()
                        clickCount = if (currentTime - lastClickTime > 2000) 1 else clickCount + 1
                        lastClickTime = currentTime
                        if (clickCount >= 10) {
                            val newEnv: String
                            // An unset env is read as PRO, so on a fresh install the first toggle
                            // goes to DEV.
                            if (CommonSharedPreferences.getSetting("env", "PRO") == "PRO") {
                                AppConfig.setHost(AppConfig.Host.DEV)
                                newEnv = "DEV"
                            } else {
                                AppConfig.setHost(AppConfig.Host.PRO)
                                newEnv = "PRO"
                            }
                            // The new environment is written to disk before the process exits, so
                            // the next launch starts on the chosen host. The file is re-read first:
                            // it is also PRO's settings file, so settings saved since start stay.
                            CommonSharedPreferences.settingsFile.takeIf { it.exists() }?.inputStream()?.use { CommonSharedPreferences.properties.load(it) }
                            // The whole properties object is stored, not only env, so every other
                            // setting loaded into it is written back too.
                            CommonSharedPreferences.properties.setProperty("env", newEnv)
                            FileOutputStream(CommonSharedPreferences.settingsFile).use {
                                CommonSharedPreferences.properties.store(it, null)
                            }
                            // Loads the settings for the newly chosen host before the process
                            // ends.
                            SettingSharedPreferences.loadForHost(AppConfig.getHost())
                            switchCount++
                            exitProcess(0)
                        }
                    }),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    modifier = Modifier.width(174.dp).height(54.dp),
                    painter = painterResource("icons/ic_logo.svg"),
                    contentDescription = "Logo Image",
                    tint = AppTheme.colors.logoTint,
                )
                HorizontalSpacer(8.dp)

                // Shows the host enum's name, for example PRO or DEV.
                val host = remember(switchCount) { AppConfig.getHost().name }
                // Pill-shaped badge: the 100.dp corner radius is larger than the badge height, so
                // the ends are fully round.
                Box(
                    modifier = Modifier
                        .background(getPaletteColor4(), shape = RoundedCornerShape(100.dp))
                        .padding(horizontal = 10.dp, vertical = 4.dp),
                    contentAlignment = Alignment.Center
                ) {
                    androidx.compose.material3.Text(
                        text = host,
                        style = AppTextB2().copy(color = Color.White, fontSize = 14.sp),
                    )
                }

            }
            // The card holds the two ways to sign in: the browser button and the e-mail link.
            Card(
                modifier = Modifier
                    .padding(
                        start = 18.dp,
                        end = 18.dp,
                        top = 36.dp,
                        bottom = 18.dp
                    ),
                shape = RoundedCornerShape(12.dp),
                elevation = 4.dp,
            ) {
                Column(
                    modifier = Modifier
                        .background(AppTheme.colors.surface)
                        .width(424.dp)
                        .padding(horizontal = 48.dp, vertical = 36.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Top,
                ) {

                    Text(
                        text = I18n.translate("sign_in_from_browser"),
                        style = AppTextB1().copy(fontSize = 16.sp),
                        textAlign = TextAlign.Center
                    )

                    VerticalSpacer(24.dp)

                    // Disabled while the view model is loading, so a second tap cannot request
                    // another authorization code while one is pending.
                    FlatButton(
                        onClick = { requestAuthorization(viewModel) },
                        enabled = !viewState.isLoading,
                        loading = viewState.isLoading,
                        color = AppTheme.colors.buttonBackground,
                        text = I18n.translate("sign_in"),
                        modifier = Modifier.height(48.dp).width(328.dp),
                        textStyle = AppTextB4().copy(fontSize = 14.sp),
                    )

                    VerticalSpacer(18.dp)

                    // Sign-in with an e-mail code instead of the browser
                    Text(
                        text = I18n.translate("email"),
                        modifier = Modifier.onClick { navigator.push(LoginScreen()) },
                        style = AppTextN3().copy(fontSize = 12.sp),
                        color = AppTheme.colors.linkText,
                    )

                }
            }

            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                // Sign-up prompt; the link next to it opens the site of whichever host is
                // currently selected.
                Text(
                    text = I18n.translate("no_account"),
                    modifier = Modifier,
                    style = AppTextN5().copy(fontSize = 12.sp),
                    color = AppTheme.colors.textSecondary
                )
                HorizontalSpacer(6.dp)
                Text(
                    text = I18n.translate("sign_up"),
                    modifier = Modifier.onClick { openHostUrl() },
                    style = AppTextN3().copy(fontSize = 12.sp),
                    color = AppTheme.colors.linkText,
                )
            }

            // The weighted spacer takes all free height in the column, which pushes the legal
            // links down to the bottom padding.
            Spacer(Modifier.weight(1f))

            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                Text(
                    text = I18n.translate("terms_service"),
                    modifier = Modifier.onClick { openTermsPage() },
                    style = AppTextN5().copy(fontSize = 14.sp),
                    color = AppTheme.colors.textSecondary,
                )
                // A 1 dp by 12 dp bar, with 11.5 dp of space on each side, drawn as a vertical
                // divider between the two legal links.
                Spacer(
                    modifier = Modifier
                        .padding(horizontal = 11.5.dp)
                        .height(12.dp)
                        .width(1.dp)
                        .background(AppTheme.colors.divider)
                )
                Text(
                    text = I18n.translate("privacy_policy"),
                    modifier = Modifier.onClick { openPrivacyPage() },
                    style = AppTextN5().copy(fontSize = 14.sp),
                    color = AppTheme.colors.textSecondary,
                )
            }
        }

        // Shows the shared loading indicator driven by LoadingHelper. This is separate from
        // viewState.isLoading, which only controls the sign-in button.
        loadingView(loadingState.isLoading)
    }

    /**
     * Wrapper kept outside Content so the button's lambda only sends the action.
     */
    private fun requestAuthorization(viewModel: LoginOAuth2ViewModel) {
        viewModel.onAction(LoginOAuth2ViewModel.UiAction.GetAuthorizationCode)
    }

    private fun openHostUrl() {
        // Uses the host's url, so after a switch to DEV the sign-up link opens the DEV site.
        BrowserOpener.openUrl(AppConfig.getHost().url)
    }

    /**
     * Opens the terms of service page in the system browser.
     */
    private fun openTermsPage() {
        BrowserOpener.openUrl("https://legal.example/tos-privacy-policy")
    }

    /**
     * Opens the privacy policy page in the system browser.
     */
    private fun openPrivacyPage() {
        BrowserOpener.openUrl("https://legal.example/tos-privacy-policy")
    }
}
