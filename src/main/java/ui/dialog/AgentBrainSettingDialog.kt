/*
 * Shows a dialog for editing an agent's language and, when a domain is given, its intelligence,
 * thinking and memory levels. The dialog keeps no copy of the agent. Each edit builds a new
 * AgentDetail with copy() from the current detail and hands it to onDetailChange. The caller must
 * pass the updated detail back in, or the next edit starts again from the old values. The only
 * local Compose state is the dropdown's open flag and the language being shown. Each slider takes
 * its allowed values from a range on the domain.
 */
package ui.dialog

import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.onClick
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.DropdownMenu
import androidx.compose.material.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.alibaba.fastjson.JSONObject
import config.SettingSharedPreferences
import model.agent.AgentDetail
import model.agent.Domain
import model.system.LLModel
import theme.AppTheme
import theme.I18n
import theme.AppTextB1
import theme.AppTextN1
import theme.AppTextN5
import widgets.SettingSlider
import widgets.dialog.DialogContainer
import widgets.dialog.DialogHeader
import widgets.spacer.HorizontalSpacer
import widgets.spacer.VerticalSpacer
import kotlin.math.roundToInt

/**
 * The ExperimentalFoundationApi opt-in covers Modifier.onClick on the language row. onBack and
 * onDismiss are nullable and called through ?.invoke. If either is null, the header close button
 * or a dismiss request does nothing. Each defaults to an empty lambda.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun AgentBrainSettingDialog(
    show: Boolean,
    detail: AgentDetail,
    domain: Domain?,
    onDetailChange: (AgentDetail) -> Unit,
    onBack: (() -> Unit)? = {},
    onDismiss: (() -> Unit)? = {}
) {
    // Whether the language dropdown is open
    var languageExpanded by remember { mutableStateOf(false) }
    // Reset to the agent's language whenever it changes from outside
    var selectedLanguage by remember(detail.context?.language) { mutableStateOf(detail.context?.language ?: "English") }

    // Wrapping onDismiss in a non-null lambda lets the container always receive a callback, even
    // when the caller passed null.
    DialogContainer(show, { onDismiss?.invoke() }, 600.dp) { controller ->

        DialogHeader(
            title = I18n.translate("agent_text_brain_settings"),
            close = { onBack?.invoke() }
        )

        // animateContentSize animates the box's height when the three slider rows appear or
        // disappear as domain switches between null and non-null.
        Box(
            modifier = Modifier.fillMaxWidth().padding(top = 24.dp).animateContentSize()
        ) {
            Column(modifier = Modifier.padding(horizontal = 8.dp)) {

                // Language selection card
                Row(
                    modifier = Modifier.height(54.dp).fillMaxWidth()
                        .background(AppTheme.colors.cardBackground, RoundedCornerShape(12.dp))
                        .padding(horizontal = 18.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
                ) {
                    // Every row gives its label the same fixed 96 dp width, so the controls after
                    // the labels line up in one column.
                    Text(I18n.translate("language"),
                        style = AppTextB1().copy(fontSize = 14.sp),
                        modifier = Modifier.width(96.dp)
                    )
                    // weight(1f) gives the language selector all of the row's width left after the
                    // label.
                    Box(
                        modifier = Modifier.weight(1f),
                        contentAlignment = Alignment.CenterStart
                    ) {
                        // This inner Box is the parent the DropdownMenu is placed against. With a
                        // zero DpOffset, the menu opens at the clickable row.
                        Box {
                            // Tapping anywhere on the text-and-arrow row opens the menu. The menu
                            // closes either through its dismiss request or when an item is picked.
                            Row(
                                modifier = Modifier.onClick { languageExpanded = true },
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.Start
                            ) {
                                // The text reads the local selectedLanguage rather than detail. A
                                // new choice therefore shows at once, before the caller sends back
                                // the updated detail.
                                Text(selectedLanguage, style = AppTextB1().copy(fontSize = 14.sp))
                                HorizontalSpacer(6.dp)
                                Icon(
                                    painter = painterResource("icons/ic_downward.svg"),
                                    contentDescription = "",
                                    modifier = Modifier.size(18.dp),
                                    tint = AppTheme.colors.secondaryIcon
                                )
                            }
                            // The menu is composed every time but only drawn while
                            // languageExpanded is true.
                            DropdownMenu(
                                expanded = languageExpanded,
                                onDismissRequest = { languageExpanded = false },
                                modifier = Modifier
                                    .width(130.dp)
                                    .background(AppTheme.colors.cardBackground)
                                    .border(1.dp, AppTheme.colors.borderColor, RoundedCornerShape(6.dp)),
                                offset = DpOffset(0.dp, 0.dp)
                            ) {
                                // Each item sets the local choice, sends a copy of detail with the
                                // language in both places, and then closes the menu. If
                                // detail.context is null, the safe call leaves context null and
                                // only the top-level language changes. The remember key above then
                                // stays the same, so selectedLanguage keeps the picked value
                                // instead of falling back to "English".
                                I18n.getLanguageNames().forEach { lang ->
                                    DropdownMenuItem(onClick = {
                                        selectedLanguage = lang
                                        onDetailChange(detail.copy(
                                            context = detail.context?.copy(language = lang),
                                            language = lang
                                        ))
                                        languageExpanded = false
                                    }, contentPadding = PaddingValues(6.dp)) {
                                        Row(
                                            verticalAlignment = Alignment.CenterVertically,
                                            horizontalArrangement = Arrangement.Start
                                        ) {
                                            // The current choice is drawn in selectedText colour
                                            // and every other entry in the normal text colour. The
                                            // comparison is plain string equality with the
                                            // language name.
                                            Text(
                                                lang,
                                                style = AppTextN1().copy(
                                                    color = if (selectedLanguage == lang) AppTheme.colors.selectedText else AppTheme.colors.text,
                                                    fontSize = 14.sp
                                                ),
                                                modifier = Modifier.weight(1f)
                                            )
                                            // Only the item that matches selectedLanguage gets the
                                            // check icon.
                                            if (selectedLanguage == lang) {
                                                Icon(
                                                    painter = painterResource("icons/ic_check.svg"),
                                                    contentDescription = null,
                                                    modifier = Modifier.size(18.dp),
                                                    tint = AppTheme.colors.checkIcon
                                                )
                                            } else {
                                                // An empty 18 dp spacer matches the check icon's
                                                // size. Every item's text keeps the same width, so
                                                // names do not shift when the check moves.
                                                Spacer(Modifier.size(18.dp))
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                // A null domain has no ranges to offer, so all three slider rows are left out.
                // Only the language card and the description text appear.
                if (domain != null) {
                    // Intelligence slider
                    Row(
                        modifier = Modifier.height(54.dp).fillMaxWidth()
                            .background(AppTheme.colors.cardBackground)
                            .padding(start = 18.dp, end = 12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start
                    ) {
                        // The intelligence row keeps the same 54 dp height and fixed label width
                        // as the other cards.
                        Text(I18n.translate("agent_text_brain_settings_intelligence"),
                            style = AppTextB1().copy(fontSize = 14.sp),
                            modifier = Modifier.width(96.dp)
                        )
                        // A customized model is one whose saved "sp_customized" JSON has a
                        // non-empty name, as AgentExecutionManager reads it. It is read again on
                        // each recomposition. When set, no slider is drawn and intelligence is
                        // only shown, not changed here.
                        if (runCatching { JSONObject.parseObject(SettingSharedPreferences.getSetting("sp_customized", "{}"), LLModel::class.java).name.isNotEmpty() }.getOrDefault(false)) {
                            // Here the stored intelligence is shown as a plain integer and cannot
                            // be edited. It uses the same 96 dp width as the labels.
                            Text(detail.intelligence.toString(),
                                style = AppTextB1().copy(fontSize = 14.sp),
                                modifier = Modifier.width(96.dp)
                            )
                        } else {
                            // The slider's allowed values come from domain.intelligence_range.
                            // roundToInt turns the value it reports into the nearest whole number
                            // before it is stored. Ties round up, so 3.6 and 3.5 both become 4.
                            SettingSlider(
                                initialValue = detail.intelligence,
                                valueList = domain.intelligence_range,
                                onValueChange = {
                                    onDetailChange(detail.copy(intelligence = it.roundToInt()))
                                },
                                modifier = Modifier.weight(1f)
                            )
                        }
                    }
                    // Thinking slider
                    Row(
                        modifier = Modifier.height(54.dp).fillMaxWidth()
                            .background(AppTheme.colors.cardBackground)
                            .padding(start = 18.dp, end = 12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start
                    ) {
                        // The thinking row is labelled with the reflection translation key, but it
                        // edits detail.thinking.
                        Text(I18n.translate("agent_text_brain_settings_reflection"),
                            style = AppTextB1().copy(fontSize = 14.sp),
                            modifier = Modifier.width(96.dp)
                        )
                        // The slider's allowed values come from domain.thinking_range. Each
                        // reported value is rounded to the nearest integer, as for intelligence,
                        // and copied into thinking.
                        SettingSlider(
                            initialValue = detail.thinking,
                            valueList = domain.thinking_range,
                            onValueChange = {
                                onDetailChange(detail.copy(thinking = it.roundToInt()))
                            }
                        )
                    }
                    // Memory slider
                    Row(
                        modifier = Modifier.height(54.dp).fillMaxWidth()
                            .background(AppTheme.colors.cardBackground)
                            .padding(start = 18.dp, end = 12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start
                    ) {
                        // The memory row is labelled with the cache translation key, but it edits
                        // detail.memory.
                        Text(I18n.translate("agent_text_brain_settings_cache"),
                            style = AppTextB1().copy(fontSize = 14.sp),
                            modifier = Modifier.width(96.dp)
                        )
                        // The slider's allowed values come from domain.memory_range. Each change
                        // is rounded with roundToInt and stored in memory on a fresh copy of
                        // detail.
                        SettingSlider(
                            initialValue = detail.memory,
                            valueList = domain.memory_range,
                            onValueChange = {
                                onDetailChange(detail.copy(memory = it.roundToInt()))
                            }
                        )
                    }
                }

                // The description below the cards is shown whether or not a domain is present. It
                // has 18 dp of space above it.
                VerticalSpacer(18.dp)
                Text(
                    I18n.translate("agent_text_brain_settings_desc"),
                    style = AppTextN5().copy(fontSize = 12.sp)
                )
                // Another 18 dp spacer under the description keeps space between the text and the
                // bottom of the dialog.
                VerticalSpacer(18.dp)
            }
        }
    }
}
