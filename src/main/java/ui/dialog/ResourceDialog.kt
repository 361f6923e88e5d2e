/*
 * Shows a modal dialog whose translated text announces a new Python version and offers an upgrade
 * button. DialogContainer stacks a header, a scrolling text column and an action button in that
 * order. Every user choice goes to a caller callback, and the caller decides through visible
 * whether the dialog appears, so nothing here keeps state beyond the scroll position.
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
import theme.AppTextN1
import theme.I18n
import widgets.dialog.DialogActionButton
import widgets.dialog.DialogContainer
import widgets.dialog.DialogHeader

/**
 * The no-op lambda defaults mean any exit the caller leaves unset does nothing when triggered.
 */
@Composable
fun ResourceDialog (
    visible: Boolean,
    onBack: () -> Unit = {},
    onUpgrade: () -> Unit = {},
    onClose: () -> Unit = {}
) {

    // onClose goes to the container's onDismissRequest and onBack to the header, so callers can
    // tell these two exits apart.
    DialogContainer(
        visible = visible,
        onDismissRequest = onClose,
        dismissOnBackPress = true,
        dismissOnClickOutside = true
    ) { toastController ->
        DialogHeader(
            title = I18n.instance.translate("tips"),
            close = onBack
        )

        // Padding comes after verticalScroll, so the 35dp top gap sits inside the scrolled content
        // and moves with the text. animateContentSize animates the column when its text size
        // changes.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(top = 35.dp)
                .animateContentSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = I18n.instance.translate("new_python_version"),
                modifier = Modifier
                    .fillMaxWidth(),
                style = AppTextN1().copy(fontSize = 16.sp)
            )
        }

        // This gap lies outside the scrolling column, so the button below stays in place however
        // long the text is.
        Spacer(modifier = Modifier.height(24.dp))

        // The button only calls onUpgrade and changes nothing here, so the dialog stays up until
        // the caller sets visible to false.
        DialogActionButton(
            text = I18n.instance.translate("upgrade"),
            onClick = onUpgrade
        )
    }
}
