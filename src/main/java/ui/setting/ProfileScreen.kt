/*
 * Shows the current user's email under translated headings. It collects UserHelper's shared state
 * flow, so the screen recomposes whenever that state changes. An outer column stacks a content row
 * above FooterView, and the row centres a narrow text column between two weighted spacers.
 */
package ui.setting

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import theme.AppTextB1
import theme.I18n
import ui.helper.UserHelper
import widgets.spacer.VerticalSpacer
import widgets.text.FooterView

@Composable
fun ProfileScreen() {
    val userState by UserHelper.viewStateFlow.collectAsState()
    Column(
        Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // weight(1f) gives this row all the height FooterView leaves free, which keeps the footer
        // pinned to the bottom.
        Row(
            Modifier.weight(1f).fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // The weights 0.3, 0.4 and 0.3 sum to 1. On a 1000px-wide row this gives 300px, 400px
            // and 300px, so the text column sits centred at 40% of the width.
            Spacer(Modifier.weight(0.3f))
            Column(
                Modifier
                    .weight(0.4f)
                    .fillMaxHeight(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                VerticalSpacer(72.dp)
                Text(text = I18n.translate("profile"), style = AppTextB1().copy(fontSize = 24.sp))
                VerticalSpacer(36.dp)
                Text(text = I18n.translate("email"), style = AppTextB1().copy(fontSize = 14.sp))
                VerticalSpacer(6.dp)
                // When the user or the email is null, an empty string is shown, so the label stays
                // but the value is blank.
                Text(text = userState.user?.email ?: "", style = AppTextB1().copy(fontSize = 18.sp))
            }
            Spacer(Modifier.weight(0.3f))
        }
        FooterView()
    }
}
