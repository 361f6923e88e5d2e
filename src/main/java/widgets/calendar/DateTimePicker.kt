/*
 * Builds a date-and-time picker from three parts: a header showing the chosen date and time, a
 * horizontally scrolling month calendar for the date, and a card with a time wheel that opens when
 * the time in the header is tapped. DateTimePicker holds the state: the date, a committed time, a
 * wheel time and an open flag, each changed only through small helpers. Tapping a day writes the
 * date at once. The wheel writes only its own time, which is copied into the committed time when
 * Save is pressed. Whenever date or committed time changes, the combined LocalDateTime is sent to
 * onChange from a LaunchedEffect.
 */
package widgets.calendar

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.onClick
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.kizitonwose.calendar.compose.CalendarLayoutInfo
import com.kizitonwose.calendar.compose.CalendarState
import com.kizitonwose.calendar.compose.HorizontalCalendar
import com.kizitonwose.calendar.compose.rememberCalendarState
import com.kizitonwose.calendar.core.CalendarDay
import com.kizitonwose.calendar.core.CalendarMonth
import com.kizitonwose.calendar.core.DayPosition
import com.kizitonwose.calendar.core.YearMonth
import com.kizitonwose.calendar.core.daysOfWeek
import com.kizitonwose.calendar.core.minusMonths
import com.kizitonwose.calendar.core.plusMonths
import com.kizitonwose.calendar.core.yearMonth
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.launch
import kotlinx.datetime.Clock
import kotlinx.datetime.DayOfWeek
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.LocalTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.format
import kotlinx.datetime.format.DateTimeFormatBuilder
import kotlinx.datetime.format.char
import kotlinx.datetime.format.optional
import kotlinx.datetime.toLocalDateTime
import theme.AppTextB1
import theme.AppTextN1
import theme.AppTheme
import theme.I18n
import widgets.wheel.SnappedTime
import widgets.wheel.WheelTimePicker

/**
 * The RowScope receiver lets these labels serve as TextButton content, through CancelButton and
 * SaveButton below.
 */
val saveButtonLabel: @Composable RowScope.() -> Unit = {
    Text(
        I18n.translate("save"), style = AppTextB1().copy(fontSize = 12.sp)
    )
}

val cancelButtonLabel: @Composable RowScope.() -> Unit = {
    Text(
        I18n.translate("cancel"), style = AppTextB1().copy(fontSize = 12.sp)
    )
}

@Composable
fun DateTimePicker(time: LocalDateTime, onChange: (LocalDateTime) -> Unit) {
    // remember has no key here, so a different time argument after the first composition does not
    // reset these states.
    val date = remember { mutableStateOf(time.date) }
    val committedTime = remember { mutableStateOf(time.time) }

    // The wheel writes here, and the value reaches committedTime only on Save. Cancel leaves it holding
    // the last scrolled value.
    val selectedTime = remember { mutableStateOf(time.time) }

    // The keys are the current date and committed time, so a new LocalDateTime is built only when
    // one of them changes. Scrolling the wheel never rebuilds it, because selectedTime is not a
    // key.
    val dateTime = remember(readDate(date), readTime(committedTime)) {
        LocalDateTime(readDate(date), readTime(committedTime))
    }

    // The effect also runs on the first composition, so onChange receives the initial value once
    // before any user input. It runs again for each new dateTime.
    LaunchedEffect(dateTime) {
        onChange(dateTime)
    }

    // This flag controls whether the time card is shown; it starts closed and is flipped by
    // tapping the time in the header.
    val open = remember { mutableStateOf(false) }

    Column(
        Modifier
            .fillMaxWidth()
            .background(AppTheme.colors.background)
    ) {
        // The header shows committedTime, not selectedTime, so scrolling the wheel does not change
        // it until Save.
        DateHeaderShow(readDate(date), readTime(committedTime)) { toggleShowing(open) }

        Box(Modifier) {
            // A day tap writes the date directly, with no confirmation step, and that triggers
            // onChange through dateTime.
            DatePickerSection(readDate(date)) { selectDate ->
                updateDate(date, selectDate)
            }

            // The card comes after the calendar inside the Box, so it draws over the calendar's
            // top-right corner instead of pushing it down.
            if (readShowing(open)) {
                Card(
                    modifier = Modifier.align(Alignment.TopEnd).padding(4.dp)
                    .background(AppTheme.colors.background).width(200.dp),
                    elevation = 4.dp,
                    shape = RoundedCornerShape(12.dp),
                ) {
                    Column(
                        Modifier.background(AppTheme.colors.background),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.Top
                    ) {
                        Spacer(Modifier.height(24.dp))
                        // Each snap of the wheel writes only selectedTime. applySnappedTime's Int?
                        // result becomes this lambda's result.
                        WheelTimePicker(onSelected = {
                            applySnappedTime(selectedTime, it)
                        })

                        Row(
                            Modifier.fillMaxWidth().padding(24.dp),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.Top
                        ) {
                            val buttonModifier = Modifier.border(
                                1.dp,
                                AppTheme.colors.primary,
                                shape = RoundedCornerShape(6.dp)
                            ).height(30.dp)
                            // Cancel only closes the card. committedTime stays as it was, so
                            // neither the header nor onChange sees the scrolled value.
                            TextButton({ dismissShowing(open) }, buttonModifier)
                            { CancelButton() }
                            TextButton({
                                // Save copies selectedTime into committedTime and closes the card.
                                // If the wheel was scrolled before an earlier Cancel, that older
                                // scrolled value is what gets committed.
                                confirmSelection(selectedTime, committedTime, open)
                            }, buttonModifier)
                            { SaveButton() }
                        }
                    }
                }
            }
        }
    }
}

