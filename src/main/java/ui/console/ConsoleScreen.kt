package ui.console

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.onClick
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.DropdownMenu
import androidx.compose.material.DropdownMenuItem
import androidx.compose.material.Icon
import androidx.compose.material.Switch
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.awt.FileDialog
import java.awt.Frame
import java.io.File
import model.agent.Agent
import model.system.ImageResult
import model.websocket.ReceiveMessage
import theme.AppTextB1
import theme.AppTextN1
import theme.AppTextN2
import theme.AppTextN5
import theme.AppTheme
import theme.I18n
import theme.getPaletteColor3
import theme.getPaletteColor4
import ui.dialog.A2AConfigDialog
import ui.dialog.AgentSettingDialog
import ui.dialog.CalendarDialog
import ui.dialog.CreateAgentDialog
import ui.dialog.DestroyDialog
import ui.helper.HomeHelper
import ui.helper.managers.AgentConfigManager
import ui.helper.updateState
import utils.FileUtil
import widgets.button.FlatButton
import widgets.divider.HorizontalDivider
import widgets.divider.VerticalDivider
import widgets.input.ContentInput
import widgets.input.SearchInput
import widgets.input.SingleLineContentInput
import widgets.spacer.HorizontalSpacer
import widgets.spacer.VerticalSpacer
import widgets.text.HighlightedText
import widgets.text.ProcessingStatusView

private val intervalKeys = listOf(
    "schedule_none", "schedule_every_min", "schedule_every_5min", "schedule_every_10min", "schedule_every_30min",
    "schedule_every_hour", "schedule_every_12hour", "schedule_every_day", "schedule_every_week", "schedule_every_month"
)

/**
 * Screen 0 of Home: the user's agents on the left, the selected agent's actions and chat on the
 * right.
 */
@Composable
fun ConsoleScreen(state: LazyListState) {
    val viewState by HomeHelper.viewState.collectAsState()
    val agents = HomeHelper.agents
    val search = viewState.searchInput
    val shown = HomeHelper.searchAgents(search)
    var showCreate by remember { mutableStateOf(false) }

    Row(Modifier.fillMaxSize()) {
        Column(Modifier.width(300.dp).fillMaxHeight().padding(16.dp)) {
            SearchInput(
                modifier = Modifier.fillMaxWidth(),
                value = search,
                onValueChange = { HomeHelper.dispatch(HomeHelper.UiAction.UpdateSearchInput(it)) }
            )
            VerticalSpacer(12.dp)
            FlatButton(
                modifier = Modifier.fillMaxWidth().height(40.dp),
                onClick = { showCreate = true },
                text = I18n.translate("create_agent"),
                textStyle = AppTextB1().copy(color = AppTheme.colors.buttonText, fontSize = 14.sp)
            )
            VerticalSpacer(12.dp)
            if (shown.isEmpty()) {
                Text(I18n.translate("no_data"), style = AppTextN2().copy(fontSize = 14.sp))
            }
            LazyColumn(state = state, verticalArrangement = Arrangement.spacedBy(6.dp)) {
                items(shown, key = { it.id }) { agent ->
                    AgentRow(agent, agent.id == viewState.selectAgentId, search)
                }
            }
        }
        VerticalDivider()
        val agent = agents.find { it.id == viewState.selectAgentId }
        if (agent == null) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text(I18n.translate("create_agent_to_work_on_task"), style = AppTextN2().copy(fontSize = 16.sp))
            }
        } else {
            AgentPanel(agent, viewState.messageList)
        }
    }

    CreateAgentDialog(
        isVisible = showCreate,
        onClose = { showCreate = false },
        onDismiss = { showCreate = false },
        onSubmit = { domain, task, autoAssign ->
            showCreate = false
            if (autoAssign) {
                HomeHelper.createAgentByAutoPilot(domain, task)
            } else {
                val detail = AgentConfigManager.createNewAgentDetail(domain, task)
                HomeHelper.viewStateFlow.updateState { it.copy(configAgentDetail = detail, domain = domain, selectScreen = 4) }
            }
        }
    )

    // An image asked for by a message is picked here and uploaded by HomeHelper.
    LaunchedEffect(viewState.imageMsgId) {
        if (viewState.imageMsgId == null) return@LaunchedEffect
        val dialog = FileDialog(null as Frame?, "", FileDialog.LOAD).apply { isVisible = true }
        val file = dialog.file?.let { File(dialog.directory, it) }
        if (file == null) {
            HomeHelper.setImageMsgId(null, null)
        } else {
            HomeHelper.dispatch(
                HomeHelper.UiAction.HandleImageSelected(
                    ImageResult(file.name, file.length(), FileUtil.getMimeType(file), file.absolutePath)
                )
            )
        }
    }
}

