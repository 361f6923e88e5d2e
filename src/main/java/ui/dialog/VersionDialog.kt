/*
 * Shows a dialog for a release, with the version name as its title, its description as the body
 * and a translated update button. The version's deprecated flag decides whether the user may
 * dismiss it. The layout is a header, a scrolling text column and an action button, and every
 * action is passed to caller callbacks. Whether the dialog appears is left to the caller through
 * visible.
 */
package ui.dialog

import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import model.system.Version
import theme.AppTextN1
import theme.I18n
import widgets.dialog.DialogActionButton
import widgets.dialog.DialogContainer
import widgets.dialog.DialogHeader

/**
 * Defaults are no-op lambdas, so with a deprecated version and no onUpdate the dialog offers no
 * working exit.
 */
@Composable
fun VersionDialog (
    visible: Boolean,
    version: Version,
    onBack: () -> Unit = {},
    onUpdate: () -> Unit = {},
    onClose: () -> Unit = {}
) {

    // A deprecated version turns off back-press and outside-click dismissal and the header's close
    // icon together.
    // That leaves the update button as the only exit this dialog offers.
    DialogContainer(
        visible = visible,
        onDismissRequest = onClose,
        dismissOnBackPress = !version.deprecated,
        dismissOnClickOutside = !version.deprecated
    ) { toastController ->
        DialogHeader(
            title = version.name,
            close = onBack,
            hasClose = !version.deprecated
        )

        // The top padding follows verticalScroll, so the 35dp gap scrolls with the description
        // rather than staying fixed.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(top = 35.dp)
                .animateContentSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The description is shown as given, with no translation lookup, unlike the button
            // label.
            Text(
                text = version.description,
                modifier = Modifier
                    .fillMaxWidth(),
                style = AppTextN1().copy(fontSize = 16.sp)
            )
        }

        // This spacer sits outside the scrolling column, so a long description scrolls while the
        // button stays visible.
        Spacer(modifier = Modifier.height(24.dp))

        // Calling onUpdate does not hide the dialog by itself; it closes only when the caller sets
        // visible to false.
        DialogActionButton(
            text = I18n.instance.translate("update"),
            onClick = onUpdate
        )
    }
}
