/*
 * Provides 1 dp divider lines in the theme's divider color: a vertical one that fills the
 * available height and a horizontal one that fills the available width. The caller's modifier
 * comes before the size modifiers in each chain.
 */
package widgets.divider

import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Divider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import theme.AppTheme

@Composable
fun VerticalDivider(
    modifier: Modifier = Modifier
) {
    // fillMaxHeight uses the parent's maximum height, so the line spans the full height only when
    // the parent gives it a bounded height.
    Divider(
        modifier = modifier
            .width(1.dp)
            .fillMaxHeight(),
        color = AppTheme.instance.colors.divider
    )
}

@Composable
fun HorizontalDivider(
    modifier: Modifier = Modifier
) {
    // fillMaxWidth followed by height(1.dp) makes a 1 dp line across the parent's full width, as
    // used under DialogHeader.
    Divider(
        modifier = modifier
            .fillMaxWidth()
            .height(1.dp),
        color = AppTheme.instance.colors.divider
    )
}
