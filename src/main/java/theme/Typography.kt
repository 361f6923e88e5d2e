/*
 * Defines the app's Material 3 type scale and a set of composable text-style helpers. Four entries
 * of the scale are overridden, and the result is exposed read-only through the Typography
 * property. Twelve helpers pair a weight (SemiBold for the B set, Normal for the N set) with one
 * of six text colours read from AppTheme.colors. The helpers set no size, line height or spacing.
 */
package theme

import androidx.compose.material3.Typography
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Any style not passed here keeps the Material 3 default from the Typography constructor.
 * bodySmall sets no weight, unlike the other three.
 */
private val typography = Typography(
    bodyLarge = TextStyle(
        fontWeight = FontWeight.SemiBold,
        fontSize = 24.sp,
        lineHeight = 32.sp,
        letterSpacing = 0.sp
    ),
    bodyMedium = TextStyle(
        fontWeight = FontWeight.SemiBold,
        fontSize = 16.sp,
        lineHeight = 18.sp,
        letterSpacing = 0.sp
    ),
    bodySmall = TextStyle(
        fontSize = 14.sp,
        lineHeight = 18.sp,
        letterSpacing = 0.sp
    ),
    titleSmall = TextStyle(
        fontWeight = FontWeight.SemiBold,
        fontSize = 14.sp,
        lineHeight = 18.sp,
        letterSpacing = 0.sp
    ),
)

/**
 * Each read returns the same private instance, so callers can't replace the scale.
 */
val Typography: Typography
    get() = typography

/**
 * Runs during composition and builds a new TextStyle on each call, holding only weight and colour.
 */
@Composable
fun AppTextB1(): TextStyle = TextStyle(
    fontWeight = FontWeight.SemiBold,
    color = AppTheme.colors.TextAppColor1
)

@Composable
fun AppTextB2(): TextStyle = TextStyle(
    fontWeight = FontWeight.SemiBold,
    color = AppTheme.colors.TextAppColor2
)

@Composable
fun AppTextB3(): TextStyle = TextStyle(
    fontWeight = FontWeight.SemiBold,
    color = AppTheme.colors.TextAppColor3
)

@Composable
fun AppTextB4(): TextStyle = TextStyle(
    fontWeight = FontWeight.SemiBold,
    color = AppTheme.colors.TextAppColor4
)

@Composable
fun AppTextB5(): TextStyle = TextStyle(
    fontWeight = FontWeight.SemiBold,
    color = AppTheme.colors.TextAppColor5
)

@Composable
fun AppTextB6(): TextStyle = TextStyle(
    fontWeight = FontWeight.SemiBold,
    color = AppTheme.colors.TextAppColor6
)

/**
 * The N helpers mirror B1 to B6 with the same colours but Normal weight.
 */
@Composable
fun AppTextN1(): TextStyle = TextStyle(
    fontWeight = FontWeight.Normal,
    color = AppTheme.colors.TextAppColor1
)

@Composable
fun AppTextN2(): TextStyle = TextStyle(
    fontWeight = FontWeight.Normal,
    color = AppTheme.colors.TextAppColor2
)

@Composable
fun AppTextN3(): TextStyle = TextStyle(
    fontWeight = FontWeight.Normal,
    color = AppTheme.colors.TextAppColor3
)

@Composable
fun AppTextN4(): TextStyle = TextStyle(
    fontWeight = FontWeight.Normal,
    color = AppTheme.colors.TextAppColor4
)

@Composable
fun AppTextN5(): TextStyle = TextStyle(
    fontWeight = FontWeight.Normal,
    color = AppTheme.colors.TextAppColor5
)

@Composable
fun AppTextN6(): TextStyle = TextStyle(
    fontWeight = FontWeight.Normal,
    color = AppTheme.colors.TextAppColor6
)