@Composable
private fun AgentRow(agent: Agent, selected: Boolean, search: String) {
    Column(
        Modifier.fillMaxWidth()
            .background(
                if (selected) AppTheme.colors.itemBackgroundSelected else AppTheme.colors.itemBackground,
                RoundedCornerShape(6.dp)
            )
            .onClick { HomeHelper.dispatch(HomeHelper.UiAction.ChangeSelectAgentId(agent.id)) }
            .padding(10.dp)
    ) {
        HighlightedText(
            text = "Agent_${agent.id} ${agent.name}",
            highlight = search,
            style = AppTextB1().copy(fontSize = 14.sp),
            color = AppTheme.colors.accent,
            maxLines = 1
        )
        Text(
            agent.statusText,
            style = AppTextN1().copy(
                fontSize = 12.sp,
                color = if (agent.isRunning) getPaletteColor3() else if (agent.localStatus == 4) getPaletteColor4() else AppTheme.colors.textSecondary
            )
        )
    }
}

@Composable
private fun AgentPanel(agent: Agent, messages: List<ReceiveMessage>) {
    var showSecrets by remember { mutableStateOf(false) }
    var showCalendar by remember { mutableStateOf(false) }
    var showA2A by remember { mutableStateOf(false) }
    var showDestroy by remember { mutableStateOf(false) }
    var showIntervals by remember { mutableStateOf(false) }
    val schedule = agent.agentSchedule

    Column(Modifier.fillMaxSize().padding(16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Agent_${agent.id} ${agent.name}", style = AppTextB1().copy(fontSize = 16.sp), modifier = Modifier.weight(1f))
            Text(agent.statusText, style = AppTextN2().copy(fontSize = 12.sp))
            HorizontalSpacer(8.dp)
            Switch(
                checked = agent.isRunning,
                onCheckedChange = { HomeHelper.dispatch(HomeHelper.UiAction.RunOrStopAgent) }
            )
            ActionText(I18n.translate(if (agent.isRunning) "agent_text_agent_pause" else "agent_text_agent_active")) {
                HomeHelper.dispatch(HomeHelper.UiAction.RunOrStopAgent)
            }
            ActionIcon("icons/ic_setting.svg") {
                HomeHelper.dispatch(HomeHelper.UiAction.UpdateConfigAgentDetail(agent.agentDetail))
            }
            ActionIcon("icons/ic_settings.svg") { showSecrets = true }
            ActionText(I18n.translate("agent_card_enable")) { showA2A = true }
            ActionIcon("icons/ic_copy.svg") { HomeHelper.dispatch(HomeHelper.UiAction.Duplicate) }
            ActionIcon("icons/ic_delete.svg") { showDestroy = true }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(I18n.translate("schedule") + ": ", style = AppTextN2().copy(fontSize = 12.sp))
            Box {
                ActionText(schedule?.getIntervalTimeText() ?: I18n.translate("schedule_none")) { showIntervals = true }
                DropdownMenu(
                    expanded = showIntervals,
                    onDismissRequest = { showIntervals = false },
                    modifier = Modifier.background(AppTheme.colors.surface).border(1.dp, AppTheme.colors.border, RoundedCornerShape(6.dp))
                ) {
                    intervalKeys.forEach { key ->
                        DropdownMenuItem(onClick = {
                            showIntervals = false
                            HomeHelper.dispatch(HomeHelper.UiAction.UpdateAgentScheduleInterval(I18n.translate(key)))
                        }) { Text(I18n.translate(key), style = AppTextN1().copy(fontSize = 14.sp)) }
                    }
                }
            }
            HorizontalSpacer(16.dp)
            Text(I18n.translate("next_run") + ": ", style = AppTextN2().copy(fontSize = 12.sp))
            ActionText(schedule?.getNextStartTimeText() ?: "-") { showCalendar = true }
        }
        Text(agent.goal, style = AppTextN2().copy(fontSize = 12.sp), maxLines = 2)
        VerticalSpacer(8.dp)
        HorizontalDivider()
        ChatView(Modifier.weight(1f), messages)
        if (agent.isRunning || agent.localStatus == 2) ProcessingStatusView()
        RefineInput()
    }

    AgentSettingDialog(
        show = showSecrets,
        title = I18n.translate("settings"),
        values = schedule?.secrets ?: emptyMap(),
        onClose = { showSecrets = false },
        onSave = {
            showSecrets = false
            HomeHelper.dispatch(HomeHelper.UiAction.UpdateAgentSecrets(it))
        },
        onDismiss = { showSecrets = false }
    )
    CalendarDialog(
        showing = showCalendar,
        title = I18n.translate("next_run"),
        initialMillis = schedule?.nextStartTime?.takeIf { it > 0 } ?: System.currentTimeMillis(),
        onClose = { showCalendar = false },
        onDateSelected = { time ->
            showCalendar = false
            time?.let { HomeHelper.dispatch(HomeHelper.UiAction.UpdateAgentScheduleNextStartTime(it)) }
        },
        onDismiss = { showCalendar = false }
    )
    A2AConfigDialog(
        visible = showA2A,
        detail = agent.agentDetail,
        onBack = { showA2A = false },
        onSubmit = { enabled, price, tokenId, editable, address ->
            showA2A = false
            agent.agentDetail?.let { detail ->
                val updated = detail.copy(
                    a2a_enabled = enabled, a2a_price = price, a2a_price_token_id = tokenId, a2a_receive_address = address
                )
                HomeHelper.dispatch(HomeHelper.UiAction.SaveA2AConfig(editable, updated))
            }
        },
        onDismiss = { showA2A = false }
    )
    DestroyDialog(
        visible = showDestroy,
        onClose = { showDestroy = false },
        onConfirm = {
            showDestroy = false
            HomeHelper.dispatch(HomeHelper.UiAction.Destroy)
        },
        onDismiss = { showDestroy = false }
    )
}

