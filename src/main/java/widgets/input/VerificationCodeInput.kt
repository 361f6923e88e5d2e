/*
 * Shows a single-line code field and a resend label inside one bordered row, with the resend
 * countdown kept in remembered state. Tapping the label calls onResendClick, and if that returns
 * true while isResendEnabled is true, the countdown is set to 60. A LaunchedEffect keyed on the
 * seconds value waits one second and decrements it, so each change relaunches the effect until the
 * count reaches zero and onFinished(false) is called. All the extension helpers below read or
 * write that same MutableState.
 */
package widgets.input

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.onClick
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

@OptIn(ExperimentalFoundationApi::class)
@Composable
fun VerificationCodeInput(
  modifier: Modifier = Modifier,
  value: String,
  onValueChange: (String) -> Unit,
  textStyle: TextStyle = LocalTextStyle.current,
  placeholder: String = "Verification Code",
  placeholderStyle: TextStyle = LocalTextStyle.current,
  resendText: String = "Get Code",
  resendStyle: TextStyle = LocalTextStyle.current,
  resendAvailableColor: Color = Color(0xFF6262F5),
  resendDisabledColor: Color = Color(0xFFC1C1C7),
  borderColor: Color = Color(0xFFEEEEF0),
  cursorColor: Color = Color(0xFF6262F5),
  isResendEnabled: Boolean,
  onFinished: (Boolean) -> Unit,
  onResendClick: () -> Boolean,
) {
  // Seconds left before another resend is allowed, where 0 means idle; remember keeps it across
  // recompositions.
  val remainingSeconds = remember { mutableStateOf(0) }
  // True exactly when the count is zero, and it drives both whether the label is clickable and its
  // color.
  val isResendAvailable = derivedStateOf { remainingSeconds.isCountdownFinished() }
  Row (
    modifier = modifier
      .height(48.dp)
      .fillMaxWidth()
      .border(
        width = 1.dp,
        color = borderColor,
        shape = RoundedCornerShape(6.dp)
      )
      .padding(start = 12.dp),
    verticalAlignment = Alignment.CenterVertically,
    horizontalArrangement = Arrangement.Start
  ){


    // The text goes straight to the caller's callback with no filtering here, so the caller owns
    // the value and any length or digit limits.
    BasicTextField(
      value = value,
      onValueChange = onValueChange,
      modifier = Modifier
        .weight(1f)
        .focusable(),
      textStyle = textStyle,
      singleLine = true,
      cursorBrush = SolidColor(cursorColor),
      decorationBox = { innerTextField ->
        Box(
          modifier = Modifier.fillMaxWidth(),
          contentAlignment = Alignment.CenterStart

        ) {
          // The placeholder is drawn under the inner field only while the caller's value is empty.
          if (value.isEmpty()) {
            Text(
              text = placeholder,
              style = placeholderStyle
            )
          }
          innerTextField()
        }
      }
    )

    // A 1 dp divider in the border color separates the field from the resend label.
    Spacer(
      modifier = Modifier
        .width(1.dp)
        .fillMaxHeight()
        .background(borderColor)
    )

    // While counting, the label shows the number with a trailing mark, for example 42’, and at
    // zero it shows resendText.
    Text(
        if (remainingSeconds.getRemainingSeconds() > 0) "${remainingSeconds.getRemainingSeconds()}’" else resendText,
      modifier = Modifier
        .onClick(
          enabled = isResendAvailable.isResendAvailable()
        ) { isResendEnabled.onResendClick(onResendClick, remainingSeconds) }
        .padding(horizontal = 15.dp),
      color = if (!isResendAvailable.isResendAvailable()) resendDisabledColor else resendAvailableColor,
      style = resendStyle
    )
    // Ticks the countdown down once per second; reports completion once it reaches zero.
    LaunchedEffect(remainingSeconds.getRemainingSeconds()) {
      // After a click sets 60, this run waits 1000 ms and writes 59, which changes the effect key
      // and restarts it, so the count reaches 0 about 60 seconds later.
      if (remainingSeconds.getResendCountdown() > 0) {
        delay(1000)
        remainingSeconds.setResendCountdown(remainingSeconds.getResendCountdown() - 1)
      }else{
        // This also runs on first composition, because the count starts at 0.
        onFinished(false)
      }
    }

  }
}

private fun MutableState<Int>.getRemainingSeconds(): Int {
  return value
}

private fun MutableState<Int>.setRemainingSeconds(value: Int) {
  this.value = value
}

private fun MutableState<Int>.isCountdownFinished() = getRemainingSeconds() == 0

private fun State<Boolean>.isResendAvailable() = value

/**
 * The caller's callback runs before the flag is checked, so it fires even when resend is disabled,
 * and only the countdown restart depends on both being true.
 */
private fun Boolean.onResendClick(onResendClick: () -> Boolean, remainingSeconds: MutableState<Int>) {
  if (onResendClick() && this) {
    remainingSeconds.setRemainingSeconds(60)
  }
}

/**
 * These public wrappers delegate to the private accessors and are what the countdown effect calls.
 */
fun MutableState<Int>.getResendCountdown(): Int {
    return getRemainingSeconds()
}

fun MutableState<Int>.setResendCountdown(value: Int) {
    setRemainingSeconds(value = value)
}
