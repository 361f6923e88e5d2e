/*
 * Defines the app's fixed colours as private constants and exposes each through a read-only
 * top-level getter. The light and dark prefixed values form the two sets that Theme.kt packs into
 * AppColor instances, one per mode, while the unprefixed colours and palette accessors serve both
 * modes. The backing values are set once when the file's class initialises, so every getter call
 * returns the same Color.
 */
package theme

import androidx.compose.ui.graphics.Color

/**
 * Compose reads each Long as 0xAARRGGBB, so the top byte is alpha and FF means fully opaque.
 */
private val paleYellowColor = Color(0xFFFEF2CA)
private val indigoColor = Color(0xFF6262F5)
private val greenColor = Color(0xFF1DB85B)
private val redColor = Color(0xFFF53F36)
private val creamColor = Color(0xFFFEF2CA)
private val lightSidebarColor = Color(0xFF37373D)
private val lightSidebarSelectedColor = Color(0xFFC1C1C7)
private val lightTextMainColor = Color(0xFF6262F5)
private val lightBackgroundColor = Color(0xFFFFFFFF)
private val lightBackground2Color = Color(0xFF7D7D85)
private val lightWhiteBackgroundColor = Color(0xFFF53F36)
private val lightInputBackgroundColor = Color(0xFFFFFFFF)
private val lightButtonBackgroundColor = Color(0xFFEEEEF0)
private val lightPrimaryColor = Color(0xFF6262F5)
private val lightPrimaryBackgroundColor = Color(0xFFF9F9FA)
private val lightPrimaryBorderColor = Color(0xFFF53F36)
/**
 * An alpha byte of 0x80 makes the hover and disable shades about half transparent, so the surface
 * beneath shows through.
 */
private val lightPrimaryHoverColor = Color(0x806262F5)
private val lightPrimaryDisableColor = Color(0x80F9F9FA)
private val lightSecondaryTextColor = Color(0xFF37373D)
private val lightBorderColor = Color(0xFFF53F36)
private val lightBorderErrorColor = Color(0xFF6262F5)
private val lightBorderHoverColor = Color(0xFF7D7D85)
private val lightSelectedSpaceBorderColor = Color(0xFFEEEEF0)
private val lightMobileBottomBarBackgroundColor = Color(0xFFEEEEF0)
/**
 * Dark-mode counterparts, one per light entry and in the same order, so the two AppColor sets in
 * Theme.kt match field for field.
 */
private val darkSidebarColor = Color(0xFFFFFFFF)
private val darkSidebarSelectedColor = Color(0xFF7D7D85)
private val darkTextMainColor = Color(0xFF6262F5)
private val darkBackgroundColor = Color(0xFF37373D)
private val darkBackground2Color = Color(0xFFC1C1C7)
private val darkWhiteBackgroundColor = Color(0xFFF53F36)
private val darkInputBackgroundColor = Color(0xFF37373D)
private val darkButtonBackgroundColor = Color(0xFFEEEEF0)
private val darkPrimaryColor = Color(0xFF6262F5)
private val darkPrimaryBackgroundColor = Color(0xFF09090A)
private val darkPrimaryBorderColor = Color(0xFFF53F36)
private val darkPrimaryHoverColor = Color(0x806262F5)
private val darkPrimaryDisableColor = Color(0x80F9F9FA)
private val darkSecondaryTextColor = Color(0xFFFFFFFF)
private val darkBorderColor = Color(0xFFF53F36)
private val darkBorderErrorColor = Color(0xFF6262F5)
private val darkBorderHoverColor = Color(0xFFC1C1C7)
private val darkSelectedSpaceBorderColor = Color(0xFFEEEEF0)
private val darkMobileBottomBarBackgroundColor = Color(0xFFEEEEF0)

/**
 * Public getters hand out the private constants without a setter, so callers can read a colour but
 * never reassign it.
 */
val paleYellow get() = paleYellowColor

val indigo get() = indigoColor

val green get() = greenColor

val red get() = redColor

val cream get() = creamColor

/**
 * Light-mode getters, read by the lightColors set in Theme.kt.
 */
val lightSidebar get() = lightSidebarColor

val lightSidebarSelected get() = lightSidebarSelectedColor

val lightTextMain get() = lightTextMainColor

val lightBackground get() = lightBackgroundColor

val lightBackground2 get() = lightBackground2Color

val lightWhiteBackground get() = lightWhiteBackgroundColor

val lightInputBackground get() = lightInputBackgroundColor

val lightButtonBackground get() = lightButtonBackgroundColor

val lightPrimary get() = lightPrimaryColor

val lightPrimaryBackground get() = lightPrimaryBackgroundColor

val lightPrimaryBorder get() = lightPrimaryBorderColor

val lightPrimaryHover get() = lightPrimaryHoverColor

val lightPrimaryDisable get() = lightPrimaryDisableColor

val lightSecondaryText get() = lightSecondaryTextColor

val lightBorder get() = lightBorderColor

val lightBorderError get() = lightBorderErrorColor

val lightBorderHover get() = lightBorderHoverColor

val lightSelectedSpaceBorder get() = lightSelectedSpaceBorderColor

val lightMobileBottomBarBackground get() = lightMobileBottomBarBackgroundColor

/**
 * Dark-mode getters, read by the darkColors set in Theme.kt.
 */
val darkSidebar get() = darkSidebarColor

val darkSidebarSelected get() = darkSidebarSelectedColor

val darkTextMain get() = darkTextMainColor

val darkBackground get() = darkBackgroundColor

val darkBackground2 get() = darkBackground2Color

val darkWhiteBackground get() = darkWhiteBackgroundColor

val darkInputBackground get() = darkInputBackgroundColor

val darkButtonBackground get() = darkButtonBackgroundColor

val darkPrimary get() = darkPrimaryColor

val darkPrimaryBackground get() = darkPrimaryBackgroundColor

val darkPrimaryBorder get() = darkPrimaryBorderColor

val darkPrimaryHover get() = darkPrimaryHoverColor

val darkPrimaryDisable get() = darkPrimaryDisableColor

val darkSecondaryText get() = darkSecondaryTextColor

val darkBorder get() = darkBorderColor

val darkBorderError get() = darkBorderErrorColor

val darkBorderHover get() = darkBorderHoverColor

val darkSelectedSpaceBorder get() = darkSelectedSpaceBorderColor

val darkMobileBottomBarBackground get() = darkMobileBottomBarBackgroundColor

/**
 * The palette colours screens use for states: 2 accent, 3 running, 4 stopped and badges.
 */
fun getPaletteColor2() = indigo

fun getPaletteColor3() = green

fun getPaletteColor4() = red

/**
 * On the JVM this property's getter would also be named getPaletteColor2 and clash with the
 * function above, so JvmName renames it; Kotlin callers still write paletteColor2.
 */
@get:JvmName("paletteColor2")
val paletteColor2 get() = getPaletteColor2()

/**
 * Same rename as above, avoiding a clash with getPaletteColor4; there is no property for palette
 * colour 3.
 */
@get:JvmName("paletteColor4")
val paletteColor4 get() = getPaletteColor4()

/**
 * Resolves to the same indigo as getPaletteColor2, so the accent and palette colour 2 stay equal.
 */
val accentColor get() = indigo
