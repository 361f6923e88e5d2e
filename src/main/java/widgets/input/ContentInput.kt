/*
 * Three Compose text inputs built on BasicTextField. Each draws a bordered row and shows a
 * placeholder under the editable text only while the value is empty. The text lives with the
 * caller: each edit arrives through onValueChange and shows only once the caller passes it back as
 * value. ContentInput also tracks its own focus, position and height and reports them through an
 * optional callback. SingleLineContentInput adds height, enabled state and icon slots, and
 * SearchInput adds a search icon and a fading clear button that empties the value through
 * onValueChange.
 */
package widgets.input

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.onClick
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.layout.Spacer
import theme.AppTextN1
import theme.AppTextN2
import theme.AppTheme
import theme.I18n

/**
 * Row height grows 20dp per extra line from a 48dp base, so maxLines 1 gives 48dp and maxLines 3
 * gives 48 + 20 * 2 = 88dp. When isPassword is set, the text is masked while showPassword is false
 * and the keyboard is asked for password input.
 */
@Composable
fun ContentInput(
    modifier: Modifier = Modifier,
    value: String,
    onValueChange: (String) -> Unit,
    textStyle: TextStyle = LocalTextStyle.current,
    placeholder: String = "",
    shape: Shape = RoundedCornerShape(6.dp),
    maxLines: Int = 1,
    placeholderStyle: TextStyle = LocalTextStyle.current,
    borderColor: Color = Color(0xFFEEEEF0),
    cursorColor: Color = Color(0xFF6262F5),
    updateBoxTop: ((Boolean, Offset, Float) -> Unit)? = null,
    isPassword: Boolean = false,
) {
    // These flags are plain remember state, so focus, position and height start over if the
    // composable leaves and re-enters composition.
    var isFocused by remember { mutableStateOf(false) }
    // Last known position in root and height in pixels, shared by the layout callback and the
    // focus callback so a focus change can report them without waiting for a new layout pass.
    var boxPos by remember { mutableStateOf(Offset.Zero) }
    var boxHeight by remember { mutableStateOf(0f) }
    var showPassword by rememberSaveable { mutableStateOf(false) }

    // Reports position and height changes of the box while the field is focused
    val updatePosition = remember(updateBoxTop) {
        { coordinates: LayoutCoordinates ->
            val oldPos = boxPos
            // The old values are copied before being overwritten, so the check below can tell
            // whether layout actually moved or resized the box.
            val oldHeight = boxHeight
            // onGloballyPositioned sits after padding(12.dp), so these coordinates describe the
            // padded inner area: for one line, the height is 48dp minus 24dp, which is 24dp in
            // pixels, and the position is 12dp in from the border.
            boxPos = coordinates.positionInRoot()
            boxHeight = coordinates.size.height.toFloat()
            // Only a focused box reports, and only on a real change, so repeated layout passes
            // with the same geometry do not call the caller again.
            if (isFocused && (oldPos != boxPos || oldHeight != boxHeight)) {
                updateBoxTop?.invoke(isFocused, boxPos, boxHeight)
            }
        }
    }

    Row(
        modifier = modifier
            .height((48 + 20 * (maxLines - 1)).dp)
            .fillMaxWidth()
            .border(
                width = 1.dp,
                color = borderColor,
                shape = shape
            )
            .padding(12.dp)
            .onGloballyPositioned(updatePosition),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        // Reports focus changes together with the last known position and height
        val onFocusChange = remember(updateBoxTop) {
            { focusState: FocusState ->
                val wasFocused = isFocused
                // onFocusChanged can deliver the same state more than once, so comparing with the
                // previous flag keeps duplicates from reaching the caller.
                isFocused = focusState.isFocused
                if (wasFocused != isFocused) {
                    // Losing focus is reported with false, so the caller can undo whatever it did
                    // for the focused box.
                    updateBoxTop?.invoke(isFocused, boxPos, boxHeight)
                }
            }
        }
        // PasswordVisualTransformation only changes how the text is drawn; value and onValueChange
        // still carry the real characters.
        val passwordTransformation = if (showPassword) VisualTransformation.None else PasswordVisualTransformation()
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier
                .weight(1f)
                .focusable()
                .onFocusChanged(onFocusChange),
            textStyle = textStyle,
            keyboardOptions = if (isPassword) KeyboardOptions(keyboardType = KeyboardType.Password) else KeyboardOptions.Default,
            maxLines = maxLines,
            visualTransformation = if(isPassword) passwordTransformation else VisualTransformation.None,
            cursorBrush = SolidColor(cursorColor),
            decorationBox = { inner ->
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = if (maxLines == 1) Alignment.CenterStart else Alignment.TopStart
                ) {
                    // The placeholder hides as soon as any character exists, including spaces.
                    if (value.isEmpty()) {
                        Text(
                            text = placeholder,
                            style = placeholderStyle
                        )
                    }
                    // inner() draws the editable text and cursor; it comes after the placeholder,
                    // so it is stacked on top of it in the Box.
                    inner()
                }
            })
    }
}