private fun dismissShowing(open: MutableState<Boolean>) {
    setShowing(open, false)
}

private fun confirmSelection(
    selectedTime: MutableState<LocalTime>,
    committedTime: MutableState<LocalTime>,
    open: MutableState<Boolean>
) {
    setTime(committedTime, selectedTime)
    setShowing(open, false)
}


/**
 * Stores the snapped time and returns the snapped index, which the wheel gets back as its
 * onSelected result.
 */
private fun applySnappedTime(
    selectedTime: MutableState<LocalTime>,
    snapped: SnappedTime,
): Int? {
    selectedTime.value = snapped.snappedLocalTime
    return snapped.snappedIndex
}

/**
 * Shows the date in ISO year-month-day form and the time as hours:minutes, with seconds only when
 * they are non-zero. Only the time box is clickable.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun DateHeaderShow(date: LocalDate, time: LocalTime, onClick: () -> Unit) {
    // The border comes before the padding in the chain, so the 8dp by 4dp gap sits inside the
    // rounded outline.
    val dateBorder = Modifier.border(1.dp, AppTheme.colors.outline, RoundedCornerShape(6.dp))
        .padding(8.dp, 4.dp)

    Row(
        Modifier.fillMaxWidth().height(40.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Date with its own rounded rectangle
        Text(
            date.format(LocalDate.Format { configureDate() }), dateBorder,
            style = AppTextN1().copy(fontSize = 16.sp)
        )

        // Time with its own rounded rectangle and clickable callback
        Text(
            time.format(LocalTime.Format { configureTime() }),
            modifier = Modifier.border(1.dp, AppTheme.colors.outline, RoundedCornerShape(6.dp))
                .onClick { invokeCallback(onClick) }
                .padding(8.dp, 4.dp),
            style = AppTextN1().copy(fontSize = 16.sp)
        )
    }
}

/**
 * size is a count of months on each side of the starting month. With the default of 500 the
 * calendar spans 1001 months.
 */
@Composable
private fun DatePickerSection(
    date: LocalDate,
    size: Int = 500,
    onSelect: (LocalDate) -> Unit,
) {
    // These values are remembered without keys, so the month range and the first visible month
    // stay fixed even after date changes.
    val currentMonth = remember { date.yearMonth }
    val startMonth = remember { currentMonth.minusMonths(size) }
    val endMonth = remember { currentMonth.plusMonths(size) }
    val daysOfWeek = remember { daysOfWeek() }
    // Today is read from the system clock in the system time zone on every recomposition. Days
    // before it are greyed out and ignored.
    val currentDay = Clock.System.now().toLocalDateTime(
        TimeZone.currentSystemDefault()
    ).date

    Column(Modifier) {
        // The grid starts on the same weekday as the daysOfWeek list, so the MonthHeader columns
        // line up with the day cells.
        val calendarState = rememberCalendarState(
            startMonth = startMonth,
            endMonth = endMonth,
            firstVisibleMonth = currentMonth,
            firstDayOfWeek = daysOfWeek.first(),
        )
        val coroutineScope = rememberCoroutineScope()
        // The title follows the first month that fills at least 90% of the width, so during a
        // swipe it changes only once the new month mostly fills the view.
        val visibleMonth = rememberFirstMostVisibleMonth(calendarState, viewportPercent = 90f)

        SimpleCalendarTitle(
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 10.dp),
            yearMonth = visibleMonth.yearMonth,
            onPrevious = { scrollBackward(coroutineScope, calendarState) },
            onNext = { scrollForward(coroutineScope, calendarState) },
        )

        // A cell is selected when it equals the chosen date, and selectable when it is today or
        // later.
        HorizontalCalendar(
            modifier = Modifier.testTag("Calendar"),
            state = calendarState,
            dayContent = { day ->
                val selected = day.date == date
                val selectable = day.date >= currentDay

                DateCell(
                    day,
                    selected,
                    selectable,
                ) { newDay -> selectDateIfNotBefore(currentDay, onSelect, newDay) }
            },
            monthHeader = { MonthHeader(daysOfWeek) }
        )
    }
}

