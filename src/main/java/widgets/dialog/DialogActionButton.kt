/*
 * Draws one dialog action as a fixed 96 by 36 dp text button pushed to the end of a full-width
 * row. Its rounded background colour comes from the app theme and depends on whether the button is
 * enabled.
 */
package widgets.dialog

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import theme.AppTextB4
import theme.AppTheme

/**
 * The caller's modifier goes on the row, not on the button, so any padding passed in shapes the
 * whole line.
 */
@Composable
fun DialogActionButton(
    text: String, onClick: () -> Unit, enabled: Boolean = true, modifier: Modifier = Modifier
) {
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top
    ) {
        // Takes the remaining width so the button sits at the end of the row
        Spacer(
            modifier = Modifier.fillMaxWidth().weight(weight = 1f)
        )

        // The background is painted by a modifier rather than by the button's own colours, so
        // `enabled` both picks that colour and, through TextButton, blocks onClick.
        TextButton(
            onClick = onClick,
            modifier = Modifier.background(
                color = if (enabled) {
                    AppTheme.instance.colors.enabledActionBackground
                } else {
                    AppTheme.instance.colors.disabledActionBackground
                },
                shape = RoundedCornerShape(6.dp)
            ).height(height = 36.dp).width(width = 96.dp),
            enabled = enabled
        ) {
            // Keeps the B4 text style and overrides only its font size, setting it to 14 sp.
            Text(
                text = text, style = AppTextB4().copy(fontSize = 14.sp)
            )
        }
    }
}