@Composable
private fun ActionText(text: String, onClick: () -> Unit) {
    Text(
        text,
        style = AppTextN1().copy(fontSize = 12.sp, color = AppTheme.colors.linkText),
        modifier = Modifier.padding(horizontal = 6.dp).onClick(onClick = onClick)
    )
}

@Composable
private fun ActionIcon(icon: String, onClick: () -> Unit) {
    Icon(
        painterResource(icon), contentDescription = icon, tint = AppTheme.colors.icon,
        modifier = Modifier.padding(horizontal = 6.dp).size(20.dp).onClick(onClick = onClick)
    )
}

@Composable
private fun ChatView(modifier: Modifier, messages: List<ReceiveMessage>) {
    val chatState = rememberLazyListState()
    LaunchedEffect(messages.size) {
        if (messages.isNotEmpty()) chatState.scrollToItem(messages.size - 1)
    }
    LazyColumn(modifier.fillMaxWidth(), state = chatState, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        items(messages, key = { it.id }) { MessageView(it) }
    }
}

/**
 * One chat message: text, system notes, interactive prompts with their buttons and inputs, and
 * files to download.
 */
@Composable
private fun MessageView(message: ReceiveMessage) {
    val content = message.content
    Column(
        Modifier.fillMaxWidth().background(AppTheme.colors.cardBackground, RoundedCornerShape(6.dp)).padding(10.dp)
    ) {
        Text(
            (message.user?.name ?: message.msg_type) + "  " + message.getShowTime(),
            style = AppTextN2().copy(fontSize = 11.sp)
        )
        content?.title?.takeIf { it.isNotEmpty() }?.let { Text(it, style = AppTextB1().copy(fontSize = 14.sp)) }
        when (message.msg_type) {
            "file" -> ActionText(content?.text?.ifEmpty { null } ?: content?.filename.orEmpty()) {
                HomeHelper.dispatch(HomeHelper.UiAction.GetFileDownloadUrl(message))
            }
            "system" -> Text(content?.text.orEmpty(), style = AppTextN2().copy(fontSize = 12.sp))
            else -> Text(content?.text.orEmpty(), style = AppTextN1().copy(fontSize = 14.sp))
        }
        content?.buttons?.let { buttons ->
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                buttons.forEach { button ->
                    FlatButton(
                        onClick = { HomeHelper.dispatch(HomeHelper.UiAction.ButtonReplayMessage(message, button)) },
                        text = button.text,
                        textStyle = AppTextN1().copy(color = AppTheme.colors.buttonText, fontSize = 12.sp)
                    )
                }
            }
        }
        content?.input?.let { ReplyInput(message, it.placeholder, 1, false) }
        content?.textarea?.let { ReplyInput(message, it.placeholder, it.rows, true) }
        content?.upload?.let {
            FlatButton(
                onClick = { HomeHelper.dispatch(HomeHelper.UiAction.SetImageMsgId(message.id)) },
                text = "+",
                textStyle = AppTextN1().copy(color = AppTheme.colors.buttonText, fontSize = 12.sp)
            )
        }
    }
}

