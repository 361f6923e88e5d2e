/*
 * Renders the email-and-code sign-in form as a Voyager screen and sends every user input to a
 * Koin-provided LoginViewModel as UiAction values. The view model answers in two ways. Its state
 * flow fills the inputs and decides whether the submit button is enabled. Its event flow is
 * collected once per composition and shows toasts, turns on the resend control or hands a
 * logged-in user to UserHelper. A second effect watches UserHelper's shared user state and
 * replaces this screen with HomeScreen as soon as a user is present. A remembered boolean decides
 * whether the code input's resend control is enabled, and both the code-success event and the
 * input itself write to it.
 */
package ui.login

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Card
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import org.koin.compose.viewmodel.koinViewModel
import theme.AppTextB1
import theme.AppTextB3
import theme.AppTextB4
import theme.AppTextN1
import theme.AppTextN2
import theme.AppTextN5
import theme.AppTheme
import theme.I18n
import ui.helper.LoadingHelper
import ui.helper.UserHelper
import ui.home.HomeScreen
import widgets.button.FlatButton
import widgets.input.ContentInput
import widgets.input.VerificationCodeInput
import widgets.spacer.VerticalSpacer
import widgets.toast.LocalToastController
import widgets.toast.ToastController
import widgets.toast.loadingView

/**
 * Holds no fields; the form data lives in LoginViewModel's state, and the loading and user data
 * live in the LoadingHelper and UserHelper objects.
 */
class LoginScreen : Screen {
    companion object {
        /**
         * Each keystroke goes straight to the view model, and the field shows state.value.email,
         * so the text only changes once the model updates its state.
         */
        private fun updateEmail(model: LoginViewModel, email: String) {
            model.onAction(LoginViewModel.UiAction.UpdateEmail(email))
        }

        private fun updateCode(model: LoginViewModel, code: String) {
            model.onAction(LoginViewModel.UiAction.UpdateCode(code))
        }

        /**
         * Checks the email in the state snapshot passed at click time and requests a code only
         * when the check passes. Returns true when the request was sent and false when a toast was
         * shown instead.
         */
        private fun validateAndRequestCode(
            controller: ToastController,
            model: LoginViewModel,
            state: LoginViewModel.ViewState
        ): Boolean {
            // Any result other than the two rejected cases, WELL_EMAIL included, falls through to
            // the else branch and requests a code.
            return when (state.validateEmail()) {
                // Shows a translated toast and returns false without calling the model.
                EmailValidType.EMPTY_EMAIL -> {
                    controller.showToast(I18n.translate("empty_email_toast"))
                    false
                }

                EmailValidType.INVALID_EMAIL -> {
                    controller.showToast(I18n.translate("invalid_email_toast"))
                    false
                }

                else -> {
                    // The outcome is not known here; success or failure arrives later on the event
                    // flow as GetEmailCodeSuccess or GetEmailCodeError.
                    model.onAction(LoginViewModel.UiAction.GetEmailCode)
                    true
                }
            }
        }

        private fun onLoginClick(model: LoginViewModel) {
            model.onAction(LoginViewModel.UiAction.Login)
        }

        /**
         * Unwraps a Compose State; reading .value inside a composable subscribes that composable
         * to later changes.
         */
        private fun userViewState(state: androidx.compose.runtime.State<UserHelper.ViewState>):
                UserHelper.ViewState = state.value

        /**
         * Writing a MutableState schedules recomposition of every reader, here the isResendEnabled
         * argument of VerificationCodeInput.
         */
        private fun setFlagState(state: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) {
            state.value = value
        }

        /**
         * Lets VerificationCodeInput write its own enabled flag through onFinished, so the flag
         * can go false again after a successful code request.
         */
        private fun setFlagFromToggle(state: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) {
            setFlagState(state, value)
        }

        @JvmStatic
        fun userState(state: androidx.compose.runtime.State<UserHelper.ViewState>):
                UserHelper.ViewState = userViewState(state)

        /**
         * Sets the flag to true, which enables the resend control on the next recomposition.
         */
        @JvmStatic
        fun markCodeSent(state: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) {
            setFlagState(state, true)
        }
    }