/**
 * Draws one day as a box holding the day-of-month number. Colour and clickability depend on
 * whether the day is selected, is in the past, or belongs to the shown month.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun DateCell(
    day: CalendarDay,
    selected: Boolean,
    selectable: Boolean,
    onClick: (LocalDate) -> Unit,
) {
    val colors = AppTheme.colors

    // The branches are checked in order, and selected wins even for a past day. Past days get a
    // fixed light fill. Selectable days from a neighbouring month get secondaryBackground, and
    // days of the shown month stay transparent.
    val cellColor =
        if (selected) {
            colors.primary
        } else if (!selectable) {
            Color(0xFFF8FAFD)
        } else {
            if (day.position != DayPosition.MonthDate) {
                colors.secondaryBackground
            } else {
                Color.Transparent
            }
        }

    val dateColor = if (selected) {
        Color.White
    } else if (!selectable) {
        colors.textDisabled
    } else {
        colors.text
    }

    // aspectRatio(1f) with matchHeightConstraintsFirst = false sizes each cell as a square from
    // its column width.
    val cellModifier = Modifier.aspectRatio(1f, matchHeightConstraintsFirst = false).padding(0.dp, 4.dp)
    // A selected cell adds 12dp by 8dp of padding before the clip and background. This makes its
    // filled circle smaller than the cell itself.
    Box(
        modifier = (if (selected) cellModifier.padding(12.dp, 8.dp).clip(CircleShape) else cellModifier)
            .background(cellColor)
            .onClick(enabled = selectable && day.position == DayPosition.MonthDate) {
                // Clicks work only for selectable dates of the shown month. A future date shown
                // from the next month is coloured, but tapping it does nothing.
                selectDay(onClick, day)
            }
            .padding(4.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(
            day.date.dayOfMonth.toString(),
            color = dateColor,
            style = AppTextN1().copy(color = dateColor, fontSize = 16.sp)
        )
    }
}

@Composable
private fun MonthHeader(daysOfWeek: List<DayOfWeek>) {
    // Each name gets weight(1f), so the week's names share the row equally, matching the
    // calendar's day columns.
    Row(
        Modifier.fillMaxWidth().testTag("MonthHeader"),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        for (dayOfWeek in daysOfWeek) {
            // formatDayOfWeek gives the short English name, for example MONDAY becomes Mon.
            Text(
                text = formatDayOfWeek(dayOfWeek, false, false, 3), modifier = Modifier.weight(1f),
                textAlign = TextAlign.Center, style = AppTextB1().copy(fontSize = 16.sp)
            )
        }
    }
}

private fun selectDay(onClick: (LocalDate) -> Unit, day: CalendarDay) {
    onClick(day.date)
}

/**
 * This repeats the today check at selection time. Today itself passes because the comparison is
 * >=.
 */
private fun selectDateIfNotBefore(
    today: LocalDate,
    onSelect: (LocalDate) -> Unit,
    newDay: LocalDate,
) {
    if (newDay >= today) {
        onSelect(newDay)
    }
}

/**
 * The step is taken from firstVisibleMonth, not from the month in the title. Pressing next while
 * the view sits partly between two months moves one month past the leftmost visible month.
 */
private fun scrollForward(coroutineScope: CoroutineScope, calendarState: CalendarState) {
    coroutineScope.launch {
        val currentMonth = calendarState.firstVisibleMonth.yearMonth
        calendarState.animateScrollToMonth(currentMonth.plusMonths(1))
    }
}

private fun scrollBackward(
    coroutineScope: CoroutineScope,
    calendarState: CalendarState,
) {
    coroutineScope.launch {
        val currentMonth = calendarState.firstVisibleMonth.yearMonth
        calendarState.animateScrollToMonth(currentMonth.minusMonths(1))
    }
}

/**
 * The seconds sit in an optional block. When formatting, it is left out if the seconds are zero,
 * so 9:30:00 prints as 09:30 and 9:30:15 as 09:30:15.
 */
private fun DateTimeFormatBuilder.WithTime.configureTime() {
    hour()
    char(':')
    minute()
    optional {
        configureSeconds()
    }
}

