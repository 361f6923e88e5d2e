/*
 * Shows text that opens a web or mail address through BrowserOpener when clicked, using the
 * experimental onClick modifier.
 */
package widgets.text

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.onClick
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.sp
import theme.AppTextN5
import utils.BrowserOpener

@OptIn(ExperimentalFoundationApi::class)
@Composable
fun ClickableLinkText(text: String, url: String? = null, mail: String? = null, style: TextStyle = AppTextN5().copy(fontSize = 14.sp), modifier: Modifier = Modifier) {
    // The caller's modifier is extended, not replaced, so any sizing or padding passed in still
    // applies.
    Text(text, modifier = modifier.onClick { openLink(url, mail) }, style = style)
}

// Opens the web link if one is given, otherwise the mail link.
private fun openLink(url: String?, mail: String?) {
    // If both are set, url wins and mail is ignored; if neither is set, a click does nothing.
    if (url != null) {
        BrowserOpener.instance.openUrl(url)
    } else if (mail != null) {
        BrowserOpener.instance.openMail(mail)
    }
}
