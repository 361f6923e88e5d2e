/*
 * Shows a modal dialog as a themed card of fixed width. The optional height is fixed when given,
 * otherwise the card wraps its content. The first overload forwards to the second with toasts off,
 * so its content receives no controller. The second can create a ToastController and draws its
 * current toast over the dialog body.
 */
package widgets.dialog

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import theme.AppTheme
import widgets.toast.ToastController
import widgets.toast.ToastMessage

/**
 * @param visible whether the dialog is visible.
 */
@Composable
fun DialogContainer(
    visible: Boolean,
    onDismissRequest: () -> Unit,
    width: Dp = 400.dp,
    height: Dp? = null,
    dismissOnBackPress: Boolean = false,
    dismissOnClickOutside: Boolean = false,
    content: @Composable () -> Unit,
) {
    // withToast forces this call onto the second overload, and the trailing lambda ignores the
    // controller argument, which is always null here.
    DialogContainer(
        visible,
        onDismissRequest,
        width,
        height,
        dismissOnBackPress,
        dismissOnClickOutside,
        withToast = false
    ) {
        content()
    }
}

@Composable
fun DialogContainer(
    visible: Boolean,
    onDismissRequest: () -> Unit,
    width: Dp = 400.dp,
    height: Dp? = null,
    dismissOnBackPress: Boolean = false,
    dismissOnClickOutside: Boolean = false,
    withToast: Boolean = false,
    content: @Composable (ToastController?) -> Unit,
) {
    // remember has no key, so withToast is read only on first composition; toggling it later
    // neither creates nor drops the controller.
    val controller = remember { if (withToast) ToastController() else null }
    // Read on every recomposition, even while the dialog is hidden; null when toasts are off.
    val data = controller?.getCurrentToast()
    // When not visible nothing is emitted, but the remembered controller survives so it is reused
    // on the next show.
    if (visible) {
        // usePlatformDefaultWidth = false lets the width argument apply instead of the platform's
        // default dialog width.
        Dialog(
            onDismissRequest = onDismissRequest,
            properties = DialogProperties(
                dismissOnBackPress = dismissOnBackPress,
                dismissOnClickOutside = dismissOnClickOutside,
                usePlatformDefaultWidth = false,
            ),
        ) {
            // Padding follows the size, so it eats into the card: at 400.dp only 352.dp remain,
            // and the inner Column's 15.dp leaves 322.dp for content.
            Card(
                modifier = Modifier
                    .width(width)
                    .then(if (height != null) Modifier.height(height) else Modifier.wrapContentHeight())
                    .padding(24.dp),
                shape = MaterialTheme.shapes.medium,
                colors = CardDefaults.cardColors(
                    containerColor = AppTheme.colors.dialogBackground,
                    contentColor = AppTheme.colors.text,
                )
            ) {
                // A Box lets the toast layer stack on top of the body rather than below it.
                Box(
                    modifier = Modifier.fillMaxWidth(),
                    contentAlignment = Alignment.TopStart,
                ) {
                    Column(
                        modifier = Modifier.fillMaxWidth().padding(15.dp),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                    ) {
                        content(controller)
                    }
                    // Drawn after the Column, so the toast overlays the content.
                    if (data != null) {
                        // toast is centered horizontally over the dialog content
                        Box(
                            modifier = Modifier.fillMaxWidth(),
                            contentAlignment = Alignment.Center,
                        ) {
                            // Only the message of the current toast is shown.
                            ToastMessage(data.message)
                        }
                    }
                }
            }
        }
    }
}
