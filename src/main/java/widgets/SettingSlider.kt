/*
 * Shows an integer setting as a slider, with its current value printed to the right. The slider
 * keeps its own float state, seeded once from initialValue, and passes every raw float position to
 * the caller, which has to round it. The range and the stops come only from the first and last
 * entries of valueList.
 */
package widgets

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.Slider
import androidx.compose.material.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import theme.AppTextN1
import theme.AppTheme
import kotlin.math.roundToInt

// Slider component for integer values
@Composable
fun SettingSlider(
    initialValue: Int,
    valueList: List<Int>,
    onValueChange: (Float) -> Unit,
    modifier: Modifier = Modifier,
) {
    // remember has no key, so a later change to initialValue does not move the slider.
    val sliderValue = remember { mutableFloatStateOf(initialValue.toFloat()) }
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // steps counts the stops between the two ends: for valueList 1..5, steps is 5 - 1 - 1 = 3,
        // giving stops at 1, 2, 3, 4 and 5. valueList must not be empty, and its middle entries
        // are ignored.
        Slider(
            value = sliderValue.floatValue,
            onValueChange = {
                sliderValue.floatValue = it
                onValueChange(it)
            },
            valueRange = valueList[0].toFloat()..valueList[valueList.size - 1].toFloat(),
            steps = valueList[valueList.size - 1] - valueList[0] - 1,
            modifier = Modifier.weight(1f),
            colors = SliderDefaults.colors(
                thumbColor = AppTheme.colors.sliderThumb,
                activeTickColor = AppTheme.colors.sliderTrack,
                inactiveTickColor = AppTheme.colors.sliderTrack,
                activeTrackColor = AppTheme.colors.sliderTrack,
                inactiveTrackColor = AppTheme.colors.sliderTrack,
                disabledInactiveTickColor = AppTheme.colors.sliderTrack,
                disabledActiveTickColor = AppTheme.colors.sliderTrack,
                disabledActiveTrackColor = AppTheme.colors.sliderTrack,
                disabledInactiveTrackColor = AppTheme.colors.sliderTrack,
                disabledThumbColor = AppTheme.colors.sliderTrack,
            )
        )
        Spacer(modifier = Modifier.width(18.dp))
        // The label rounds the float to the nearest integer, so 2.6 shows as 3.
        Text(
            text = sliderValue.floatValue.roundToInt().toString(),
            style = AppTextN1().copy(fontSize = 14.sp),
            modifier = Modifier.width(36.dp)
        )
    }
}