/**
 * Unlike ContentInput, this one does not track focus or position. Its height is fixed by the
 * height parameter and its padding is horizontal only, so content is centred vertically in the
 * given height. Despite the name, maxLines above 1 is accepted and aligns content to the top.
 */
@Composable
fun SingleLineContentInput(
    modifier: Modifier = Modifier,
    value: String,
    onValueChange: (String) -> Unit,
    textStyle: TextStyle = LocalTextStyle.current,
    placeholder: String = "",
    shape: Shape = RoundedCornerShape(6.dp),
    maxLines: Int = 1,
    placeholderStyle: TextStyle = LocalTextStyle.current,
    boxBorderColor: Color = Color(0xFFEEEEF0),
    cursorColor: Color = Color(0xFF6262F5),
    isPassword:Boolean = false,
    height: Dp = 30.dp,
    enabled: Boolean = true,
    leadingIcon: @Composable (() -> Unit)? = null,
    trailingIcon: @Composable (() -> Unit)? = null,
) {
    // Starts false, which keeps a password field masked.
    var showPassword by rememberSaveable { mutableStateOf(false) }

    Row(
        modifier = modifier
            .height(height)
            .fillMaxWidth()
            .border(
                width = 1.dp,
                color = boxBorderColor,
                shape = shape
            )
            .padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        val passwordTransformation = if (showPassword) VisualTransformation.None else PasswordVisualTransformation()
        // With enabled false the field does not accept edits or focus, but it is still drawn with
        // its border and placeholder.
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier
                .weight(1f)
                .focusable(),
            enabled = enabled,
            textStyle = textStyle,
            keyboardOptions =  if (isPassword) KeyboardOptions(keyboardType = KeyboardType.Password) else KeyboardOptions.Default,
            // One line scrolls sideways; without singleLine a long text wraps and only its last line shows
            singleLine = maxLines == 1,
            maxLines = maxLines,
            visualTransformation = if(isPassword) passwordTransformation else VisualTransformation.None,
            cursorBrush = SolidColor(cursorColor),
            decorationBox = { inner ->
                Row(
                    modifier = Modifier.fillMaxSize(),
                    verticalAlignment = if (maxLines == 1) Alignment.CenterVertically else Alignment.Top,
                    horizontalArrangement = Arrangement.Start
                ) {
                    // The icons sit outside the weighted Box, so text and placeholder take only
                    // the width left between them.
                    leadingIcon?.invoke()

                    Box(
                        modifier = Modifier.weight(1f),
                        contentAlignment = if (maxLines == 1) Alignment.CenterStart else Alignment.TopStart
                    ) {
                        // Same rule as ContentInput: an empty value shows the placeholder under
                        // the field.
                        if (value.isEmpty()) {
                            Text(
                                text = placeholder,
                                style = placeholderStyle
                            )
                        }
                        // Drawn after the placeholder so the cursor and text sit on top of it.
                        inner()
                    }

                    // A trailing icon takes its own width at the end of the row, after the
                    // weighted Box.
                    trailingIcon?.invoke()
                }
            })
    }
}

