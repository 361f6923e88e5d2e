/*
 * Shows a splash screen that starts loading the user and the zip resources, then waits for the
 * user-loading success event to choose the next screen. Both effects are keyed on Unit, so each
 * runs once when the screen enters composition and is cancelled when it leaves. The logo stays
 * centered in the meantime.
 */
package ui.splash

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource

import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow

import ui.helper.ResourcesHelper
import ui.helper.UserHelper
import ui.home.HomeScreen
import ui.login.LoginOAuth2Screen

class SplashScreen : Screen {

    @Composable
    override fun Content() {
        val navigator = LocalNavigator.currentOrThrow
        // The event handler reads this through the delegate when the event arrives, so the branch
        // sees the user state at that moment, not at first composition.
        val viewState by UserHelper.viewStateFlow.collectAsState()

        LaunchedEffect(Unit) {
            UserHelper.onAction(UserHelper.UiAction.InitUser)
            ResourcesHelper.onAction(ResourcesHelper.UiAction.InitZipResources)
        }

        LaunchedEffect(Unit) {
            UserHelper.eventFlow.collect { viewEvent ->
                when(viewEvent) {
                    UserHelper.ViewEvent.InitUserSuccess -> {
                        // A loaded, non-empty user goes home; everyone else has to log in
                        if (viewState.user != null && !viewState.user!!.isNull()) {
                            // replace swaps out the splash screen instead of pushing a new one, so
                            // going back cannot return here.
                            navigator.replace(HomeScreen())
                        } else {
                            navigator.replace(LoginOAuth2Screen())
                        }
                    }
                    else -> throw NoWhenBranchMatchedException()
                }
            }
        }

        // Fills the window and centers the logo both ways while loading runs.
        Row(
            modifier = Modifier.fillMaxSize(),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                painter = painterResource("icons/ic_logo.svg"),
                contentDescription = "",
            )
        }
    }
}
