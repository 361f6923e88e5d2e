/*
 * Builds the home screen: a top bar, a divider, the selected sub-screen and overlays for loading,
 * logout, resource updates and version updates. State comes from the helper singletons as flows.
 * User actions go back to them through dispatch or onAction, or only flip local dialog flags. A
 * one-time effect starts the data loading and then listens to HomeHelper events for as long as the
 * screen stays composed, turning them into toasts, logout or scroll requests. A second effect
 * leaves for the login screen whenever there is no usable user.
 */
package ui.home

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import db.UserDbHelper
import theme.AppTheme
import ui.dialog.LogoutDialog
import ui.dialog.ResourceDialog
import ui.helper.HomeHelper
import ui.helper.LoadingHelper
import ui.helper.ResourcesHelper
import ui.helper.UserHelper
import ui.login.LoginOAuth2Screen
import widgets.divider.HorizontalDivider
import widgets.toast.LocalToastController
import widgets.toast.loadingView

class HomeScreen : Screen {

    @Composable
    override fun Content() {

        // These flags are remembered, so they survive recomposition but are lost when the screen
        // leaves composition; the bar and dialogs only read and set them.
        val showUserMenu = remember { mutableStateOf(false) }
        val logoutDialog = remember { mutableStateOf(false) }
        val resourcesDialog = remember { mutableStateOf(false) }

        // collectAsState turns each flow into Compose state, so reading .value below recomposes
        // this screen when the flow emits.
        val loadingState = LoadingHelper.getState().collectAsState()
        val viewState = HomeHelper.viewState.collectAsState()
        val userViewState = UserHelper.viewStateFlow.collectAsState()
        val resourcesViewState = ResourcesHelper.getState().collectAsState()

        val navigator = LocalNavigator.currentOrThrow
        val toastWidgetState = LocalToastController.current

        // The list state is created above AnimatedContent and passed down, so it outlives switches
        // between sub-screens and receives the scroll requests made by events.
        val listState = rememberLazyListState()

        // Keyed on Unit, so this runs once each time the screen enters composition. The three
        // actions are sent before collect, because collect suspends here until the effect is
        // cancelled.
        LaunchedEffect(Unit) {
            HomeHelper.dispatch(HomeHelper.UiAction.InitData(cacheOnly = false))
            UserHelper.onAction(UserHelper.UiAction.GetUserInfo)
            HomeHelper.dispatch(HomeHelper.UiAction.GetBootstrap)

            HomeHelper.event.collect {
                when (it) {
                    is HomeHelper.ViewEvent.LoginExpire -> {
                        // On login expiry the stored user records are cleared before the message
                        // is shown; Logout also clears the user in memory (which leads back to
                        // sign-in), the websocket and the processes.
                        UserDbHelper.deleteAll()
                        UserHelper.onAction(UserHelper.UiAction.Logout)
                        toastWidgetState.showToast(message = it.message)
                    }

                    is HomeHelper.ViewEvent.ShowError -> {
                        toastWidgetState.showToast(message = it.message)
                    }

                    // Taken here rather than in the console, which is not composed while another
                    // screen shows (the schedule tab's click); the console's list takes the
                    // position when it is next laid out.
                    is HomeHelper.ViewEvent.ScrollToBegin -> listState.requestScrollToItem(0)

                    is HomeHelper.ViewEvent.ScrollToAgentId -> {
                        // The position in HomeHelper.agents is used as the list item index. For
                        // agents [a, b, c] and agentId b, index is 1. An unknown id gives -1, and
                        // nothing scrolls.
                        val index = HomeHelper.agents.indexOfFirst { agent -> agent.id == it.agentId }
                        if (index >= 0) listState.requestScrollToItem(index)
                    }
                }
            }
        }

        // Without a valid user, go to the login screen
        LaunchedEffect(userViewState.value.user) {
            // This runs again whenever the user value changes. A null user and one whose isNull()
            // is true are both treated as signed out. replace swaps this screen out rather than
            // pushing onto it.
            if (userViewState.value.user == null || userViewState.value.user?.isNull() == true) {
                navigator.replace(LoginOAuth2Screen())
            }
        }

        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(AppTheme.colors.background),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The menu and logout callbacks only change local flags. Screen choice, the globe
            // button and the version flag go through HomeHelper.dispatch and come back through
            // viewState.
            showTopAppBar(
                homeState = viewState.value,
                userState = userViewState.value,
                resourcesState = resourcesViewState.value,
                showUserMenu = showUserMenu.value,
                onUserMenuToggle = { showUserMenu.value = it },
                onLogout = { logoutDialog.value = true },
                onScreenSelected = { HomeHelper.dispatch(HomeHelper.UiAction.ChangeSelectScreen(it)) },
                onGlobeClick = { HomeHelper.dispatch(HomeHelper.UiAction.StartChromeDebugMode) },
                onVersionUpdate = {
                    HomeHelper.dispatch(HomeHelper.UiAction.UpdateVersionShow(it))
                },
                onResourceDownload = {
                    resourcesDialog.value = it
                }
            )
            HorizontalDivider()
            // Changing selectScreen starts a 200 ms fade-in with fade-out. During that fade the
            // lambda draws the outgoing and incoming screens from their own targetState, while
            // detail and domain always come from the latest state.
            AnimatedContent(
                targetState = viewState.value.selectScreen,
                modifier = Modifier.fillMaxSize(),
                transitionSpec = {
                    fadeIn(animationSpec = tween(200)) togetherWith fadeOut(
                        animationSpec = tween(
                            200
                        )
                    )
                },
                contentKey = { it }
            ) { targetState ->
                showScreenContent(
                    targetState,
                    state = listState,
                    detail = viewState.value.configAgentDetail,
                    domain = viewState.value.domain
                )
            }
        }
        // The loading view is shown while LoadingHelper reports isLoading, whatever sub-screen is
        // selected.
        loadingView(
            isShowing = loadingState.value.isLoading
        )

        // Confirm closes the dialog before logging out. Clearing the user then sets off the user
        // effect above, which replaces this screen with the login screen.
        LogoutDialog(
            logoutDialog.value,
            onClose = {
                logoutDialog.value = false
            },
            onConfirm = {
                logoutDialog.value = false
                UserHelper.onAction(UserHelper.UiAction.Logout)
            }
        )

        // These two are driven only by state: the resource progress by ResourcesHelper and the
        // version dialog by versionInfo.
        showResourceUpdateProgress(resourcesState = resourcesViewState.value)

        showVersionUpdateDialog(version = viewState.value.versionInfo)

        // The top bar's resource callback opens this dialog. Upgrade sends UpZipResources and then
        // closes it.
        ResourceDialog(
            resourcesDialog.value,
            onClose = {
                resourcesDialog.value = false
            },
            onUpgrade = {
                ResourcesHelper.onAction(ResourcesHelper.UiAction.UpZipResources)
                resourcesDialog.value = false
            }
        )
    }
}
