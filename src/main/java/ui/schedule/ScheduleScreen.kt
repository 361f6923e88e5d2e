/*
 * Shows a schedule table of the agents from HomeHelper whose schedule is started, centred in the
 * window with a footer below. ScheduleScreen filters the agents and either shows a placeholder or
 * a scrollable list of ScheduleTableRow entries under ScheduleTableHeader. The header and rows
 * share the same column weights. Clicking an agent id hands control back to HomeHelper through an
 * action and then an event.
 */
package ui.schedule

import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.onClick
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import model.agent.Agent

import theme.AppTextB1
import theme.AppTextB5
import theme.AppTextN1
import theme.AppTextN3
import theme.AppTheme
import theme.I18n

import ui.helper.HomeHelper

import widgets.divider.HorizontalDivider
import widgets.spacer.VerticalSpacer
import widgets.text.FooterView

@Composable
fun ScheduleScreen() {
    val agents = HomeHelper.agents
    // One remembered list state drives both the LazyColumn and the VerticalScrollbar, so the
    // scrollbar follows the list's scroll position across recompositions.
    val listState = rememberLazyListState()
    // Only agents whose schedule has been started are listed
    val scheduledAgents by remember { derivedStateOf {
        // A missing schedule yields null, which fails the == true check, so agents without a
        // schedule are dropped. The filter reruns whenever the list or an agent's schedule
        // changes, since both are snapshot state.
        agents.filter { it.agentSchedule?.isStart() == true }
    } }
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // weight(1f) gives this row all the height left after the bottom spacer and footer, so the
        // table area grows with the window.
        Row(
            modifier = Modifier.weight(1f).fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // The side spacers and the table share width as 0.3, 0.4 and 0.3; in a 1000dp wide
            // window the table gets 400dp and each spacer 300dp.
            Spacer(modifier = Modifier.weight(0.3f))
            Column(
                modifier = Modifier.weight(0.4f).fillMaxHeight(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                VerticalSpacer(72.dp)
                Text(
                    text = I18n.translate("schedule"),
                    style = AppTextB1().copy(fontSize = 24.sp)
                )
                VerticalSpacer(36.dp)
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    ScheduleTableHeader()
                    HorizontalDivider()
                    // The placeholder has a fixed 200dp height instead of a weight, so an empty
                    // table stays compact under the header.
                    if (scheduledAgents.isEmpty()) {
                        Box(
                            modifier = Modifier.fillMaxWidth().height(200.dp),
                            contentAlignment = Alignment.Center,
                        ) {
                            // The elvis supplies fixed English text when the translation lookup
                            // yields null.
                            Text(
                                text = (I18n.translate("no_scheduled_agents") ?: "No scheduled agents"),
                                style = AppTextN1().copy(color = AppTheme.colors.secondaryText, fontSize = 14.sp)
                            )
                        }
                    } else {
                        // weight(1f) gives the list only the height left below the header and
                        // divider, so the LazyColumn gets a bounded height to scroll within.
                        Box(
                            modifier = Modifier.weight(1f).fillMaxWidth(),
                            contentAlignment = Alignment.TopStart
                        ) {
                            LazyColumn(
                                modifier = Modifier.fillMaxSize(),
                                state = listState
                            ) {
                                // The index is ignored; key(item.id) restarts the composition of
                                // this row and divider when a different agent lands in this slot,
                                // instead of carrying over state from the previous agent.
                                itemsIndexed(scheduledAgents) { _, item ->
                                    key(item.id) {
                                        ScheduleTableRow(item)
                                        HorizontalDivider()
                                    }
                                }
                            }
                            // The scrollbar is overlaid on the right edge of the same Box rather
                            // than placed beside the list, so it takes no width from the table
                            // columns.
                            VerticalScrollbar(
                                adapter = rememberScrollbarAdapter(listState),
                                modifier = Modifier.align(Alignment.CenterEnd).fillMaxHeight()
                            )
                        }
                    }
                }
            }
            Spacer(modifier = Modifier.weight(0.3f))
        }
        // The footer sits outside the weighted row, so it stays at the bottom while the table
        // takes the remaining height.
        VerticalSpacer(72.dp)
        FooterView()
    }
}

/**
 * The column weights 1, 1.5, 0.6, 1.5 and 1.0 must match ScheduleTableRow, or headers and cells
 * misalign. They total 5.6, so the id column gets about 18% of the width left after the four 8dp
 * gaps.
 */
@Composable
private fun ScheduleTableHeader() {
    Row(
        modifier = Modifier.fillMaxWidth().height(48.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = I18n.translate("agent_id"),
            modifier = Modifier.weight(1f),
            style = AppTextB5().copy(fontSize = 12.sp)
        )
        Text(
            text = I18n.translate("agent_des"),
            modifier = Modifier.weight(1.5f),
            style = AppTextB5().copy(fontSize = 12.sp)
        )
        Text(
            text = I18n.translate("status"),
            modifier = Modifier.weight(0.6f),
            style = AppTextB5().copy(fontSize = 12.sp)
        )
        Text(
            text = I18n.translate("next_run"),
            modifier = Modifier.weight(1.5f),
            style = AppTextB5().copy(fontSize = 12.sp)
        )
        // Right-aligned to sit over the right-aligned interval cell in each row.
        Text(
            text = I18n.translate("schedule"),
            modifier = Modifier.weight(1.0f),
            style = AppTextB5().copy(fontSize = 12.sp),
            textAlign = TextAlign.End
        )
    }
}

/**
 * Renders one agent as a row of five cells, using "-" wherever a value is empty or missing.
 */
@Composable
private fun ScheduleTableRow(agent: Agent) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // An id of 7 is shown as "Agent_7", cut to one line with an ellipsis.
        Text(
            text = "Agent_${agent.id}",
            // Clicking the id selects the agent and scrolls to it
            modifier = Modifier.weight(1f).onClick {
                // The selection change is dispatched before the scroll event is sent, passing the
                // agent id and 0 to the action.
                HomeHelper.dispatch(HomeHelper.UiAction.ChangeSelectAgentIdAndScreen(agent.id, 0))
                HomeHelper.sendEvent(HomeHelper.ViewEvent.ScrollToAgentId(agent.id))
            },
            style = AppTextN3().copy(fontSize = 12.sp),
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
        // No maxLines is set here, so a long goal wraps onto more lines and makes the row taller
        // instead of being cut off.
        Text(
            text = agent.goal.ifEmpty { "-" },
            modifier = Modifier.weight(1.5f),
            style = AppTextN1().copy(fontSize = 12.sp),
            overflow = TextOverflow.Ellipsis
        )
        Text(
            text = agent.statusText,
            modifier = Modifier.weight(0.6f),
            style = AppTextN1().copy(fontSize = 12.sp),
            maxLines = 1
        )
        // A null schedule shows "-" rather than leaving the cell blank.
        Text(
            text = agent.agentSchedule?.getNextStartTimeText() ?: "-",
            modifier = Modifier.weight(1.5f),
            style = AppTextN1().copy(fontSize = 12.sp),
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
        // The interval cell is right-aligned to match its header.
        Text(
            text = agent.agentSchedule?.getIntervalTimeText() ?: "-",
            modifier = Modifier.weight(1.0f),
            style = AppTextN1().copy(fontSize = 12.sp),
            textAlign = TextAlign.End,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
    }
}