private fun DateTimeFormatBuilder.WithTime.configureSeconds() {
    char(':')
    second()
}

/**
 * Uses the ISO date format, with a four-digit year and two-digit month and day joined by hyphens.
 */
private fun DateTimeFormatBuilder.WithDate.configureDate() {
    date(LocalDate.Formats.ISO)
}

private fun updateDate(date: MutableState<LocalDate>, selectDate: LocalDate) {
    date.value = selectDate
}

/**
 * Reading .value during composition subscribes the caller, so DateTimePicker recomposes and
 * rebuilds dateTime when the date changes.
 */
private fun readDate(date: MutableState<LocalDate>) = date.value

/**
 * Flips the open flag from its current value: the first tap opens the card and the next one closes
 * it.
 */
private fun toggleShowing(open: MutableState<Boolean>) {
    setShowing(open, !readShowing(open))
}

private fun setShowing(open: MutableState<Boolean>, newValue: Boolean) {
    open.value = newValue
}

private fun readShowing(open: MutableState<Boolean>): Boolean = open.value

private fun readTime(committedTime: MutableState<LocalTime>): LocalTime = committedTime.value

/**
 * Copies the wheel's value into the committed state. LocalTime is immutable, so both states may
 * hold the same instance.
 */
private fun setTime(
    time: MutableState<LocalTime>,
    selectedTime: MutableState<LocalTime>,
) {
    time.value = selectedTime.value
}

private fun invokeCallback(onClick: () -> Unit) {
    onClick()
}

/**
 * Both buttons just call the label lambdas with this RowScope as the receiver.
 */
@Composable
fun RowScope.CancelButton() = cancelButtonLabel()

@Composable
fun RowScope.SaveButton() = saveButtonLabel()

/**
 * The month and year between a previous and a next arrow.
 */
@Composable
fun SimpleCalendarTitle(
    modifier: Modifier,
    yearMonth: YearMonth,
    onPrevious: () -> Unit,
    onNext: () -> Unit,
) {
    // Both arrows use the same back icon at 18dp, and the text takes weight(1f), which centres the
    // month between them.
    Row(
        modifier.fillMaxWidth().height(40.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            painter = painterResource("icons/ic_back.svg"),
            contentDescription = null,
            modifier = Modifier.size(18.dp).onClick(onClick = onPrevious),
            tint = AppTheme.colors.icon
        )
        // formatYearMonth gives the full English month name followed by the year.
        Text(
            formatYearMonth(yearMonth, false, 0),
            modifier = Modifier.weight(1f),
            textAlign = TextAlign.Center,
            style = AppTextB1().copy(fontSize = 16.sp)
        )
        // The back arrow turned round
        Icon(
            painter = painterResource("icons/ic_back.svg"),
            contentDescription = null,
            modifier = Modifier.size(18.dp).rotate(180f).onClick(onClick = onNext),
            tint = AppTheme.colors.icon
        )
    }
}

/**
 * The first month that shows at least viewportPercent of the calendar's width. It is found again
 * as the calendar scrolls; while no month shows that much, the last one found stays (at first the
 * state's firstVisibleMonth).
 */
@Composable
fun rememberFirstMostVisibleMonth(state: CalendarState, viewportPercent: Float): CalendarMonth {
    // Keyed on state, so a new CalendarState restarts from that state's firstVisibleMonth.
    val visibleMonth = remember(state) { mutableStateOf(state.firstVisibleMonth) }
    // snapshotFlow re-runs the lookup whenever layoutInfo changes. filterNotNull keeps the last
    // match while no month reaches the threshold.
    LaunchedEffect(state, viewportPercent) {
        snapshotFlow { state.layoutInfo.firstMostVisibleMonth(viewportPercent) }
            .filterNotNull()
            .collect { visibleMonth.value = it }
    }
    return visibleMonth.value
}

private fun CalendarLayoutInfo.firstMostVisibleMonth(viewportPercent: Float): CalendarMonth? {
    // Example: for a 400px viewport starting at 0 with a threshold of 90, a month needs shown ×
    // 100 ≥ 36000, that is at least 360px. A month at offset −30 with size 400 shows min(370, 400)
    // − max(−30, 0) = 370px, so it is returned.
    val viewport = viewportEndOffset - viewportStartOffset
    return visibleMonthsInfo.firstOrNull {
        // The part of the month inside the viewport
        val shown = minOf(it.offset + it.size, viewportEndOffset) - maxOf(it.offset, viewportStartOffset)
        shown * 100f >= viewport * viewportPercent
    }?.month
}
