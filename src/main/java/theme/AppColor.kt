package theme

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color

/**
 * One palette: the roles Theme.kt passes in, and the colours screens read, each taken from one of
 * those roles.
 */
@Immutable
data class AppColor(
    val sidebar: Color,
    val sidebarSelected: Color,
    val textMain: Color,
    val background: Color,
    val background2: Color,
    val white_background: Color,
    val input_background: Color,
    val button_background: Color,
    val primary: Color,
    val primaryBackground: Color,
    val primaryBorder: Color,
    val primaryHover: Color,
    val primaryDisable: Color,
    val secondaryText: Color,
    val border: Color,
    val border_error: Color,
    val border_hover: Color,
    val selected_space_border: Color,
    val mobile_bottom_bar_background: Color,
) {
    // Text: main, secondary, accent and on-accent
    val text get() = secondaryText
    val textPrimary get() = secondaryText
    val TextAppColor1 get() = secondaryText
    val TextAppColor2 get() = sidebar
    val TextAppColor3 get() = textMain
    val TextAppColor4 get() = Color.White
    val TextAppColor5 get() = background2
    val TextAppColor6 get() = textMain
    val textSecondary get() = background2
    val textHint get() = background2
    val textDisabled get() = background2
    val footerText get() = background2
    val linkText get() = textMain
    val inputText get() = secondaryText
    val itemText get() = secondaryText
    val selectedText get() = textMain
    val tabText get() = background2
    val tabSelectedText get() = textMain

    // Icons
    val icon get() = background2
    val iconTint get() = background2
    val itemIconTint get() = background2
    val secondaryIcon get() = background2
    val tabIcon get() = background2
    val tabSelectedIcon get() = textMain
    val checkIcon get() = primary
    val logoTint get() = primary
    val logoutTint get() = white_background

    // Accent and controls
    val accent get() = primary
    val primaryColor get() = primary
    val badge get() = primary
    val progress get() = primary
    val progressIndicator get() = primary
    val inputAccent get() = primary
    val sliderThumb get() = primary
    val sliderTrack get() = primaryHover
    val buttonBackground get() = primary
    val buttonText get() = Color.White
    val buttonContent get() = Color.White
    val codeButton get() = primary
    val disabled get() = background2
    val disabledActionBackground get() = primaryDisable
    val enabledActionBackground get() = primary

    // Surfaces
    val surface get() = primaryBackground
    val cardBackground get() = primaryBackground
    val dialogBackground get() = primaryBackground
    val menuBackground get() = primaryBackground
    val secondaryBackground get() = input_background
    val inputBackground get() = input_background
    val itemBackground get() = input_background
    val itemBackgroundSelected get() = sidebarSelected

    // Lines
    val borderColor get() = border_hover
    val divider get() = border_hover
    val dividerColor get() = border_hover
    val outline get() = border_hover
    val menuBorder get() = border_hover
    val checkboxBorder get() = border_hover
}
