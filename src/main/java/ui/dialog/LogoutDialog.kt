/*
 * Shows a log-out confirmation dialog, built the same way as the destroy dialog: a translated
 * header, a translated description and one confirm button inside DialogContainer. It holds no
 * state. The caller's visible flag and the three callbacks, each defaulting to a no-op lambda, are
 * handed on to the container, the header and the button.
 */
package ui.dialog

import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import theme.AppTextN6
import theme.I18n
import widgets.dialog.DialogActionButton
import widgets.dialog.DialogContainer
import widgets.dialog.DialogHeader

@Composable
fun LogoutDialog(
    visible: Boolean,
    onClose: () -> Unit = {},
    onConfirm: () -> Unit = {},
    onDismiss: () -> Unit = {},
) {
    // The container's lambda argument is discarded with _, because the content does not use it.
    DialogContainer(visible, onDismiss) { _ ->
        DialogHeader(
            I18n.instance.translate("log_out"),
            onClose
        )

        // The box fills the width below a 35 dp gap from the header, and animateContentSize
        // animates any change in the text's height.
        Box(
            modifier = Modifier.fillMaxWidth().padding(top = 35.dp).animateContentSize(),
            contentAlignment = Alignment.TopStart
        ) {
            Text(
                I18n.instance.translate("log_out_desc"),
                modifier = Modifier.fillMaxWidth(),
                style = AppTextN6().copy(fontSize = 16.sp)
            )
        }
        Spacer(Modifier.height(24.dp))
        // The confirm label comes from the shared "confirm" key, and tapping the button only calls
        // onConfirm.
        DialogActionButton(I18n.instance.translate("confirm"), onConfirm)
    }
}
