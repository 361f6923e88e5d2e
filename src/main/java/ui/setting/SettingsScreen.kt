/*
 * Draws a settings page with theme and language dropdowns, a switchable custom model section with
 * a name and environment variables, and a version line and footer below. The saved language and
 * custom model seed remembered state on the first composition only. Every click or edit writes
 * straight back through SettingSharedPreferences: the theme under "theme_mode", the language code
 * under "sp_language", and the custom model as JSON under "sp_customized". The custom model is
 * held in two pieces of state, `customModel` and the editable `envs` list. Edits to the list go
 * through `updateEnvs`, and most edits then call `saveCustomizedModel`, which folds the list into
 * the model and persists the result. A weighted row centers the settings column, and one scroll
 * state drives both the scrolling content and the scrollbar drawn over it.
 */
package ui.setting

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.onClick
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.DropdownMenu
import androidx.compose.material.DropdownMenuItem
import androidx.compose.material.Switch
import androidx.compose.material.SwitchDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.alibaba.fastjson.JSONObject
import config.SettingSharedPreferences
import model.system.LLModel
import theme.AppTextB1
import theme.AppTextN1
import theme.AppTextN5
import theme.AppTheme
import theme.I18n
import theme.ThemeManager
import theme.getPaletteColor2
import utils.BrowserOpener
import widgets.divider.HorizontalDivider
import widgets.input.ContentInput
import widgets.spacer.HorizontalSpacer
import widgets.spacer.VerticalSpacer
import widgets.text.FooterView
import widgets.text.IconText

