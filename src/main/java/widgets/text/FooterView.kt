/*
 * Lays out a centred footer: translated footer text, a thin vertical divider, then two clickable
 * links (one to a web page, one to a mail address), with 18 dp of space below.
 */
package widgets.text

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material.Divider
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import theme.AppTextN5
import theme.AppTheme
import theme.I18n
import widgets.spacer.HorizontalSpacer
import widgets.spacer.VerticalSpacer

@Composable
fun FooterView() {
    // Full width lets CenterHorizontally centre the row across all the available space.
    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
        Row(horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
            Text(I18n.instance.translate("footer_text"), style = AppTextN5().copy(fontSize = 14.sp))
            HorizontalSpacer(12.dp)
            // Sized to 1 dp wide and 12 dp tall, the Divider acts as a vertical separator, with 12
            // dp gaps on each side.
            Divider(Modifier.height(12.dp).width(1.dp), color = AppTheme.instance.colors.dividerColor)
            HorizontalSpacer(12.dp)
            ClickableLinkText(I18n.instance.translate("x"), "https://x.com/example_account")
            HorizontalSpacer(12.dp)
            // Passed by name so the string goes to mail, not url, and openLink routes it to
            // openMail.
            ClickableLinkText(I18n.instance.translate("email"), mail = "mailto:hello@mail.example")
        }
        VerticalSpacer(18.dp)
    }
}
