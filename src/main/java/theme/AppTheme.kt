package theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Stable

@Stable
object AppTheme {
    val colors: AppColor
        @Composable
        get() = LocalAppColors.current
}
