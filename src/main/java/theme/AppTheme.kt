package theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Stable

@Stable
object AppTheme {
    /** The form callers written against the Java view use. */
    val instance get() = this

    val colors: AppColor
        @Composable
        get() = LocalAppColors.current
}
