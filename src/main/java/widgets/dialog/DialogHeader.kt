/*
 * Draws a dialog's title bar: a full-width row holding the title and an optional close icon,
 * followed by 24 dp of space and a horizontal divider. The close callback runs only when hasClose
 * is true and the icon is clicked, so with hasClose false it is never invoked.
 */
package widgets.dialog

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.onClick
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import theme.AppTextB1
import widgets.divider.HorizontalDivider
import widgets.spacer.VerticalSpacer

/**
 * The opt-in is needed for Modifier.onClick, which the foundation library marks as experimental.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun DialogHeader(
    title: String,
    close: () -> Unit,
    hasClose: Boolean = true,
    modifier: Modifier = Modifier,
) {

    // The caller's modifier is applied only to this outer column, so padding or width set by the
    // caller wraps the title row, spacer and divider together.
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
        modifier = modifier
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // weight(1f) gives the title all the width the 18 dp icon leaves, so a long title
            // wraps instead of pushing the icon out of the row.
            Text(
                modifier = Modifier.weight(1f),
                text = title,
                style = AppTextB1().copy(fontSize = 18.sp)
            )
            if (hasClose) {
                // The clickable area is only the 18 dp icon, with no padding. A null
                // contentDescription gives screen readers no label, and Color.Unspecified keeps
                // the SVG's own colors.
                Icon(
                    modifier = Modifier
                        .size(18.dp).onClick { close() },
                    painter = painterResource("icons/ic_close.svg"),
                    contentDescription = null,
                    tint = Color.Unspecified
                )
            }
        }

        VerticalSpacer(24.dp)
        HorizontalDivider()
    }
}
