/*
 * Builds the light and dark AppColor sets from the Color.kt getters, and inside AgenticsTheme
 * provides one of them, together with a toast controller, to all composed content. The choice
 * comes from ThemeManager.isDarkTheme, which reads Compose state, so changing the theme mode
 * recomposes the theme with the other set. Screens then read colours through LocalAppColors, for
 * example via AppTheme.colors.
 */
package theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.remember
import widgets.toast.LocalToastController
import widgets.toast.ToastController

private val lightColors = AppColor(
    sidebar = lightSidebar,
    sidebarSelected = lightSidebarSelected,
    textMain = lightTextMain,
    background = lightBackground,
    background2 = lightBackground2,
    white_background = lightWhiteBackground,
    input_background = lightInputBackground,
    button_background = lightButtonBackground,
    primary = lightPrimary,
    primaryBackground = lightPrimaryBackground,
    primaryBorder = lightPrimaryBorder,
    primaryHover = lightPrimaryHover,
    primaryDisable = lightPrimaryDisable,
    secondaryText = lightSecondaryText,
    border = lightBorder,
    border_error = lightBorderError,
    border_hover = lightBorderHover,
    selected_space_border = lightSelectedSpaceBorder,
    mobile_bottom_bar_background = lightMobileBottomBarBackground
)

private val darkColors = AppColor(
    sidebar = darkSidebar,
    sidebarSelected = darkSidebarSelected,
    textMain = darkTextMain,
    background = darkBackground,
    background2 = darkBackground2,
    white_background = darkWhiteBackground,
    input_background = darkInputBackground,
    button_background = darkButtonBackground,
    primary = darkPrimary,
    primaryBackground = darkPrimaryBackground,
    primaryBorder = darkPrimaryBorder,
    primaryHover = darkPrimaryHover,
    primaryDisable = darkPrimaryDisable,
    secondaryText = darkSecondaryText,
    border = darkBorder,
    border_error = darkBorderError,
    border_hover = darkBorderHover,
    selected_space_border = darkSelectedSpaceBorder,
    mobile_bottom_bar_background = darkMobileBottomBarBackground
)

/**
 * The default light set applies to any code composed outside AgenticsTheme.
 */
val LocalAppColors = compositionLocalOf { lightColors }

@Composable
fun AgenticsTheme(
    content: @Composable () -> Unit
) {
    // Both sets are built once at file level, so switching modes only changes which instance is
    // provided.
    val colors = if (ThemeManager.isDarkTheme()) {
        darkColors
    } else {
        lightColors
    }

    // remember keeps one controller across recompositions, so a theme switch does not replace the
    // controller that screens already hold.
    val toastController = remember { ToastController() }

    // Material components receive the colour scheme already in effect, unchanged by the dark flag;
    // only AppColor follows the mode.
    MaterialTheme(
        colorScheme = MaterialTheme.colorScheme,
        typography = Typography,
        content = {
            CompositionLocalProvider(
                LocalAppColors provides colors,
                LocalToastController provides toastController,
                content = content
            )
        }
    )
}
