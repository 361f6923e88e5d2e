/*
 * Holds composable pieces for the create-task screen. Its one member is a lambda meant as a
 * lazy-list item body, so it runs inside LazyItemScope and is shown when a list has nothing in it.
 */
package ui.create

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import theme.AppTextN5
import theme.I18n

internal object CreateTaskScreenContent {
    /**
     * Empty-list row for a lazy list: centred at full width with 32 dp above and below,
     * showing the translated "no_data" text at 14 sp.
     */
    val noDataItem: @Composable LazyItemScope.() -> Unit = {
        Box(
            modifier = Modifier.fillMaxWidth().padding(vertical = 32.dp),
            contentAlignment = Alignment.Center
        ) {
            // The style starts from the app's N5 text style and changes only the font size.
            Text(
                text = I18n.instance.translate("no_data"),
                style = AppTextN5().copy(fontSize = 14.sp)
            )
        }
    }
}
