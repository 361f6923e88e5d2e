/*
 * Renders one task row of the create-task list: a drag handle and a card with the public agent's
 * icon, name, status, settings and delete icons, followed by inputs built from its form fields.
 * Edits are written straight into the agent's form_data map rather than reported through a
 * callback, so whoever holds the same agent object sees them. The first field flagged isTask
 * becomes the goal text area. Each other visible field becomes a single select, a multi select or
 * a free text input, depending on its type string. Menu open state and measured width are
 * remembered per field id, and onDrag is passed on to every text input.
 */
package ui.create.components

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.DropdownMenu
import androidx.compose.material.DropdownMenuItem
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import coil3.compose.AsyncImage

import model.agent.PublicAgent
import model.agent.TaskTextType

import theme.AppTextB1
import theme.AppTextN1
import theme.AppTextN2
import theme.AppTheme
import theme.I18n
import theme.getPaletteColor3
import theme.getPaletteColor4

import widgets.input.ContentInput
import widgets.spacer.HorizontalSpacer

/**
 * The opt-in covers the experimental onClick modifier used on the icons and select boxes.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun PublicAgentTaskItemView(
    agent: PublicAgent,
    onDelete: (PublicAgent) -> Unit,
    onAction: (PublicAgent) -> Unit,
    onDrag: ((Boolean, Offset, Float) -> Unit)? = null
) {
    // The handle and the card sit side by side, centred vertically; the drag icon has no gesture
    // handler of its own.
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // 拖拽
        Icon(
            painter = painterResource("icons/ic_drag.svg"),
            contentDescription = "",
            modifier = Modifier.size(24.dp),
            tint = AppTheme.colors.iconTint
        )

        // weight(1f) gives the card all the width left after the 24 dp handle. The background is
        // drawn with the same rounded shape used for the clip, so the corners stay rounded.
        Column(
            modifier = Modifier.weight(1f)
                .background(AppTheme.colors.cardBackground, RoundedCornerShape(12.dp))
                .clip(RoundedCornerShape(12.dp))
                .padding(12.dp)
        ) {
            // Children share one vertical centre, so the 24 dp icon, the 14 sp name and the 16 dp
            // icons line up.
            Row(
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Coil loads the icon asynchronously; the agent glyph is shown while it loads and
                // when the load fails.
                AsyncImage(
                    model = agent.icon,
                    contentDescription = "",
                    modifier = Modifier.size(24.dp).clip(RoundedCornerShape(6.dp)),
                    placeholder = painterResource("icons/ic_agent.svg"),
                    error = painterResource("icons/ic_agent.svg")
                )
                HorizontalSpacer(6.dp)

                // 名字
                Text(
                    agent.name,
                    style = AppTextB1().copy(fontSize = 14.sp)
                )

                // The weighted spacer pushes the status, settings and delete controls to the right
                // edge.
                Spacer(modifier = Modifier.weight(1f))

                // 状态
                when (agent.status) {
                    // Only statuses 1 and 2 draw a dot and the status text. Any other value shows
                    // nothing here, and the spacer still pushes the icons to the right.
                    1 -> {
                        // The 8 dp box is clipped to a circle before it is filled, so the palette
                        // colour fills a disc.
                        Box(Modifier.size(8.dp).clip(CircleShape).background(getPaletteColor3()))
                        Spacer(modifier = Modifier.width(4.dp))
                        Text(agent.statusText, style = AppTextN1().copy(color = getPaletteColor3(), fontSize = 12.sp))
                    }
                    2 -> {
                        // Status 2 is drawn like status 1, but in palette colour 4.
                        Box(Modifier.size(8.dp).clip(CircleShape).background(getPaletteColor4()))
                        Spacer(modifier = Modifier.width(4.dp))
                        Text(agent.statusText, style = AppTextN1().copy(color = getPaletteColor4(), fontSize = 12.sp))
                    }
                }

                // 设置
                if (agent.setting_fields.filter { !it.isHidden }.isNotEmpty()) {
                    // The icon appears only when at least one setting field is visible, and
                    // onAction receives the whole agent. An agent whose settings are all hidden
                    // gets no settings icon.
                    Spacer(Modifier.width(12.dp))
                    Icon(painter = painterResource("icons/ic_setting.svg"), "", Modifier.size(16.dp).onClick {
                        onAction.invoke(agent)
                    }, tint = AppTheme.colors.iconTint)
                }

                // 删除
                Spacer(modifier = Modifier.width(12.dp))
                // The delete icon is always shown and hands the agent to onDelete. This view does
                // not remove anything itself.
                Icon(painter = painterResource("icons/ic_delete.svg"), "", Modifier.size(16.dp).onClick {
                    onDelete.invoke(agent)
                }, tint = AppTheme.colors.iconTint)
            }

            // Everything below reads and writes forms, so each field shows what is stored in the
            // map whenever it recomposes.
            Column {
                // The map is created on first composition and stored on the agent, so edits made
                // here stay on the agent object. A state map makes each write recompose the fields
                // that read it.
                if (agent.form_data == null) agent.form_data = mutableStateMapOf()
                // Not null here, since the line above fills it when it is missing.
                val forms = agent.form_data!!
                // form_fields decide what is drawn. The map only holds values, so a stored key
                // with no matching field is kept but never shown.
                val formFields = agent.form_fields
                // Only the first field flagged isTask is shown; any further task fields are left
                // out of this view.
                formFields.filter { it.isTask }.let { taskFields ->
                    if (taskFields.isEmpty()) return@let
                    val taskField = taskFields[0]
                    // A hidden task field shows nothing, and its stored value is left as it is.
                    if (!taskField.isHidden) {
                        // The 12 dp gap is emitted only together with the task input.
                        Spacer(modifier = Modifier.height(12.dp))
                        // The task field's text is stored under the fixed key "task", not under
                        // its field id. Anything reading the form data must use that key.
                        val input = forms["task"] ?: ""
                        // onDrag is passed on as the input's updateBoxTop, so the caller learns the
                        // text area's focus, position and height.
                        ContentInput(
                            Modifier.background(AppTheme.colors.cardBackground),
                            input,
                            { forms["task"] = it },
                            AppTextN1().copy(fontSize = 14.sp),
                            I18n.translate("agent_text_agent_goal_hint"),
                            RoundedCornerShape(6.dp),
                            taskField.maxLine,
                            placeholderStyle = AppTextN2().copy(fontSize = 14.sp),
                            updateBoxTop = onDrag
                        )
                    }
                }

                // Hidden fields are never rendered, but any values they already have in the form
                // map are kept.
                formFields.filter { !it.isTask && !it.isHidden }.forEach { formField ->
                    Spacer(modifier = Modifier.height(12.dp))
                    // Every visible non-task field gets a title and 12 dp gaps around it, whatever
                    // its type.
                    Text(formField.name, style = AppTextB1().copy(fontSize = 14.sp))
                    Spacer(modifier = Modifier.height(12.dp))
                    // A field with no entry in the map is treated as empty text.
                    val input = forms[formField.id] ?: ""
                    // options may be null, and both select branches stop early when the list is
                    // null or empty.
                    val options = formField.options

                    if (formField.type == TaskTextType.SingleSelect.typeName) {
                        // This skips the field only after its title and spacers have been emitted,
                        // so a select field with no options still shows its name.
                        if (options.isNullOrEmpty()) return@forEach
                        // Menu state is keyed by field id, so it resets if a different field lands
                        // in this slot of the list.
                        val mExpanded = remember(formField.id) { mutableStateOf(false) }
                        // The box shows the chosen value when there is one, else the field's
                        // placeholder, else an empty string.
                        val selectedText = input.ifEmpty { formField.placeHolder ?: "" }
                        val mMenuWidth = remember(formField.id) { mutableStateOf(0.dp) }
                        // The density is read during composition, so the layout callback can turn
                        // pixels into dp without reading a composition local.
                        val mDensity = LocalDensity.current
                        // The outer box is the menu's anchor, since DropdownMenu places itself
                        // relative to this parent; the inner box is the visible select field.
                        Box(Modifier.fillMaxWidth()) {
                            // Background and border come before the 12 dp padding, so they cover
                            // the full box and the padding sits inside the border.
                            Box(
                                modifier = Modifier.fillMaxWidth()
                                    .onGloballyPositioned {
                                        // The anchor width is converted from pixels to dp so the
                                        // menu matches the field's width. It stays 0.dp until the
                                        // first layout pass.
                                        with(mDensity) { mMenuWidth.value = it.size.width.toDp() }
                                    }
                                    .background(AppTheme.colors.cardBackground, RoundedCornerShape(6.dp))
                                    .border(1.dp, AppTheme.colors.borderColor, RoundedCornerShape(6.dp))
                                    .padding(12.dp, 12.dp)
                                    .onClick {
                                        // Clicking only opens the menu. It closes when an option
                                        // is picked or through onDismissRequest.
                                        mExpanded.value = true
                                    }
                            ) {
                                Row(
                                    modifier = Modifier.fillMaxWidth(),
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    // weight(1f) lets the text fill the row up to the arrow. The
                                    // hint colour is chosen from the stored value, not from
                                    // selectedText, so a placeholder is drawn in hint colour.
                                    Text(
                                        selectedText,
                                        Modifier.weight(1f),
                                        style = AppTextN1().copy(
                                            color = if (input.isNotEmpty()) AppTheme.colors.textPrimary else AppTheme.colors.textHint,
                                            fontSize = 14.sp
                                        )
                                    )
                                    // The arrow follows the menu state and points up while the
                                    // menu is open.
                                    androidx.compose.material3.Icon(
                                        painter = painterResource(if (mExpanded.value) "icons/ic_upward.svg" else "icons/ic_downward.svg"),
                                        contentDescription = null,
                                        modifier = Modifier.size(16.dp),
                                        tint = AppTheme.colors.iconTint
                                    )
                                }
                            }

                            // The menu height is capped at 235dp so long option lists scroll. The
                            // negative offset pulls it 6dp up toward the anchor.
                            DropdownMenu(
                                expanded = mExpanded.value,
                                onDismissRequest = { mExpanded.value = false },
                                modifier = Modifier.width(mMenuWidth.value)
                                    .heightIn(max = 235.dp)
                                    .background(AppTheme.colors.cardBackground)
                                    .border(1.dp, AppTheme.colors.borderColor, RoundedCornerShape(6.dp)),
                                offset = DpOffset(0.dp, (-6).dp)
                            ) {
                                // Picking an option stores it under the field id and closes the
                                // menu. Picking the same option again keeps it selected.
                                options.forEach { option ->
                                    DropdownMenuItem(onClick = {
                                        forms[formField.id] = option
                                        mExpanded.value = false
                                    }) {
                                        Row(
                                            modifier = Modifier.fillMaxWidth(),
                                            verticalAlignment = Alignment.CenterVertically
                                        ) {
                                            // 当前选中项打勾
                                            if (option == input) {
                                                // An option is ticked only when it equals the stored
                                                // value exactly; any difference in case or spacing
                                                // leaves it unticked.
                                                androidx.compose.material3.Icon(
                                                    painter = painterResource("icons/ic_check.svg"),
                                                    contentDescription = null,
                                                    modifier = Modifier.size(18.dp),
                                                    tint = AppTheme.colors.accent
                                                )
                                            } else {
                                                // An unticked item keeps an empty 18 dp slot, so all
                                                // option labels line up.
                                                Spacer(modifier = Modifier.size(18.dp))
                                            }
                                            HorizontalSpacer(12.dp)
                                            Text(
                                                option,
                                                style = AppTextN1().copy(color = AppTheme.colors.textPrimary, fontSize = 14.sp)
                                            )
                                        }
                                    }
                                }
                            }
                        }
                    } else if (formField.type == TaskTextType.MultiSelect.typeName) {
                        if (options.isNullOrEmpty()) return@forEach
                        val mSelected = remember(formField.id) {
                            mutableStateOf<Set<String>>(
                                if (input.isNotEmpty()) {
                                    // The selection is parsed once per field id. Blanks are
                                    // trimmed, empties dropped and duplicates merged, so " a, b,,a
                                    // " gives {a, b} in first-seen order.
                                    input.split(",").map { it.trim() }.filter { it.isNotEmpty() }.toMutableSet()
                                } else {
                                    mutableSetOf()
                                }
                            )
                        }
                        // 输入变化时同步选中项
                        LaunchedEffect(formField.id, input) {
                            // Parses the stored string again whenever it changes, including after
                            // this row's own clicks write it back, so the menu stays in step with
                            // the map. For example, a stored "b,c" becomes {b, c}.
                            mSelected.value = if (input.isNotEmpty()) {
                                input.split(",").map { it.trim() }.filter { it.isNotEmpty() }.toMutableSet()
                            } else {
                                mutableSetOf()
                            }
                        }
                        val mExpanded = remember(formField.id) { mutableStateOf(false) }
                        val mMenuWidth = remember(formField.id) { mutableStateOf(0.dp) }
                        val mDensity = LocalDensity.current
                        // The chosen values are shown comma-joined on a single line and cut with
                        // an ellipsis when too long.
                        val selectedText = if (mSelected.value.isNotEmpty()) {
                            // Joined with a bare comma, the same form that is written to the map,
                            // so {a, b} shows as "a,b".
                            mSelected.value.joinToString(",")
                        } else {
                            formField.placeHolder ?: ""
                        }
                        Box(Modifier.fillMaxWidth()) {
                            // Same anchor layout as the single select: the width is measured, the
                            // border is rounded and a click opens the menu.
                            Box(
                                modifier = Modifier.fillMaxWidth()
                                    .onGloballyPositioned {
                                        with(mDensity) { mMenuWidth.value = it.size.width.toDp() }
                                    }
                                    .background(AppTheme.colors.cardBackground, RoundedCornerShape(6.dp))
                                    .border(1.dp, AppTheme.colors.borderColor, RoundedCornerShape(6.dp))
                                    .padding(12.dp, 12.dp)
                                    .onClick {
                                        // Opening keeps the current set and shows whatever
                                        // mSelected holds.
                                        mExpanded.value = true
                                    }
                            ) {
                                Row(
                                    modifier = Modifier.fillMaxWidth(),
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    // The colour follows the parsed set, so a stored string made
                                    // only of commas or spaces gives an empty set and shows the
                                    // placeholder in hint colour.
                                    Text(
                                        selectedText,
                                        Modifier.weight(1f),
                                        maxLines = 1,
                                        overflow = TextOverflow.Ellipsis,
                                        style = AppTextN1().copy(
                                            color = if (mSelected.value.isEmpty()) AppTheme.colors.textHint else AppTheme.colors.textPrimary,
                                            fontSize = 14.sp
                                        )
                                    )
                                    // This arrow uses the Material Icon imported at the top, while
                                    // the single select uses the material3 one; both draw the same
                                    // painter.
                                    Icon(
                                        painter = painterResource(if (mExpanded.value) "icons/ic_upward.svg" else "icons/ic_downward.svg"),
                                        contentDescription = null,
                                        modifier = Modifier.size(16.dp),
                                        tint = AppTheme.colors.iconTint
                                    )
                                }
                            }

                            // Same width, height cap and offset as the single-select menu, so both
                            // menus line up with their fields.
                            DropdownMenu(
                                expanded = mExpanded.value,
                                onDismissRequest = { mExpanded.value = false },
                                modifier = Modifier.width(mMenuWidth.value)
                                    .heightIn(max = 235.dp)
                                    .background(AppTheme.colors.cardBackground)
                                    .border(1.dp, AppTheme.colors.borderColor, RoundedCornerShape(6.dp)),
                                offset = DpOffset(0.dp, (-6).dp)
                            ) {
                                options.forEach {
                                    // The membership test is captured at composition, and the
                                    // click toggles based on it. The next recomposition recomputes
                                    // it from the new set, so repeated taps alternate add and
                                    // remove.
                                    val containItem = mSelected.value.contains(it)
                                    // Unlike the single-select menu, the menu is not closed here,
                                    // so several options can be toggled in one opening.
                                    DropdownMenuItem(onClick = {
                                        val selection = mSelected.value.toMutableSet()
                                        if (containItem) {
                                            // The change is made on a copy, so the set held by
                                            // mSelected stays unchanged until it is replaced
                                            // below.
                                            selection.remove(it)
                                        } else {
                                            // New picks go at the end, so the stored order is the
                                            // order of picking, not the menu order. Picking c and
                                            // then a stores "c,a".
                                            selection.add(it)
                                        }
                                        mSelected.value = selection
                                        forms[formField.id] = selection.joinToString(",")
                                    }) {
                                        Row(
                                            modifier = Modifier.fillMaxWidth(),
                                            verticalAlignment = Alignment.CenterVertically
                                        ) {
                                            // 复选框
                                            Box(
                                                modifier = Modifier.size(18.dp)
                                                    .border(
                                                        1.dp,
                                                        if (containItem) AppTheme.colors.accent else AppTheme.colors.checkboxBorder,
                                                        RoundedCornerShape(4.dp)
                                                    )
                                                    .background(
                                                        if (containItem) AppTheme.colors.accent else AppTheme.colors.iconTint,
                                                        RoundedCornerShape(4.dp)
                                                    ),
                                                contentAlignment = Alignment.Center
                                            ) {
                                                // The tick uses iconTint, the same colour as an
                                                // unchecked box's fill, so it stands out against the
                                                // accent fill of a checked box.
                                                if (containItem) {
                                                    androidx.compose.material3.Icon(
                                                        painter = painterResource("icons/ic_check.svg"),
                                                        contentDescription = null,
                                                        modifier = Modifier.size(14.dp),
                                                        tint = AppTheme.colors.iconTint
                                                    )
                                                }
                                            }
                                            HorizontalSpacer(12.dp)
                                            // Labels are the raw option strings, which are also
                                            // the stored values. An option that contains a comma
                                            // would split into several values on the next parse.
                                            Text(
                                                it,
                                                style = AppTextN1().copy(color = AppTheme.colors.textPrimary, fontSize = 14.sp)
                                            )
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        // Field types other than the two select types fall back to a free text
                        // input, using the field's own line limit and placeholder.
                        ContentInput(
                            Modifier.background(AppTheme.colors.cardBackground),
                            input,
                            { forms[formField.id] = it },
                            AppTextN1().copy(fontSize = 14.sp),
                            formField.placeHolder ?: "",
                            RoundedCornerShape(6.dp),
                            formField.maxLine,
                            placeholderStyle = AppTextN2().copy(fontSize = 14.sp),
                            updateBoxTop = onDrag
                        )
                    }
                }
            }
        }
    }
}
