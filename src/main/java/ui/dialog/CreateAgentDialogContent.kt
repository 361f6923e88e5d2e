/*
 * Holds a reusable label for a "next" dialog button, showing the translated text in the AppTextB4
 * style at 14sp.
 */
package ui.dialog

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

import theme.AppTextB4
import theme.I18n

internal object CreateAgentDialogContent {

    /**
     * Label content of the "next" button.
     */
    val nextButtonLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = I18n.translate("next"),
            style = AppTextB4().copy(fontSize = 14.sp),
        )
    }
}
