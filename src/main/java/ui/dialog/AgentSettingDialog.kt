/*
 * Shows a dialog with one labeled text field per map entry and passes the edited map to onSave
 * when the save button is pressed. The dialog grows with the entry count up to a cap, and the
 * fields scroll inside it with a scrollbar. Each keystroke updates both the field's own state and
 * a shared working map, so the save click sees every edit.
 */
package ui.dialog

import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import theme.AppTextB1
import theme.AppTextN1
import theme.AppTextN2
import theme.AppTheme
import theme.I18n
import widgets.dialog.DialogActionButton
import widgets.dialog.DialogContainer
import widgets.dialog.DialogHeader
import widgets.input.ContentInput

@Composable
fun AgentSettingDialog(
    show: Boolean,
    title: String? = "标题",
    values: Map<String, String>,
    onClose: () -> Unit = ::doNothing,
    onSave: (Map<String, String>) -> Unit = ::ignoreValues,
    onDismiss: () -> Unit = ::ignoreDismiss
) {
    // Edited copy of the values, handed to onSave. Like the fields' states it lasts while the
    // dialog stays open, so a recomposition keeps the edits.
    val editValues = remember(show) {
        // values is a read-only Map, so edits go into this mutable copy instead; the show key
        // rebuilds it from values whenever show changes.
        mutableMapOf<String, String>().apply { putAll(values) }
    }

    val maxHeight = (240 + values.size * 100)
    // Height is 240 plus 100 per entry, capped at 600: two entries give 440, while four would give
    // 640 and are held to 600, leaving the rest to scroll.
    val dialogH = if (maxHeight > 600) 600 else maxHeight
    DialogContainer(
        visible = show,
        onDismissRequest = onDismiss,
        width = 600.dp,
        height = dialogH.dp
    ) { _ ->
        DialogHeader(
            title = title.orEmpty(),
            close = onClose
        )

        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 24.dp)
                .animateContentSize(),
            contentAlignment = Alignment.TopStart
        ) {

            Column(modifier = Modifier.padding(horizontal = 8.dp)) {
                // weight(1f) gives this box the Column's height left after the spacer and save
                // button, so a long list scrolls here instead of pushing the button out.
                Box(modifier = Modifier.weight(1f)) {
                    val scrollState = rememberScrollState()
                    Column(modifier = Modifier.verticalScroll(scrollState)) {
                        values.entries.forEach { entry ->
                            val state = remember { mutableStateOf(entry.value) }
                            // Updating state redraws this field, and updating editValues keeps the
                            // text under its original key for onSave.
                            fun onEntryValueChanged(value: String) {
                                state.value = value
                                editValues[entry.key] = value
                            }
                            Column {
                                Spacer(Modifier.height(12.dp))
                                Text(text = entry.key, style = AppTextB1().copy(fontSize = 14.sp))
                                Spacer(Modifier.height(12.dp))
                                ContentInput(
                                    modifier = Modifier.background(AppTheme.colors.inputBackground),
                                    value = state.value,
                                    onValueChange = ::onEntryValueChanged,
                                    textStyle = AppTextN1().copy(fontSize = 14.sp),
                                    placeholderStyle = AppTextN2().copy(fontSize = 14.sp)
                                )
                            }
                        }
                    }
                    // Shares scrollState with the Column above, so the scrollbar and the list move
                    // together.
                    VerticalScrollbar(rememberScrollbarAdapter(scrollState), Modifier.align(Alignment.CenterEnd))
                }

                Spacer(Modifier.height(24.dp))
                // Hands over the working map with every field's current text; it does not hide the
                // dialog, which stays tied to the caller's show flag.
                DialogActionButton(
                    text = I18n.translate("save"),
                    onClick = { onSave(editValues) }
                )
            }
        }
    }
}

    /**
     * No-op defaults let callers leave out onClose, onSave or onDismiss.
     */
    private fun doNothing() {}

    private fun ignoreValues(values: Map<String, String>) {}

    private fun ignoreDismiss() {}
