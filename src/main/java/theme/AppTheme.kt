package theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Stable

@Stable
object AppTheme {
    /** The current theme's colours and styles, as the screens reach them. */
    val instance get() = this

    val colors: AppColor
        @Composable
        get() = LocalAppColors.current
}