/**
 * Settings screen.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun SettingsScreen() {
    // These two flags open and close the menus. Each is set to true by a click on its anchor box,
    // and set to false on dismiss or once an item has been chosen.
    val isThemeMenuExpanded = remember { mutableStateOf(false) }
    val isLanguageMenuExpanded = remember { mutableStateOf(false) }
    // Keys are the codes passed to I18n.instance.loadProperties and stored under "sp_language".
    // Values are labels translated at the moment this runs, so they are in whichever language I18n
    // has loaded at that point.
    val languageMap = mapOf(
        "en_US" to I18n.instance.translate("english"),
        "zh_CN" to I18n.instance.translate("chinese"),
        "ja" to I18n.instance.translate("japanese"),
        "ko" to I18n.instance.translate("korean"),
        "vi" to I18n.instance.translate("vietnamese"),
        "es" to I18n.instance.translate("spanish"),
        "de" to I18n.instance.translate("german"),
        "hi" to I18n.instance.translate("hindi"),
        "id" to I18n.instance.translate("indonesian"),
        "ru" to I18n.instance.translate("russian"),
        "ar" to I18n.instance.translate("arabic"),
    )
    // The same list feeds the menu items and `getThemeLabel`. The click handler matches a clicked
    // label against its first two entries, so the entries must stay distinct and in the order
    // System, Light, Dark.
    val themeMode = listOf(
        I18n.instance.translate("system"),
        I18n.instance.translate("light"),
        I18n.instance.translate("dark")
    )
    // The label is built from the translated `themeMode` list, so it is in the same language as
    // the menu items it is compared with.
    val modeText = ThemeManager.instance.getThemeLabel(themeMode)
    // This is the one settings store this screen uses. It is read here for the starting values and
    // written from every click and edit handler below.
    val preferences = SettingSharedPreferences.instance
    // "en_US" is used when no language has been saved, and it is also the first entry of
    // `languageMap`.
    val language = preferences.getSetting("sp_language", "en_US")
    // Kept as remembered state so that the label and the check mark change as soon as an item is
    // clicked. The `language` read above only provides the starting value, and later reads of the
    // preference do not reset it.
    val selectedLanguage = remember { mutableStateOf(language) }
    // The default is a serialized empty `LLModel`, so a first run parses the same way as a reset.
    val customizedJson = preferences.getSetting("sp_customized", JSONObject.toJSONString(LLModel()))
    // Declared with `by` so the handlers can reassign it. Each edit assigns a new copy, which
    // recomposes the name field and is the object that `saveCustomizedModel` serializes.
    var customModel by remember {
        // A stored value that is not valid JSON, or does not fit `LLModel`, falls back to an empty
        // model instead of throwing. The screen then opens with customization off.
        mutableStateOf(runCatching { JSONObject.parseObject(customizedJson, LLModel::class.java) }.getOrElse { LLModel() })
    }
    // Remembered once from the loaded name, so it is only the starting position of the switch.
    // After a restart the switch is on only if a non-empty name was saved. Turning it on with an
    // empty name does not survive a restart.
    val isCustomization = remember { mutableStateOf(customModel.name.isNotEmpty()) }
    // The map is turned into an editable list of pairs. A list can hold empty and repeated keys
    // while the user types, which a map could not. Order follows the iteration order of
    // `customModel.envs`.
    val envs = remember { mutableStateOf<List<Pair<String, String>>>(customModel.envs.map { it.key to it.value }.toMutableList()) }

    // Copies the list, edits the copy and assigns it back so the state object sees a new value and
    // recomposes. Editing `envs.value` in place would change the contents without notifying
    // Compose.
    fun updateEnvs(block: (MutableList<Pair<String, String>>) -> Unit) {
        val list = envs.value.toMutableList()
        // The block may add, replace or remove entries, and whatever it leaves in the copy becomes
        // the new list.
        block(list)
        envs.value = list
    }

    // Stores the model with only the environment variables whose key and value are both filled in.
    fun saveCustomizedModel() {
        // Rows with an empty key or an empty value are dropped, so a row still being typed is kept
        // on screen but not stored. `associate` keeps the last pair for a repeated key. For
        // example, [("A","1"), ("A","2")] is stored as {A=2}. New rows are inserted at index 0, so
        // for a duplicate key the older row wins.
        val validEnvs = envs.value.filter { it.first.isNotEmpty() && it.second.isNotEmpty() }.associate { it.first to it.second }
        // The name is passed through unchanged. Only the environment map is replaced by the
        // filtered one.
        customModel = customModel.copy(name = customModel.name, envs = validEnvs)
        // The whole model, name included, is written on every call, so each keystroke in any field
        // rewrites the stored JSON. It uses the same key that is read at startup and reset by the
        // switch.
        preferences.saveSetting(key = "sp_customized", value = JSONObject.toJSONString(customModel))
    }

    // Stacks, from top to bottom: the weighted settings area, a 48dp gap, the version line, a 12dp
    // gap and the footer.
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Weight 1 gives this row all the height left after the version line and footer below, so
        // the settings column never pushes them off screen.
        Row(
            modifier = Modifier.weight(1.0f).fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // Together with the 0.4 column and the 0.3 spacer after it, this centers the content
            // at 40% of the width. For example, 1000dp of width splits into 300, 400 and 300dp.
            Spacer(modifier = Modifier.weight(0.3f))
            // The title and its spacers sit above the scrolling Box, so they stay in place while
            // only the rows below them scroll.
            Column(
                modifier = Modifier.weight(0.4f).fillMaxHeight(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // The 72dp top margin, the title and the 36dp gap are fixed heights taken from the
                // column before the scroll box gets the rest.
                VerticalSpacer(72.dp)
                // The title comes from the translated "settings" key, so it follows the loaded
                // language like the row labels.
                Text(text = I18n.instance.translate("settings"), style = AppTextB1().copy(fontSize = 24.sp))
                VerticalSpacer(36.dp)
                // Fills the remaining height so the scrolling column has a bounded viewport and
                // the scrollbar can sit against its right edge.
                Box(
                    modifier = Modifier.fillMaxHeight(),
                    contentAlignment = Alignment.TopStart
                ) {
                    // This one scroll state is shared by the scrolling column and the scrollbar,
                    // so they move together.
                    val state = rememberScrollState(0)
                    // The 16dp end padding keeps the inputs out from under the scrollbar, which is
                    // drawn over the right edge of this box.
                    Column(
                        modifier = Modifier.verticalScroll(state).padding(end = 16.dp),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {

                        // A fixed 48dp height with SpaceBetween puts the label at the start and
                        // the 120dp clickable box at the end of the row.
                        Row(
                            modifier = Modifier.height(48.dp).fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text(
                                text = I18n.instance.translate("theme"),
                                style = TextStyle(
                                    color = AppTheme.instance.colors.textPrimary,
                                    fontSize = 14.sp,
                                    fontWeight = FontWeight.SemiBold
                                )
                            )
                            // Clicking anywhere in the 120dp box opens the menu, not just the
                            // icon. The DropdownMenu inside the box is anchored to it.
                            Box(
                                modifier = Modifier.onClick {
                                    isThemeMenuExpanded.value = true
                                }.width(120.dp),
                                contentAlignment = Alignment.TopStart
                            ) {
                                // The arrow icon flips with the menu state. The label sits at the
                                // end of the 120dp box so it lines up with the dropdown below it.
                                IconText(modeText, painterResource(if (isThemeMenuExpanded.value) "icons/ic_upward.svg" else "icons/ic_downward.svg"), false, AppTheme.instance.colors.iconTint, AppTextB1().copy(fontSize = 18.sp), 6.dp, Modifier.align(Alignment.CenterEnd))
                                // Shifted 10dp left and 6dp down from the box. At 128dp it is 8dp
                                // wider than the 120dp box it drops from.
                                DropdownMenu(
                                    expanded = isThemeMenuExpanded.value,
                                    onDismissRequest = { isThemeMenuExpanded.value = false },
                                    modifier = Modifier.width(128.dp).background(AppTheme.instance.colors.surface).border(1.dp, AppTheme.instance.colors.border, RoundedCornerShape(6.dp)),
                                    offset = DpOffset((-10).dp, 6.dp)
                                ) {
                                    // One item per translated label. `it` is the label string,
                                    // used both for display and to choose the mode.
                                    themeMode.forEach {
                                        // Inside the handler the order is: close the menu, set the
                                        // mode on ThemeManager, then read the mode back from
                                        // ThemeManager and save it under "theme_mode". The stored
                                        // value is therefore whatever ThemeManager holds after the
                                        // change, not the branch result directly.
                                        DropdownMenuItem(onClick = {
                                            isThemeMenuExpanded.value = false
                                            println(it)
                                            ThemeManager.instance.setThemeMode(
                                                when(it) {
                                                    // Matches on the translated label but stores a fixed
                                                    // English mode name, so the saved value does not
                                                    // depend on the current language. Position decides
                                                    // the mode: index 0 is System, index 1 is Light, and
                                                    // anything else is Dark.
                                                    themeMode[0] -> "System"
                                                    themeMode[1] -> "Light"
                                                    else -> "Dark"
                                                }
                                            )
                                            preferences.saveSetting(key = "theme_mode", value = ThemeManager.instance.getThemeMode())
                                        }) {
                                            // Each item reserves an 18dp slot for the check mark,
                                            // filled by a Spacer of the same size when the item is
                                            // not selected. This way every label starts at the
                                            // same horizontal position.
                                            Row(
                                                verticalAlignment = Alignment.CenterVertically,
                                                horizontalArrangement = Arrangement.Start
                                            ) {
                                                // `modeText` was computed when this screen composed,
                                                // so the check mark follows the label returned by
                                                // `getThemeLabel` for this same `themeMode` list.
                                                if (it == modeText) {
                                                    Icon(
                                                        painter = painterResource("icons/ic_check.svg"),
                                                        contentDescription = null,
                                                        modifier = Modifier.size(18.dp),
                                                        tint = AppTheme.instance.colors.primaryColor
                                                    )
                                                } else {
                                                    Spacer(modifier = Modifier.size(18.dp))
                                                }
                                                HorizontalSpacer(12.dp)
                                                // The selected item also gets the selectedText
                                                // color, using the same comparison with `modeText`
                                                // that decides the check mark.
                                                Text(
                                                    text = it,
                                                    style = AppTextN1().copy(
                                                        color = if (it == modeText) AppTheme.instance.colors.selectedText else AppTheme.instance.colors.textPrimary,
                                                        fontSize = 14.sp
                                                    )
                                                )
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        HorizontalDivider()

                        // Mirrors the theme row, but with a 240dp anchor box and a 200dp menu in
                        // place of 120dp and 128dp.
                        Row(
                            modifier = Modifier.height(48.dp).fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text(
                                text = I18n.instance.translate("language"),
                                style = TextStyle(
                                    color = AppTheme.instance.colors.textPrimary,
                                    fontSize = 14.sp,
                                    fontWeight = FontWeight.SemiBold
                                )
                            )
                            Box(
                                modifier = Modifier.onClick {
                                    isLanguageMenuExpanded.value = true
                                }.width(240.dp),
                                contentAlignment = Alignment.TopStart
                            ) {
                                // A stored language code that is not in `languageMap` shows an
                                // empty label rather than failing. No item then carries the check
                                // mark.
                                val text = languageMap[selectedLanguage.value] ?: ""
                                // Same label-and-arrow layout as the theme row. The text comes
                                // from `selectedLanguage`, so it changes on the click itself,
                                // before anything is loaded or saved.
                                IconText(text, painterResource(if (isLanguageMenuExpanded.value) "icons/ic_upward.svg" else "icons/ic_downward.svg"), false, AppTheme.instance.colors.iconTint, AppTextB1().copy(fontSize = 18.sp), 6.dp, Modifier.align(Alignment.CenterEnd))
                                // Same anchoring and 10dp-left, 6dp-down offset as the theme menu.
                                // `mapOf` keeps insertion order, so items appear in the order
                                // written in `languageMap`, starting with "en_US".
                                DropdownMenu(
                                    expanded = isLanguageMenuExpanded.value,
                                    onDismissRequest = { isLanguageMenuExpanded.value = false },
                                    modifier = Modifier.width(200.dp).background(AppTheme.instance.colors.surface).border(1.dp, AppTheme.instance.colors.border, RoundedCornerShape(6.dp)),
                                    offset = DpOffset((-10).dp, 6.dp)
                                ) {
                                    // Each branch loads the translations for the clicked code and
                                    // stores that same code under `sp_language`. The final else
                                    // treats any key not matched above as "ar". Only the keys of
                                    // `languageMap` reach this, so in practice only "ar" lands
                                    // there.
                                    languageMap.forEach { (key, value) ->
                                        DropdownMenuItem(onClick = {
                                            selectedLanguage.value = key
                                            if (selectedLanguage.value == "en_US") {
                                                I18n.instance.loadProperties("en_US")
                                                preferences.saveSetting(key = "sp_language", value = "en_US")
                                            } else if (selectedLanguage.value == "zh_CN") {
                                                I18n.instance.loadProperties("zh_CN")
                                                preferences.saveSetting(key = "sp_language", value = "zh_CN")
                                            } else if (selectedLanguage.value == "ja") {
                                                I18n.instance.loadProperties("ja")
                                                preferences.saveSetting(key = "sp_language", value = "ja")
                                            } else if (selectedLanguage.value == "ko") {
                                                I18n.instance.loadProperties("ko")
                                                preferences.saveSetting(key = "sp_language", value = "ko")
                                            } else if (selectedLanguage.value == "vi") {
                                                I18n.instance.loadProperties("vi")
                                                preferences.saveSetting(key = "sp_language", value = "vi")
                                            } else if (selectedLanguage.value == "es") {
                                                I18n.instance.loadProperties("es")
                                                preferences.saveSetting(key = "sp_language", value = "es")
                                            } else if (selectedLanguage.value == "de") {
                                                I18n.instance.loadProperties("de")
                                                preferences.saveSetting(key = "sp_language", value = "de")
                                            } else if (selectedLanguage.value == "hi") {
                                                I18n.instance.loadProperties("hi")
                                                preferences.saveSetting(key = "sp_language", value = "hi")
                                            } else if (selectedLanguage.value == "id") {
                                                I18n.instance.loadProperties("id")
                                                preferences.saveSetting(key = "sp_language", value = "id")
                                            } else if (selectedLanguage.value == "ru") {
                                                I18n.instance.loadProperties("ru")
                                                preferences.saveSetting(key = "sp_language", value = "ru")
                                            } else {
                                                I18n.instance.loadProperties("ar")
                                                preferences.saveSetting(key = "sp_language", value = "ar")
                                            }
                                            isLanguageMenuExpanded.value = false
                                        }) {
                                            Row(
                                                verticalAlignment = Alignment.CenterVertically,
                                                horizontalArrangement = Arrangement.Start
                                            ) {
                                                // An 18dp Spacer takes the place of the check mark
                                                // on unselected rows, keeping the labels aligned
                                                // just as in the theme menu.
                                                if (selectedLanguage.value == key) {
                                                    Icon(
                                                        painter = painterResource("icons/ic_check.svg"),
                                                        contentDescription = null,
                                                        modifier = Modifier.size(18.dp),
                                                        tint = AppTheme.instance.colors.primaryColor
                                                    )
                                                } else {
                                                    Spacer(modifier = Modifier.size(18.dp))
                                                }
                                                HorizontalSpacer(12.dp)
                                                // Labels are the translated values of `languageMap`,
                                                // so every language is listed by its name in the
                                                // currently loaded language, not in its own.
                                                Text(
                                                    text = value,
                                                    style = AppTextN1().copy(
                                                        color = if (selectedLanguage.value == key) AppTheme.instance.colors.selectedText else AppTheme.instance.colors.textPrimary,
                                                        fontSize = 14.sp
                                                    )
                                                )
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        HorizontalDivider()

                        // The 48dp gap separates the custom model section from the two dropdown
                        // rows above it.
                        Spacer(modifier = Modifier.height(48.dp))
                        // The label, the info icon and the switch share one row. The weighted
                        // Spacer pushes the switch to the far end.
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            //Model customization
                            Text(
                                text = I18n.instance.translate("customized_model"),
                                style = TextStyle(
                                    color = AppTheme.instance.colors.textPrimary,
                                    fontSize = 14.sp,
                                    fontWeight = FontWeight.SemiBold
                                )
                            )
                            Spacer(modifier = Modifier.width(10.dp))
                            // A 16dp icon tinted like the other icons. A click on it is passed to
                            // BrowserOpener.instance.openUrl, which opens a page outside the app.
                            Icon(
                                painter = painterResource(resourcePath = "icons/ic_info.svg"),
                                contentDescription = "",
                                tint = AppTheme.instance.colors.iconTint,
                                modifier = Modifier.size(16.dp).onClick {
                                    // Only the info icon is clickable here. The label next to it
                                    // does not open anything.
                                    BrowserOpener.instance.openUrl("https://settings-docs.example/node-settings")
                                }
                            )
                            Spacer(modifier = Modifier.weight(1.0f))
                            //Switch
                            Switch(
                                checked = isCustomization.value,
                                onCheckedChange = {
                                    isCustomization.value = it
                                    if (!it) {
                                        // Only the stored value is reset to an empty model.
                                        // `customModel` and `envs` keep their contents, so
                                        // switching back on shows the previous entries, and the
                                        // next edit saves them again.
                                        preferences.saveSetting(key = "sp_customized", value = JSONObject.toJSONString(LLModel()))
                                    }
                                },
                                colors =  SwitchDefaults.colors(
                                    checkedThumbColor = getPaletteColor2()
                                )
                            )
                        }
                        // The model name block and the environment block sit under this one check,
                        // so they appear and disappear together with the switch.
                        if (isCustomization.value) {
                            Column(
                                modifier = Modifier,
                                verticalArrangement = Arrangement.Top,
                                horizontalAlignment = Alignment.Start
                            ) {
                                Spacer(modifier = Modifier.height(12.dp))
                                // This label is a literal and is not passed through I18n, so it
                                // stays in English whatever language is selected.
                                Text(text = "Model", style = AppTextN1().copy(fontSize = 14.sp))
                                Spacer(modifier = Modifier.height(12.dp))
                                // Every keystroke copies `customModel` with the new name and then
                                // saves at once. There is no save button or delay, so typing three
                                // characters writes the setting three times.
                                ContentInput(
                                    modifier = Modifier.background(color = AppTheme.instance.colors.surface),
                                    value = customModel.name,
                                    onValueChange = {
                                        customModel = customModel.copy(name = it)
                                        saveCustomizedModel()
                                    },
                                    textStyle = AppTextN1().copy(fontSize = 12.sp),
                                    placeholder = "",
                                    shape = RoundedCornerShape(12.dp),
                                    maxLines = 1,
                                    placeholderStyle = AppTextN5().copy(fontSize = 12.sp)
                                )
                            }
                            // Holds a header row with the add icon, followed by one key/value row
                            // for each entry of `envs`, in list order.
                            Column(
                                modifier = Modifier,
                                verticalArrangement = Arrangement.Top,
                                horizontalAlignment = Alignment.Start
                            ) {
                                Spacer(modifier = Modifier.height(12.dp))
                                Row(
                                    modifier = Modifier.fillMaxWidth(),
                                    horizontalArrangement = Arrangement.SpaceBetween,
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    // This header is also a literal and is not translated, like
                                    // the "Model" label above.
                                    Text(text = "Environment Variables", style = AppTextN1().copy(fontSize = 14.sp))
                                    // A click only changes the in-memory list and does not call
                                    // `saveCustomizedModel`. The new empty pair would be filtered
                                    // out of the stored map anyway.
                                    Icon(
                                        painter = painterResource("icons/ic_create.svg"),
                                        contentDescription = "Add",
                                        modifier = Modifier.size(14.dp).onClick {
                                            updateEnvs {
                                                // New rows go to the top as an empty pair. Nothing
                                                // is stored until both key and value are filled in.
                                                it.add(0, "" to "")
                                            }
                                        },
                                        tint = AppTheme.instance.colors.iconTint
                                    )
                                }
                                Spacer(modifier = Modifier.height(12.dp))
                                // Rows are identified by position only. Deleting a row shifts
                                // every later row up by one index, and the next composition
                                // rebuilds them with their new indices.
                                envs.value.forEachIndexed { index, env ->
                                    Row(
                                        modifier = Modifier.fillMaxWidth(),
                                        horizontalArrangement = Arrangement.Start,
                                        verticalAlignment = Alignment.CenterVertically
                                    ) {
                                        // The key and value fields each have weight 1, so they
                                        // split the width left over after the two 12dp Spacers and
                                        // the 14dp delete icon.
                                        ContentInput(
                                            modifier = Modifier.weight(1.0f).background(color = AppTheme.instance.colors.surface),
                                            value = env.first,
                                            onValueChange = { text ->
                                                updateEnvs {
                                                    // `env` is the pair captured when this row was
                                                    // composed. Only the key is replaced, and the value
                                                    // comes from that captured pair. `index` is the
                                                    // row's position, so the list must not be reordered
                                                    // between composing and typing.
                                                    it[index] = text to env.second
                                                }
                                                saveCustomizedModel()
                                            },
                                            textStyle = AppTextN1().copy(fontSize = 12.sp),
                                            placeholder = "Key",
                                            shape = RoundedCornerShape(12.dp),
                                            maxLines = 1,
                                            placeholderStyle = AppTextN5().copy(fontSize = 12.sp)
                                        )
                                        Spacer(modifier = Modifier.width(12.dp))
                                        // Works like the key field but replaces only the value,
                                        // then saves. For example, a row ("A","") stores nothing.
                                        // Typing "1" turns it into ("A","1"), and the stored map
                                        // gains A=1.
                                        ContentInput(
                                            modifier = Modifier.weight(1.0f).background(color = AppTheme.instance.colors.surface),
                                            value = env.second,
                                            onValueChange = { text ->
                                                updateEnvs {
                                                    it[index] = env.first to text
                                                }
                                                saveCustomizedModel()
                                            },
                                            textStyle = AppTextN1().copy(fontSize = 12.sp),
                                            placeholder = "Value",
                                            shape = RoundedCornerShape(12.dp),
                                            maxLines = 1,
                                            placeholderStyle = AppTextN5().copy(fontSize = 12.sp)
                                        )
                                        Spacer(modifier = Modifier.width(12.dp))
                                        // A red 14dp icon. For example, with rows [("B","2"),
                                        // ("A","1")], deleting index 0 leaves [("A","1")], and the
                                        // stored map becomes {A=1}.
                                        Icon(
                                            painter = painterResource("icons/ic_delete.svg"),
                                            contentDescription = "Delete",
                                            tint = Color.Red,
                                            modifier = Modifier.size(14.dp).onClick {
                                                updateEnvs {
                                                    // Removes by position, then saves. A deleted row
                                                    // with an empty key or value was never stored, so
                                                    // saving leaves the stored map unchanged.
                                                    it.removeAt(index)
                                                }
                                                saveCustomizedModel()
                                            }
                                        )
                                    }
                                    // A 12dp gap follows every row, the last one included, so the
                                    // scroll content ends with this spacing.
                                    Spacer(modifier = Modifier.height(12.dp))
                                }
                            }
                        }
                    }
                    // Aligned to the end of the box rather than laid out in the row, so it
                    // overlays the padding reserved by the scrolling column.
                    VerticalScrollbar(
                        adapter = rememberScrollbarAdapter(state),
                        modifier = Modifier.align(Alignment.CenterEnd)
                    )
                }
            }
            Spacer(modifier = Modifier.weight(0.3f))
        }
        // A fixed 48dp gap between the settings area and the version line. As an unweighted child
        // it is measured first, and the weighted row gets what is left.
        Spacer(modifier = Modifier.height(48.dp))
        // The version line is centered across the full width, independent of the 40% settings
        // column above it.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.Top
        ) {
            // The version number is fixed text. Only the word before it is translated.
            Text(text = "${I18n.instance.translate("version")} 1.1.0", style = AppTextN1().copy(fontSize = 12.sp))
        }
        Spacer(modifier = Modifier.height(12.dp))
        // FooterView closes the page below a 12dp gap. Being unweighted, it keeps its own height,
        // and the weighted settings row shrinks to make room for it.
        FooterView()
    }
}
