/*
 * Draws an hour, minute and second wheel over a highlighted band and reports the time each time a
 * wheel settles. WheelTimePicker builds the zero-padded row labels and holds the chosen time in
 * one state shared by the three wheel callbacks. Each callback replaces its own field of that time
 * and passes the new time, with the row it rested on, to onSelected. Wheel watches its list's
 * scroll state, snaps a stopped list onto the nearest row, reports each new row once, and scrolls
 * to any other index the callback returns.
 */
package widgets.wheel

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.snapping.rememberSnapFlingBehavior
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.launch
import kotlinx.datetime.Clock
import kotlinx.datetime.LocalTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import theme.AppTextN1
import theme.AppTheme
import kotlin.math.roundToInt

/**
 * The time the wheels show once one of them has come to rest, and the row index that wheel rests
 * on.
 */
data class SnappedTime(
    val snappedLocalTime: LocalTime,
    val snappedIndex: Int,
)

/**
 * Used both for layout and for turning pixel offsets into row counts in Wheel, so each row must be
 * exactly this tall.
 */
private val rowHeight = 36.dp
private val wheelWidth = 48.dp

/**
 * Hour, minute and second wheels, starting at the current time. Each time a wheel comes to rest,
 * onSelected gets the time shown; an index it returns other than the one rested on is scrolled to
 * in that wheel.
 */
@Composable
fun WheelTimePicker(onSelected: (SnappedTime) -> Int?) {
    // Remembered so that recomposition keeps the first time read; the wheels start on it.
    val start = remember {
        Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault()).time
    }
    // Text, value and index all follow the position, so hours[it] finds a row by wheel index; for
    // example, hour 7 is "07" at index 7.
    val hours = remember { (0..23).map { Hour(it.toString().padStart(2, '0'), it, it) } }
    val minutes = remember { (0..59).map { Minute(it.toString().padStart(2, '0'), it, it) } }
    val seconds = remember { (0..59).map { Second(it.toString().padStart(2, '0'), it, it) } }
    // Holds the latest assembled time; each wheel changes one field and takes the other two from
    // here, and nanoseconds are dropped.
    val time = remember { mutableStateOf(LocalTime(start.hour, start.minute, start.second)) }
    val selector: SelectorProperties = DefaultSelectorProperties(
        isEnabled = true,
        selectorShape = RoundedCornerShape(6.dp),
        selectorColor = AppTheme.colors.primary.copy(alpha = 0.1f),
        borderStroke = BorderStroke(1.dp, AppTheme.colors.primary),
    )

    Box(contentAlignment = Alignment.Center) {
        // The band behind the middle row marks the selected time
        if (selector.enabled().value) {
            val border = selector.border().value
            // Three wheels wide and one row tall, centred by the outer Box so it lies behind the
            // middle row of every wheel.
            Box(
                Modifier.width(wheelWidth * 3).height(rowHeight)
                    .background(selector.color().value, selector.shape().value)
                    .then(if (border != null) Modifier.border(border, selector.shape().value) else Modifier)
            )
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            // hours[start.hour].index equals start.hour; the lambda returns onSelected's result,
            // which Wheel treats as a row to scroll to.
            Wheel(hours.map { it.text }, hours[start.hour].index) {
                time.value = LocalTime(hours[it].value, time.value.minute, time.value.second)
                onSelected(SnappedTime(time.value, it))
            }
            Wheel(minutes.map { it.text }, minutes[start.minute].index) {
                time.value = LocalTime(time.value.hour, minutes[it].value, time.value.second)
                onSelected(SnappedTime(time.value, it))
            }
            Wheel(seconds.map { it.text }, seconds[start.second].index) {
                time.value = LocalTime(time.value.hour, time.value.minute, seconds[it].value)
                onSelected(SnappedTime(time.value, it))
            }
        }
    }
}

/**
 * One wheel of three visible rows; the middle one is the selected row. When the wheel stops off a
 * row it is pulled to the nearest one, and onSnapped runs for each new row it rests on.
 */
@Composable
private fun Wheel(texts: List<String>, startIndex: Int, onSnapped: (Int) -> Int?) {
    // The one-row top padding places the item at firstVisibleItemIndex with offset 0 in the middle
    // row, which is the selected one.
    val state = rememberLazyListState(startIndex)
    val rowPx = with(LocalDensity.current) { rowHeight.toPx() }
    LaunchedEffect(state) {
        // Starts at -1 so the first rest is always reported; snapshotFlow first emits the current
        // false value, so onSnapped runs once at startup with startIndex.
        var reported = -1
        snapshotFlow { state.isScrollInProgress }.filter { !it }.collect {
            // Rounds to the nearest row. For example, at density 1 with rowPx 36, first index 4
            // and offset 20 give 20 / 36 ≈ 0.56, which rounds to 1, so the index is 5; coerceIn
            // keeps the result inside the list.
            val index = (state.firstVisibleItemIndex + (state.firstVisibleItemScrollOffset / rowPx).roundToInt())
                .coerceIn(texts.indices)
            // A child coroutine: a drag that interrupts these scrolls cancels it, not the collector.
            launch {
                // When the wheel already rests exactly on the row, no scroll is started. An
                // animated scroll ends with isScrollInProgress false again, which runs the
                // collector once more; that pass finds the row aligned and does not scroll
                // further.
                if (state.firstVisibleItemIndex != index || state.firstVisibleItemScrollOffset != 0) {
                    state.animateScrollToItem(index)
                }
                // Keeps a row from being reported twice, for example after a drag that settles
                // back on the same row.
                if (index != reported) {
                    reported = index
                    val target = onSnapped(index)
                    // Null or the same index leaves the wheel where it is. Any other index is
                    // animated to, and its rest comes back through the collector and is reported
                    // as a new row.
                    if (target != null && target != index) {
                        state.animateScrollToItem(target)
                    }
                }
            }
        }
    }
    // The padding of one row above and below lets the first and last rows reach the middle.
    LazyColumn(
        modifier = Modifier.width(wheelWidth).height(rowHeight * 3),
        state = state,
        contentPadding = PaddingValues(vertical = rowHeight),
        flingBehavior = rememberSnapFlingBehavior(state),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        items(texts) {
            Box(Modifier.height(rowHeight), contentAlignment = Alignment.Center) {
                Text(it, style = AppTextN1().copy(fontSize = 16.sp))
            }
        }
    }
}
