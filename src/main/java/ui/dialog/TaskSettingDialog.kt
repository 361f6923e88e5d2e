/*
 * Renders a modal dialog that edits an agent's task settings, building one input per visible
 * setting field and writing every edit straight into the agent's settings map, keyed by field id.
 * Each field's current text comes from that map, then from the field's own value, and is held in
 * per-field Compose state. The field type picks one of three editors: a single-choice dropdown, a
 * multi-choice dropdown whose value is a comma-joined string, or a free text input. The dialog's
 * height grows with the number of visible fields up to a cap, and the field list scrolls inside
 * it.
 */
package ui.dialog

import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.onClick
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.DropdownMenu
import androidx.compose.material.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import model.agent.PublicAgent
import model.agent.SettingField
import model.agent.TaskTextType
import theme.AppTextN1
import theme.AppTextN5
import theme.AppTheme
import widgets.dialog.DialogContainer
import widgets.dialog.DialogHeader
import widgets.input.ContentInput
import widgets.spacer.HorizontalSpacer

/**
 * Shows the settings editor for agent and changes agent directly: it may replace a null settings
 * map and puts every edit into that map, so callers read results from agent.settings rather than
 * from a callback. onBack goes to the header and onDismiss to the container. Both default to the
 * no-op functions below. The opt-in covers the experimental foundation onClick modifier used on
 * the dropdown fields.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun TaskSettingDialog(
    visible: Boolean, title: String = "标题",agent: PublicAgent,
    onBack: () -> Unit = ::noOpBack,
    onDismiss: () -> Unit = ::noOpDismiss
) {
    // The map is created here, before any editor is built, because every later write uses
    // agent.settings?.put; while the map is null those writes would do nothing. A snapshot-state
    // map also lets composables that read it recompose when it changes.
    if(agent.settings == null){
        agent.settings = mutableStateMapOf<String,String>()
    }
    // Hidden fields get no editor, and they are not counted in the height calculation below.
    val fields = agent.setting_fields.filter { !it.isHidden }
    // The height is 240 plus 100 for each visible field, capped at 600. With 0 fields it is 240,
    // with 3 fields 540, and with 4 fields 640, which is cut to 600. Any content beyond that is
    // reached through the scroll area.
    var containerHeight = 240 + fields.size * 100
    if(containerHeight > 600){
        containerHeight =  600
    }
    // The container is 600 wide and containerHeight tall, both in dp, and any dismiss it reports
    // is forwarded to onDismiss.
    DialogContainer(visible,  { onDismiss() }, 600.dp,containerHeight.dp) { controller ->
        //标题
        DialogHeader(title, onBack)
        Box(Modifier.fillMaxWidth().padding(top = 24.dp).animateContentSize(), contentAlignment = Alignment.TopStart) {
            Column(Modifier.padding(horizontal = 8.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                // weight(1f) gives the scroll area whatever height the column has left, so the 24
                // dp spacer at the bottom stays visible and is not pushed out of the dialog.
                Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                    // A single scroll state drives both the scrolling column and the scrollbar
                    // beside it, so the two stay in step.
                    val scrollState = rememberScrollState()
                    Column(Modifier.verticalScroll(scrollState), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                        // Inside run, it still means the current SettingField from forEach. Inner
                        // lambdas such as the split and map calls below shadow it with a String,
                        // so it.id is only valid outside those lambdas.
                        fields.forEach {  it.run {
                            // The starting text has three sources in order: the value already
                            // saved under the field id, then the field's own value, then an empty
                            // string.
                            val text = agent.settings?.get(it.id) ?:  it.value ?: ""
                            // The text is computed only when this position first composes or when
                            // its field id changes. Keying on id matters because forEach calls
                            // remember by position, so a different field landing in the same slot
                            // gets fresh state instead of the previous field's text.
                            val textState = remember(it.id) { mutableStateOf(text) }
                            val optionList = it.options
                            Column(Modifier) {
                                Spacer(Modifier.height(12.dp))
                                Text(it.name, style = AppTextN1().copy(fontSize = 14.sp))
                                Spacer(Modifier.height(12.dp))
                                //选项
                                if(it.type == TaskTextType.SingleSelect.typeName ){
                                    // A single-select field with a null or empty option list shows
                                    // nothing under its label; no dropdown is built.
                                    if(!optionList.isNullOrEmpty()){
                                        val expanded = remember(it.id) { mutableStateOf(false) }
                                        // This shadows the outer text. It holds what the box
                                        // displays: the placeholder, or an empty string, while
                                        // nothing is chosen, and otherwise the chosen option.
                                        val text = if(textState.value.isEmpty()) it.placeHolder ?: "" else textState.value
                                        // The field's measured width, starting at 0 dp until the
                                        // first layout pass, sets the dropdown width so the menu
                                        // lines up with the field.
                                        val fieldWidthState = remember(it.id) { mutableStateOf(0.dp) }
                                        val density = LocalDensity.current
                                        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
                                            // Clicking anywhere in the field opens the menu.
                                            // onGloballyPositioned runs before background and
                                            // padding, so the width it records is the full outer
                                            // width of the field.
                                            Box(
                                                Modifier
                                                    .fillMaxWidth()
                                                    .onGloballyPositioned { coords ->
                                                        fieldWidthState.value = with(density) { coords.size.width.toDp() }
                                                    }
                                                    .background(AppTheme.instance.colors.background, RoundedCornerShape(12.dp))
                                                    .border(1.dp, AppTheme.instance.colors.border, RoundedCornerShape(12.dp))
                                                    .padding(horizontal = 12.dp, vertical = 12.dp)
                                                    .onClick { expanded.value = true },
                                                contentAlignment = Alignment.TopStart
                                            ) {
                                                Row(
                                                    Modifier.fillMaxWidth(),
                                                    verticalAlignment = Alignment.CenterVertically,
                                                    horizontalArrangement = Arrangement.Start
                                                ) {
                                                    // weight(1f) lets the label take the row's spare
                                                    // width and keeps the arrow icon at the end. The
                                                    // hint colour is used while no value is chosen, even
                                                    // though the placeholder text is shown.
                                                    Text(
                                                        text,
                                                        modifier = Modifier.weight(1f),
                                                        style = AppTextN1().copy(
                                                            fontSize = 14.sp,
                                                            color = if(textState.value.isNotEmpty()) AppTheme.instance.colors.textPrimary else AppTheme.instance.colors.textHint
                                                        )
                                                    )

                                                    // The arrow points up while the menu is open and
                                                    // down while it is closed, read from the same
                                                    // expanded state the menu uses.
                                                    Icon(
                                                        painter = painterResource(
                                                            if(expanded.value)  "icons/ic_upward.svg"
                                                            else "icons/ic_downward.svg"),
                                                        contentDescription = null,
                                                        modifier = Modifier.size(16.dp), tint = AppTheme.instance.colors.iconTint
                                                    )
                                                }
                                            }

                                            // The menu matches the field width, is at most 235 dp
                                            // tall, and opens 6 dp below the field. Tapping
                                            // outside it calls onDismissRequest, which only closes
                                            // the menu.
                                            DropdownMenu(
                                                expanded = expanded.value,
                                                onDismissRequest = { expanded.value = false },
                                                modifier = Modifier
                                                    .width(fieldWidthState.value)
                                                    .heightIn(max = 235.dp)
                                                    .background(AppTheme.instance.colors.background).border(1.dp, AppTheme.instance.colors.border, RoundedCornerShape(6.dp)),
                                                offset = DpOffset(x = 0.dp, y = 6.dp)
                                            ) {
                                                // Choosing an option updates local state, which
                                                // redraws the field, saves the option under the
                                                // field id, and closes the menu.
                                                optionList.forEach { option ->
                                                    DropdownMenuItem(
                                                        onClick = {
                                                            textState.value = option
                                                            agent.settings?.put(it.id, textState.value)
                                                            expanded.value = false
                                                        }
                                                    ) {
                                                        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                                                            // An option gets the check mark when it equals the
                                                            // displayed text, which is the saved value whenever
                                                            // one is chosen.
                                                            if(option == text){
                                                                Icon(
                                                                    painter = painterResource("icons/ic_check.svg"),
                                                                    contentDescription = null,
                                                                    modifier = Modifier.size(18.dp), tint = AppTheme.instance.colors.accent
                                                                )
                                                            }else{
                                                                // An empty 18 dp spacer stands in for the check
                                                                // icon, so option labels stay aligned whether or not
                                                                // they are checked.
                                                                Spacer(Modifier.size(18.dp))
                                                            }
                                                            HorizontalSpacer(12.dp)
                                                            Text(option, style = AppTextN1().copy(fontSize = 12.sp, color = AppTheme.instance.colors.textPrimary))
                                                        }

                                                    }
                                                }
                                            }
                                        }
                                    }
                                }else if(it.type == TaskTextType.MultiSelect.typeName ){
                                    // A multi-select value is stored as one comma-joined string
                                    // and edited as a set of option strings.
                                    if(!optionList.isNullOrEmpty()){
                                        val selectedSet =
                                            remember(it.id) {
                                                // Parsing splits on commas, trims each part, drops
                                                // empty parts and removes duplicates while keeping
                                                // first-seen order. For example, "a, b,,a" becomes
                                                // the set {a, b}.
                                                mutableStateOf<MutableSet<String>>(
                                                    if (textState.value.isNotEmpty()) textState.value
                                                        .split(",").map { it.trim() }.filter { it.isNotEmpty() }
                                                        .toMutableSet()
                                                    else mutableSetOf()
                                                )
                                            }

                                        // 监听文本变化 → 自动同步到 selectedSet（关键！）
                                        LaunchedEffect(it.id, textState.value) {
                                            // Whenever the text or the field id changes, the set
                                            // is rebuilt from the text with the same parsing. The
                                            // effect runs after composition, so until it runs the
                                            // set made by remember is what is shown.
                                            val set = if (textState.value.isNotEmpty()) textState.value
                                                .split(",").map { it.trim() }.filter { it.isNotEmpty() }.toMutableSet()
                                            else mutableSetOf()
                                            selectedSet.value = set
                                        }


                                        // Each multi-select field has its own open flag and
                                        // measured width, keyed by id like the single-select ones.
                                        val expanded  = remember(it.id) { mutableStateOf(false) }
                                        val fieldWidthState = remember(it.id) { mutableStateOf(0.dp) }
                                        val density = LocalDensity.current

                                        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
                                            Box(
                                                Modifier
                                                    .fillMaxWidth()
                                                    .onGloballyPositioned { coords ->
                                                        fieldWidthState.value = with(density) { coords.size.width.toDp() }
                                                    }
                                                    .background(AppTheme.instance.colors.background, RoundedCornerShape(12.dp))
                                                    .border(1.dp, AppTheme.instance.colors.border, RoundedCornerShape(12.dp))
                                                    .padding(horizontal = 12.dp, vertical = 12.dp)
                                                    .onClick { expanded.value = true },
                                                contentAlignment = Alignment.TopStart
                                            ) {
                                                Row(
                                                    Modifier.fillMaxWidth(),
                                                    verticalAlignment = Alignment.CenterVertically,
                                                    horizontalArrangement = Arrangement.Start
                                                ) {
                                                    // The selection is shown joined by commas with no
                                                    // spaces, for example {a, b} shows "a,b". Text that
                                                    // is too long ends in an ellipsis on one line. With
                                                    // an empty set the placeholder is shown in the hint
                                                    // colour.
                                                    val text = if(selectedSet.value.isNotEmpty()) selectedSet.value.joinToString(",")
                                                    else     it.placeHolder ?: ""
                                                    Text(
                                                        text = text,
                                                        modifier = Modifier.weight(1f),
                                                        overflow = TextOverflow.Ellipsis,
                                                        maxLines = 1,
                                                        style = AppTextN1().copy(
                                                            fontSize = 14.sp,
                                                            color = if(selectedSet.value.isNotEmpty()) AppTheme.instance.colors.textPrimary else AppTheme.instance.colors.textHint
                                                        )
                                                    )
                                                    Icon(
                                                        painter = painterResource(
                                                            if(expanded.value)  "icons/ic_upward.svg"
                                                            else "icons/ic_downward.svg"),
                                                        contentDescription = null,
                                                        modifier = Modifier.size(16.dp), tint = AppTheme.instance.colors.iconTint
                                                    )
                                                }
                                            }
                                            // Unlike the single-select menu, no item click closes
                                            // this menu, so several options can be toggled in one
                                            // visit. Only a dismiss request closes it.
                                            DropdownMenu(
                                                expanded = expanded.value,
                                                onDismissRequest = {
                                                    expanded.value = false
                                                },
                                                modifier = Modifier
                                                    .width(fieldWidthState.value)
                                                    .heightIn(max = 235.dp)
                                                    .background(AppTheme.instance.colors.background)
                                                    .border(1.dp, AppTheme.instance.colors.border, RoundedCornerShape(6.dp)),
                                                offset = DpOffset(x = 0.dp, y = 6.dp)
                                            ) {
                                                // checked is read during composition and captured by
                                                // the item's click handler, so every click toggles
                                                // against the state drawn on screen.
                                                optionList.forEach { option ->
                                                    val checked = selectedSet.value.contains(option)
                                                    // A click copies the set, toggles the option, and
                                                    // stores the copy. Assigning a new set object is
                                                    // what makes the state change visible; changing the
                                                    // old set in place would not. A newly added option
                                                    // goes to the end: with "a,b", choosing c gives
                                                    // "a,b,c", then removing a gives "b,c". That string
                                                    // is also saved under the field id.
                                                    DropdownMenuItem(
                                                        onClick = {
                                                            val currentSet = selectedSet.value.toMutableSet()
                                                            if (checked) currentSet.remove(option) else currentSet.add(option)
                                                            selectedSet.value = currentSet
                                                            textState.value = currentSet.joinToString(",")
                                                            agent.settings?.put(it.id, textState.value)
                                                        }
                                                    ) {
                                                        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                                                            // The checkbox is drawn by hand: an 18 dp rounded
                                                            // box with an accent border and fill when checked,
                                                            // and the normal border and background otherwise.
                                                            Box(
                                                                modifier = Modifier
                                                                    .size(18.dp)
                                                                    .border(
                                                                        width = 1.dp,
                                                                        color = if (checked) AppTheme.instance.colors.accent else AppTheme.instance.colors.border,
                                                                        shape = RoundedCornerShape(4.dp)
                                                                    )
                                                                    .background(
                                                                        color = if (checked) AppTheme.instance.colors.accent else AppTheme.instance.colors.background,
                                                                        shape = RoundedCornerShape(4.dp)
                                                                    ),
                                                                contentAlignment = Alignment.Center
                                                            ) {
                                                                    // The check mark is tinted with the background
                                                                    // colour so it shows up against the accent fill.
                                                                    if (checked) {
                                                                        Icon(painter = painterResource("icons/ic_check.svg"),
                                                                        contentDescription = null, modifier = Modifier.size(14.dp), tint = AppTheme.instance.colors.background)
                                                                    }
                                                            }
                                                            HorizontalSpacer(12.dp)
                                                            Text(option, style = AppTextN1().copy(fontSize = 12.sp, color = AppTheme.instance.colors.textPrimary))
                                                        }

                                                    }
                                                }
                                            }
                                        }
                                    }
                                }else{
                                    // Any type other than the two select types gets a free text
                                    // input. Every change updates local state and saves the new
                                    // text under the field id at once, with no separate save step.
                                    // The field's placeholder, or an empty string, and its maxLine
                                    // value are passed through.
                                    ContentInput(Modifier.background(AppTheme.instance.colors.background),textState.value, { value ->
                                        textState.value = value
                                        agent.settings?.put(it.id, textState.value) }, AppTextN1().copy(fontSize = 12.sp),
                                        it.placeHolder?:"", RoundedCornerShape(12.dp), it.maxLine,
                                        AppTextN5().copy(fontSize = 12.sp))
                                }
                            }
                        } }
                    }
                    // The scrollbar sits at the centre of the weighted box's right edge and uses
                    // the same scroll state as the field column.
                    VerticalScrollbar(
                        adapter = rememberScrollbarAdapter(scrollState),
                        modifier = Modifier.align(Alignment.CenterEnd)
                    )
                }
                // A fixed 24 dp gap stays below the scroll area, inside the column but outside the
                // weighted box.
                Spacer(Modifier.height(24.dp))
            }
        }

    }
}

/**
 * The default back action does nothing; it is passed to the function by reference.
 */
private fun noOpBack() { }

/**
 * The default dismiss action does nothing, so a caller that leaves out onDismiss gets no response
 * when the container is dismissed.
 */
private fun noOpDismiss() { }
