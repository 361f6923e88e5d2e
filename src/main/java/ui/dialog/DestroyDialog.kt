/*
 * Shows a destroy confirmation dialog: a translated header, a translated description and one
 * confirm button, stacked inside DialogContainer. The function keeps no state of its own.
 * Visibility comes in through visible, and the three callbacks, each defaulting to a no-op lambda,
 * are handed on to the container, the header and the button.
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
fun DestroyDialog(
    visible: Boolean,
    onClose: () -> Unit = {},
    onConfirm: () -> Unit = {},
    onDismiss: () -> Unit = {},
) {
    // The container's lambda argument is ignored with _, because the content needs nothing from
    // it.
    DialogContainer(visible, onDismiss) { _ ->
        DialogHeader(
            I18n.instance.translate("destroy"),
            onClose
        )

        // The 35 dp top padding sets the description apart from the header, and animateContentSize
        // lets the box resize smoothly if the text's height changes.
        Box(
            modifier = Modifier.fillMaxWidth().padding(top = 35.dp).animateContentSize(),
            contentAlignment = Alignment.TopStart
        ) {
            Text(
                I18n.instance.translate("destroy_desc"),
                modifier = Modifier.fillMaxWidth(),
                style = AppTextN6().copy(fontSize = 16.sp)
            )
        }
        // A 24 dp gap separates the description from the confirm button.
        Spacer(Modifier.height(24.dp))
        DialogActionButton(I18n.instance.translate("confirm"), onConfirm)
    }
}
