/*
 * Draws a material3 Button with 6dp rounded corners, whose container and content share one color,
 * and which shows either an 18dp progress spinner or a text label. When enabled is false, both the
 * container and the content switch to disabledColor.
 */
package widgets.button

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Text
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LocalTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import theme.AppTheme

@Composable
fun FlatButton(
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
    enabled: Boolean = true,
    loading: Boolean = false,
    color: Color = Color(0xff6262f5),
    disabledColor: Color = Color(0x806262f5),
    text: String = "submit",
    contentPadding: PaddingValues = ButtonDefaults.ContentPadding,
    textStyle: TextStyle = LocalTextStyle.current
) {

    // The same color goes into both the container and content slots. The disabled pair likewise
    // both take disabledColor.
    val colors = ButtonDefaults.buttonColors(
        containerColor = color,
        contentColor = color,
        disabledContainerColor = disabledColor,
        disabledContentColor = disabledColor
    )

    Button(
        onClick = onClick,
        modifier = modifier,
        enabled = enabled,
        shape = RoundedCornerShape(6.dp),
        colors = colors,
        contentPadding = contentPadding,
    ) {
        // loading does not touch enabled, so onClick still fires while the spinner shows unless
        // the caller also passes enabled = false.
        if (loading) {
            CircularProgressIndicator(
                modifier = Modifier.size(18.dp),
                color = AppTheme.colors.progressIndicator
            )
        } else {
            // textStyle defaults to the material3 LocalTextStyle read at the call site, and is
            // handed to the material Text as is.
            Text(
                text = text,
                style = textStyle
            )
        }
    }
}
