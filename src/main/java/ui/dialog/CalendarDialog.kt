/*
 * Shows a 480dp-wide modal dialog in which the user picks a date and time and confirms it with a
 * save button. The picker starts at initialMillis and writes each change into a remembered state,
 * and the save button hands that state to onDateSelected. Closing and dismissing go separately to
 * onClose and onDismiss.
 */
package ui.dialog

import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import kotlinx.datetime.LocalDateTime

import theme.I18n

import utils.Util

import widgets.calendar.DateTimePicker
import widgets.dialog.DialogActionButton
import widgets.dialog.DialogContainer
import widgets.dialog.DialogHeader

@Composable
fun CalendarDialog(
    showing: Boolean,
    title: String = "标题",
    initialMillis: Long,
    onClose: () -> Unit = {},
    onDateSelected: (LocalDateTime?) -> Unit = { },
    onDismiss: () -> Unit = {},
) {
    DialogContainer(
        visible = showing,
        onDismissRequest = onDismiss,
        width = 480.dp,
    ) { _ ->
        DialogHeader(title, onClose)

        // animateContentSize animates changes in the picker's size instead of letting the dialog
        // jump.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 20.dp)
                .animateContentSize(),
            contentAlignment = Alignment.TopStart

        ) {
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // Stays null until the user picks a value in the picker
                val selectedDate = remember { mutableStateOf<LocalDateTime?>(null) }
                // Recomputed from initialMillis through Util's extension on each recomposition; it
                // only seeds the picker and is never copied into selectedDate.
                val time = with(Util) { initialMillis.toLocalDateTime() }
                DateTimePicker(time, {
                    selectedDate.value = it
                })

                Spacer(modifier = Modifier.height(24.dp))

                // Save only reports the choice and does not hide the dialog, so the caller must
                // set showing to false. If the picker was never changed, onDateSelected receives
                // null rather than the initial time.
                DialogActionButton(
                    text = I18n.translate("save"),
                    onClick = {
                        onDateSelected(selectedDate.value)
                    }
                )
            }
        }
    }
}
