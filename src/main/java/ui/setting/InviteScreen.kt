/*
 * Shows the user's invitation codes in a centered column, with a copy action for each code that
 * has not expired. On first composition it reads the current user's access token from UserHelper's
 * state and sends InitData to the view model. The list is drawn from the view model's state, so it
 * updates whenever that state changes. buildInviteList draws one row per invite and uses the toast
 * controller from composition locals to confirm a copy.
 */
package ui.setting

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.onClick
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.koin.compose.viewmodel.koinViewModel
import theme.AppTextB1
import theme.AppTheme
import theme.I18n
import ui.helper.UserHelper
import utils.ext.copyToClipboard
import widgets.divider.HorizontalDivider
import widgets.spacer.VerticalSpacer
import widgets.text.FooterView
import widgets.toast.LocalToastController
import widgets.toast.ToastController

@Composable
fun InviteScreen(
    model: InviteViewModel = koinViewModel(),
) {
    // Kept as State rather than read immediately, so the effect below reads whatever user value is
    // current when it runs.
    val userState = UserHelper.viewStateFlow.collectAsState()
    val state = model.state.collectAsState()
    val controller = LocalToastController.current
    // Runs once when the screen enters composition, so a token that changes later does not reload
    // the list. A null user sends InitData with a null token.
    LaunchedEffect(Unit) {
        val token = userState.value.user?.access_token
        model.onAction(InviteViewModel.UiAction.InitData(token))
    }
    Box {
        Column(Modifier.fillMaxSize()) {
            // The Row takes all height left above the footer; the 0.3/0.4/0.3 weights give the
            // content column 40% of the width, e.g. 400dp of a 1000dp-wide window, with equal
            // margins on each side.
            Row(Modifier.weight(1f).fillMaxWidth()) {
                Spacer(Modifier.weight(0.3f))
                Column(Modifier.weight(0.4f).fillMaxHeight()) {
                    VerticalSpacer(72.dp)
                    Text(I18n.translate("invitation_code"), style = AppTextB1().copy(fontSize = 24.sp))
                    VerticalSpacer(36.dp)
                    LazyColumn(Modifier.fillMaxSize()) {
                        buildInviteList(state, controller)
                    }
                }
                Spacer(Modifier.weight(0.3f))
            }
            FooterView()
        }
    }
}

/**
 * Takes the State itself and reads its value while building items, so the rows follow each new
 * invites list; an empty list draws no rows and no dividers.
 */
private fun LazyListScope.buildInviteList(
    state: State<InviteViewModel.ViewState>,
    controller: ToastController
) {
    items(state.value.invites) { invite ->
        Column {
            Row(Modifier.height(48.dp)
                .fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                // Expired codes are drawn in the disabled color with a line through them; active
                // codes use the primary color with no decoration.
                Text(invite.code, style = TextStyle(
                    color = if (invite.isExpire()) AppTheme.colors.disabled else AppTheme.colors.primary,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.SemiBold,
                    textDecoration = if (invite.isExpire()) TextDecoration.LineThrough else null
                ))
                // Only active codes get the copy icon, so an expired code cannot be copied from
                // this screen.
                if (!invite.isExpire()) {
                    Icon(painter = painterResource("icons/ic_copy.svg"),
                        modifier = Modifier.onClick {
                            // The toast is shown right after the copy call, with no check on
                            // whether the copy took effect.
                            invite.code.copyToClipboard()
                            controller.showToast(I18n.translate("copied"))
                        },
                        contentDescription = null,
                        tint = AppTheme.colors.icon)
                }
            }
            // A divider follows every row, including the last one.
            HorizontalDivider()
        }
    }
}
