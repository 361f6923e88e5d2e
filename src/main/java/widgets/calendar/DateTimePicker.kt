package widgets.calendar

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import theme.AppTextB1
import theme.I18n

/**
 * Labels for RowScope button slots. The text is looked up through I18n on every composition.
 */
val saveButtonLambda: @Composable RowScope.() -> Unit = {
    Text(
        I18n.translate("save"), style = AppTextB1().copy(fontSize = 12.sp)
    )
}

val cancelButtonLambda: @Composable RowScope.() -> Unit = {
    Text(
        I18n.translate("cancel"), style = AppTextB1().copy(fontSize = 12.sp)
    )
}