@Composable
private fun ReplyInput(message: ReceiveMessage, placeholder: String, rows: Int, isTextarea: Boolean) {
    var text by remember(message.id) { mutableStateOf("") }
    Row(verticalAlignment = Alignment.CenterVertically) {
        if (isTextarea) {
            ContentInput(
                modifier = Modifier.weight(1f).height((rows * 24).dp),
                value = text, onValueChange = { text = it }, placeholder = placeholder, maxLines = rows,
                textStyle = AppTextN1().copy(fontSize = 12.sp), placeholderStyle = AppTextN5().copy(fontSize = 12.sp)
            )
        } else {
            SingleLineContentInput(
                modifier = Modifier.weight(1f),
                value = text, onValueChange = { text = it }, placeholder = placeholder,
                textStyle = AppTextN1().copy(fontSize = 12.sp), placeholderStyle = AppTextN5().copy(fontSize = 12.sp)
            )
        }
        HorizontalSpacer(8.dp)
        FlatButton(
            onClick = {
                HomeHelper.dispatch(HomeHelper.UiAction.InputReplayMessage(message, text, isTextarea))
                text = ""
            },
            enabled = text.isNotBlank(),
            text = I18n.translate("submit"),
            textStyle = AppTextN1().copy(color = AppTheme.colors.buttonText, fontSize = 12.sp)
        )
    }
}

/**
 * What the user asks of the agent: a refinement that rebuilds it.
 */
@Composable
private fun RefineInput() {
    var text by remember { mutableStateOf("") }
    Row(Modifier.fillMaxWidth().padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        ContentInput(
            modifier = Modifier.weight(1f).height(60.dp),
            value = text, onValueChange = { text = it },
            placeholder = I18n.translate("what_can_i_do_for_you"), maxLines = 3,
            textStyle = AppTextN1().copy(fontSize = 12.sp), placeholderStyle = AppTextN5().copy(fontSize = 12.sp)
        )
        HorizontalSpacer(8.dp)
        FlatButton(
            onClick = {
                HomeHelper.dispatch(HomeHelper.UiAction.InputReplayMessage(null, text))
                text = ""
            },
            enabled = text.isNotBlank(),
            text = I18n.translate("submit"),
            textStyle = AppTextN1().copy(color = AppTheme.colors.buttonText, fontSize = 12.sp)
        )
    }
}