    @Composable
    override fun Content() {
        // The view model is resolved through Koin, and every action in the companion helpers is
        // sent to it.
        val model: LoginViewModel = koinViewModel<LoginViewModel>()
        val controller = LocalToastController.current
        // Throws if no Voyager navigator is provided above this screen.
        val navigator = LocalNavigator.currentOrThrow
        // Each new state emitted by the model recomposes the inputs and the submit button's
        // enabled check.
        val state = model.state.collectAsState()

        // Shared loading flag, read only by the loadingView call at the end of Content.
        val loadingState = LoadingHelper.getState().collectAsState()
        val userViewState = UserHelper.viewStateFlow.collectAsState()

        // Collect view model event
        val isResendEnabled = remember { mutableStateOf(false) }
        // Keyed on Unit, so collection starts once when the screen enters composition and is
        // cancelled when it leaves; recomposition does not restart it.
        LaunchedEffect(Unit) {
            model.events.collect {
                when (it) {
                    is LoginViewModel.ViewEvent.GetEmailCodeError -> {
                        // The error text carried by the event is shown as given, while the success
                        // toasts go through I18n.
                        controller.showToast(it.error)
                    }

                    LoginViewModel.ViewEvent.GetEmailCodeSuccess -> {
                        controller.showToast(I18n.translate("get_code_success"))
                        // This flag drives `isResendEnabled` on VerificationCodeInput. It starts
                        // false and becomes true only after a successful code request or a change
                        // reported by the input.
                        markCodeSent(isResendEnabled, true)
                    }

                    is LoginViewModel.ViewEvent.LoginError -> {
                        // Shows the login failure text from the event; nothing else on the screen
                        // changes here.
                        controller.showToast(it.error)
                    }

                    is LoginViewModel.ViewEvent.LoginSuccess -> {
                        // Update user
                        UserHelper.onAction(UserHelper.UiAction.UpdateUser(it.user))
                    }
                }
            }
        }

        // Collect user view state
        val user = userState(userViewState).user
        // Navigation does not happen in the LoginSuccess handler but here, after UserHelper
        // publishes the user. Keyed on the user, so the effect reruns whenever the user changes,
        // and a user already present on first composition sends the screen straight to HomeScreen.
        LaunchedEffect(user) {
            // Reads the current state again inside the effect rather than using the captured key.
            val currentUser = userState(userViewState).user
            if (currentUser != null) {
                // replace swaps this screen out of the navigator stack, so going back does not
                // return to the login form.
                navigator.replace(HomeScreen())
            }
        }

        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(AppTheme.colors.background)
                .padding(top = 72.dp, bottom = 18.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Icon(
                painter = painterResource("icons/ic_logo.svg"),
                contentDescription = "Logo Image",
                modifier = Modifier
                    .width(174.dp)
                    .height(54.dp),
                tint = AppTheme.colors.logoTint
            )

            Card(
                modifier = Modifier.padding(start = 18.dp, top = 36.dp, end = 18.dp, bottom = 18.dp),
                shape = RoundedCornerShape(12.dp),
                elevation = 4.dp
            ) {
                // The fixed 424.dp width minus 48.dp padding on each side leaves 328.dp for
                // content (424 - 96 = 328), matching the submit button's width.
                Column(
                    modifier = Modifier
                        .width(424.dp)
                        .background(AppTheme.colors.cardBackground)
                        .padding(start = 48.dp, top = 36.dp, end = 48.dp, bottom = 36.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(
                        text = I18n.translate("log_in"),
                        style = AppTextB1().copy(fontSize = 24.sp),
                        textAlign = TextAlign.Center
                    )

                    VerticalSpacer(24.dp)

                    Text(
                        text = I18n.translate("email"),
                        style = AppTextB1().copy(fontSize = 14.sp),
                        textAlign = TextAlign.Center
                    )

                    VerticalSpacer(6.dp)

                    // Controlled input: the value comes from model state, and edits go through
                    // updateEmail.
                    ContentInput(
                        value = state.value.email,
                        onValueChange = { updateEmail(model, it) },
                        textStyle = AppTextN1().copy(fontSize = 14.sp),
                        placeholder = I18n.translate("email_hint"),
                        placeholderStyle = AppTextN2().copy(fontSize = 14.sp),
                        cursorColor = AppTheme.colors.inputAccent
                    )

                    VerticalSpacer(18.dp)

                    Text(
                        text = I18n.translate("verification_code"),
                        style = AppTextB1().copy(fontSize = 14.sp),
                        textAlign = TextAlign.Center
                    )

                    VerticalSpacer(6.dp)

                    // The resend control runs validateAndRequestCode with the current state, and
                    // onFinished lets the input itself set the shared flag to true or false.
                    VerificationCodeInput(
                        value = state.value.code,
                        onValueChange = { updateCode(model, it) },
                        textStyle = AppTextN1().copy(fontSize = 14.sp),
                        placeholder = I18n.translate("verification_code"),
                        placeholderStyle = AppTextN2().copy(fontSize = 14.sp),
                        resendText = I18n.translate("get_code"),
                        resendStyle = AppTextB3().copy(fontSize = 14.sp),
                        cursorColor = AppTheme.colors.inputAccent,
                        resendAvailableColor = AppTheme.colors.codeButton,
                        borderColor = AppTheme.colors.inputAccent,
                        isResendEnabled = isResendEnabled.value,
                        onFinished = { setFlagFromToggle(isResendEnabled, it) },
                        onResendClick = { validateAndRequestCode(controller, model, state.value) },
                    )

                    VerticalSpacer(18.dp)

                    // Enabled only when validateEmail returns WELL_EMAIL and the code is
                    // non-empty. For example, a well-formed email with code "1" enables it, but
                    // the same email with no code does not. The length or format of the code is
                    // not checked here.
                    FlatButton(
                        modifier = Modifier
                            .width(328.dp)
                            .height(48.dp),
                        onClick = { onLoginClick(model) },
                        enabled = state.value.validateEmail() == EmailValidType.WELL_EMAIL
                                && state.value.code.isNotEmpty(),
                        color = AppTheme.colors.buttonBackground,
                        text = I18n.translate("submit"),
                        textStyle = AppTextB4().copy(fontSize = 14.sp)
                    )
                }
            }

            // Takes up the outer Column's remaining height, pushing the terms row to the bottom,
            // above the 18.dp bottom padding.
            Spacer(modifier = Modifier.weight(1f))

            // Terms of service
            Row(
                modifier = Modifier,
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                Text(
                    text = I18n.translate("terms_service"),
                    color = AppTheme.colors.footerText,
                    style = AppTextN5().copy(fontSize = 14.sp)
                )

                // Serves as a 1.dp wide, 12.dp tall vertical divider between the two footer texts,
                // with 11.5.dp of space on each side.
                Spacer(
                    modifier = Modifier
                        .padding(horizontal = 11.5.dp)
                        .height(12.dp)
                        .width(1.dp)
                        .background(AppTheme.colors.divider)
                )

                Text(
                    text = I18n.translate("privacy_policy"),
                    color = AppTheme.colors.footerText,
                    style = AppTextN5().copy(fontSize = 14.sp)
                )
            }
        }

        // Emitted after the Column and driven only by LoadingHelper's shared state, not by the
        // view model's state.
        loadingView(loadingState.value.isLoading)
    }
}