/**
 * The opt-in is for the foundation onClick modifier used on the clear icon.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun SearchInput(
    modifier: Modifier = Modifier,
    value: String,
    onValueChange: (String) -> Unit,
    textStyle: TextStyle = AppTextN1().copy(fontSize = 14.sp),
    placeholder: String = I18n.translate("text_search_agent_hint"),
    placeholderStyle: TextStyle = AppTextN2().copy(fontSize = 14.sp),
    cursorColor: Color = Color(0xFF6262F5),
) {
    // Kept with rememberSaveable, so the value survives a configuration change.
    val isFocused = rememberSaveable { mutableStateOf(false) }
    val focusRequester = remember { FocusRequester() }
    val focusManager = LocalFocusManager.current
    val keyboardController = LocalSoftwareKeyboardController.current

    Row(
        modifier = modifier
            .height(60.dp)
            .fillMaxWidth()
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        // The key is the MutableState object itself, which stays the same across recompositions,
        // so the lambda is built once. hasFocus also counts focus held by a child.
        val onFocusChange = remember(isFocused) {
            { focusState: FocusState -> isFocused.value = focusState.isFocused || focusState.hasFocus }
        }
        // Background and border sit on the text field rather than the Row, so inside the 60dp row
        // with 12dp padding the visible box is 36dp tall.
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier
                .weight(1f)
                .fillMaxHeight()
                .focusable()
                .background(color = AppTheme.colors.surface, shape = RoundedCornerShape(6.dp))
                .border(
                    width = 1.dp,
                    color = AppTheme.colors.outline,
                    shape = RoundedCornerShape(6.dp)
                )
                .focusRequester(focusRequester)
                .onFocusChanged(onFocusChange),
            textStyle = textStyle,
            maxLines = 1,
            cursorBrush = SolidColor(cursorColor),
            decorationBox = { inner ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
                ) {
                    // A null contentDescription marks the icon as decorative for accessibility
                    // services.
                    Icon(
                        painter = painterResource("icons/ic_search.svg"),
                        contentDescription = null,
                        modifier = Modifier.size(18.dp),
                        tint = AppTheme.colors.icon
                    )
                    Spacer(modifier = Modifier.width(6.dp))

                    Box(
                        modifier = Modifier.weight(1f),
                        contentAlignment = Alignment.CenterStart
                    ) {
                        // Shows the translated search hint by default until any character is
                        // typed.
                        if (value.isEmpty()) {
                            Text(
                                text = placeholder,
                                style = placeholderStyle
                            )
                        }
                        // Draws the typed text and cursor on top of the placeholder.
                        inner()
                    }

                    // Clear button, shown only while there is text
                    AnimatedVisibility(
                        visible = !value.isBlank(),
                        enter = fadeIn(),
                        exit = fadeOut()
                    ) {
                        // Visibility uses isBlank while the placeholder uses isEmpty, so a value
                        // of three spaces hides both the placeholder and the clear button.
                        Row(
                            verticalAlignment = Alignment.Top,
                            horizontalArrangement = Arrangement.Start
                        ) {
                            Spacer(modifier = Modifier.width(6.dp))
                            Icon(
                                painter = painterResource( "icons/ic_cancel.svg" ),
                                contentDescription = null,
                                modifier = Modifier.onClick {
                                    // Clearing goes through the caller; the button fades out only
                                    // after the caller passes the empty value back.
                                    onValueChange("")
                                },
                                tint = AppTheme.colors.icon
                            )
                        }
                    }
                }

            })
    }
}
