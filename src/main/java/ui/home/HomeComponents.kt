/*
 * Builds the home window's chrome in Compose: the top bar with host badge, navigation tabs and
 * account buttons, the screen switch below it, the automatic-update overlay and the version
 * dialog. All state comes in as HomeHelper, UserHelper and ResourcesHelper view states. Every user
 * action goes out through callbacks supplied by the caller, except opening links and hiding the
 * version dialog, which happen here. Screens are picked by integer index, so the tab list, the
 * user menu and showScreenContent must agree on the numbers.
 */
package ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.onClick
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.Divider
import androidx.compose.material.DropdownMenu
import androidx.compose.material.DropdownMenuItem
import androidx.compose.material.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import config.AppConfig
import model.agent.AgentDetail
import model.agent.Domain
import model.system.Version
import theme.AppTextB1
import theme.AppTextB2
import theme.AppTextN1
import theme.AppTextN6
import theme.AppTheme
import theme.I18n
import theme.paletteColor2
import theme.paletteColor4
import ui.console.ConsoleScreen
import ui.create.CreateTaskScreen
import ui.dialog.VersionDialog
import ui.helper.HomeHelper
import ui.helper.ResourcesHelper
import ui.helper.UserHelper
import ui.schedule.ScheduleScreen
import ui.setting.InviteScreen
import ui.setting.ProfileScreen
import ui.setting.SettingsScreen
import utils.BrowserOpener
import widgets.divider.HorizontalDivider
import widgets.spacer.VerticalSpacer
import widgets.text.IconText

/**
 * Draws the update overlay; being fillMaxSize, it covers only what was composed before it in the
 * same parent.
 */
@Composable
fun showResourceUpdateProgress(resourcesState: ResourcesHelper.ViewState) {
    // Only shown while resources are being updated automatically
    val isResUpdated = remember(resourcesState.needUpdateResources) {
        // Recomputed only when needUpdateResources changes; manual updates are handled by the
        // download button instead.
        resourcesState.needUpdateResources.isPythonAuto || resourcesState.needUpdateResources.isChromeAuto
    }
    // The early return skips composing the overlay at all when no automatic update is pending.
    if (!isResUpdated) return
    // Full-screen translucent layer (alpha 0x99, about 60%) drawn over the content while the
    // automatic update runs.
    Box(modifier = Modifier.fillMaxSize().background(Color(0x99F9F9FA))) {
        // Centres the ring and label together in the overlay.
        Column(
            modifier = Modifier.align(Alignment.Center),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // A negative process hides the ring, but the label below still prints the raw value.
            // The ring takes 0..1, so a process of 45 draws 0.45 of the circle.
            if (resourcesState.process >= 0) {
                CircularProgressIndicator(
                    resourcesState.process / 100f,
                    color = paletteColor2,
                    backgroundColor = AppTheme.colors.progress
                )
            }
            // The 8dp gap stays even when the ring is hidden.
            VerticalSpacer(8.dp)
            // The label joins the translated env_init text, an ellipsis, the raw process value
            // with no rounding, then a percent sign.
            Text(
                I18n.translate("env_init") + "..." + resourcesState.process + "%",
                style = AppTextB1().copy(fontSize = 16.sp),
            )
        }
    }
}

/**
 * Composes the version dialog only for a non-null version; whether it is visible comes from
 * version.isShowDialog.
 */
@Composable
fun showVersionUpdateDialog(version: Version?) {
    // With no version, nothing is composed and no dialog callbacks are created.
    if (version != null) {
        val isShowVersionDialog = version.isShowDialog
        // Keyed on version, so the same lambdas are kept across recompositions and rebuilt only
        // when a different Version arrives.
        val closeUpdate = remember(version) { { dismissVersionDialog(version) } }
        val startUpdate = remember(version) { { confirmVersionUpdate(version) } }
        // Back and close share one handler, so both hide the dialog the same way.
        VersionDialog(
            isShowVersionDialog, version,
            onBack = closeUpdate, onUpdate = startUpdate, onClose = closeUpdate
        )
    }
}

/**
 * Picks the content for a screen index; detail and domain are used only by the create-task screen.
 */
@Composable
fun showScreenContent(screen: Int, state: LazyListState, detail: AgentDetail, domain: Domain) {
    when (screen) {
        // These indices must match the tab list in NavigationTabs (0, 5) and the user menu (1, 2,
        // 3). Any other value falls back to the console.
        0 -> ConsoleScreen(state)
        1 -> ProfileScreen()
        2 -> InviteScreen()
        3 -> SettingsScreen()
        // Neither the tabs nor the user menu here use 4; this screen needs the agent detail and
        // domain passed in.
        4 -> CreateTaskScreen(detail, domain)
        5 -> ScheduleScreen()
        else -> ConsoleScreen(state)
    }
}

/**
 * Public entry for the bar; every argument goes straight to the private TopAppBar.
 */
@Composable
fun showTopAppBar(
    homeState: HomeHelper.ViewState,
    userState: UserHelper.ViewState,
    resourcesState: ResourcesHelper.ViewState,
    showUserMenu: Boolean,
    onUserMenuToggle: (Boolean) -> Unit,
    onLogout: () -> Unit,
    onScreenSelected: (Int) -> Unit,
    onGlobeClick: () -> Unit,
    onVersionUpdate: (Boolean) -> Unit,
    onResourceDownload: (Boolean) -> Unit
) {
    TopAppBar(
        homeState,
        userState,
        resourcesState,
        showUserMenu = showUserMenu,
        onUserMenuToggle = onUserMenuToggle,
        onLogout = onLogout,
        onScreenSelected = onScreenSelected,
        onGlobeClick = onGlobeClick,
        onVersionUpdate = onVersionUpdate,
        onResourceDownload = onResourceDownload
    )
}

/**
 * The left group and the right group are both 340dp wide, so SpaceBetween keeps the navigation
 * tabs centred in the bar.
 */
@Composable
private fun TopAppBar(
    homeState: HomeHelper.ViewState,
    userState: UserHelper.ViewState,
    resourcesState: ResourcesHelper.ViewState,
    showUserMenu:Boolean,
    onUserMenuToggle: (Boolean) -> Unit,
    onLogout: () -> Unit,
    onScreenSelected: (Int) -> Unit,
    onGlobeClick: () -> Unit,
    onVersionUpdate: (Boolean) -> Unit,
    onResourceDownload: (Boolean) -> Unit
) = Row(
    modifier = Modifier.fillMaxWidth().height(66.dp)
        .padding(start = 6.dp, top = 0.dp, end = 24.dp, bottom = 0.dp),
    horizontalArrangement = Arrangement.SpaceBetween,
    verticalAlignment = Alignment.CenterVertically
) {
    // Left group: logo and host-name pill, fixed at 340dp to balance RightActionButtons.
    Row(
        modifier = Modifier.width(340.dp).height(54.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            painter = painterResource("icons/ic_logo.svg"), tint = AppTheme.colors.iconTint,
            contentDescription = "Logo Image"
        )
        // A 100dp corner radius exceeds half the pill's height, so both ends are fully round.
        Box(
            modifier = Modifier.background(paletteColor4, RoundedCornerShape(100.dp))
                .padding(horizontal = 10.dp, vertical = 4.dp), contentAlignment = Alignment.Center
        ) {
            Text(
                AppConfig.host.name,
                style = AppTextB2().copy(color = Color.White, fontSize = 14.sp)
            )
        }
    }
    // Highlighting follows homeState.selectScreen, so a screen opened from the user menu
    // highlights no tab.
    NavigationTabs( homeState.selectScreen, onScreenSelected)
    // homeState drives the version button; the other states feed the wallet, menu and download
    // buttons.
    RightActionButtons(userState, resourcesState, homeState,
        showUserMenu = showUserMenu,
        onUserMenuToggle = onUserMenuToggle,
        onLogout = onLogout,
        onScreenSelected = onScreenSelected,
        onGlobeClick = onGlobeClick,
        onVersionUpdate = onVersionUpdate,
        onResourceDownload = onResourceDownload)
}

/**
 * The market tab has a null screen, so it never equals selectedScreen and is never highlighted.
 */
@Composable
private fun NavigationTabs(selectedScreen: Int, onScreenSelected: (Int) -> Unit) {
    // Tabs with a screen switch the content, the others open an external link
    val tabs = remember {
        // With no keys, the labels are translated once and kept while this composable stays in
        // composition. A language change does not refresh them until then.
        listOf(
            NavigationTabData(I18n.translate("console"), "icons/ic_console.svg", screen = 0),
            NavigationTabData(
                I18n.translate("schedule"),
                "icons/ic_schedule_time.svg",
                screen = 5
            ),
            NavigationTabData(
                I18n.translate("market"),
                "icons/ic_market.svg",
                externalUrl = AppConfig.host.marketUrl
            )
        )
    }
    // 24dp between tabs, on top of each tab's own 12dp horizontal padding.
    Row(
        horizontalArrangement = Arrangement.spacedBy(24.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        tabs.forEach { tab ->
            val isSelected = tab.screen == selectedScreen
            // The click lambda captures the current onScreenSelected on each recomposition.
            NavigationTab(
                text = tab.text,
                painter = painterResource(tab.icon),
                isSelected = isSelected,
                onClick = { onNavigationTabClick(tab, onScreenSelected) }
            )
        }
    }
}

/**
 * One tab: a clickable padded box in which isSelected changes only the colours, not the layout.
 */
@Composable
private fun NavigationTab(
    text: String,
    painter: Painter,
    isSelected: Boolean,
    onClick: () -> Unit
) = Box(
    modifier = Modifier.onClick(onClick = onClick).padding(horizontal = 12.dp, vertical = 8.dp),
    contentAlignment = Alignment.TopStart
) {
    val textColor = if (isSelected) {
        AppTheme.colors.tabSelectedText
    } else {
        AppTheme.colors.tabText
    }
    val iconTint = if (isSelected) {
        AppTheme.colors.tabSelectedIcon
    } else {
        AppTheme.colors.tabIcon
    }
    // Selection drives both colours: the icon tint is passed as iconTint, while the label colour
    // goes through textStyle.
    IconText(
        text, painter, iconTint = iconTint, spacing = 6.dp,
        textStyle = AppTextB1().copy(color = textColor, fontSize = 16.sp)
    )
}

/**
 * Buttons run wallet, globe, user menu, then the optional download and version buttons, so those
 * two appear at the far right only when needed.
 */
@Composable
private fun RightActionButtons(
    userState: UserHelper.ViewState,
    resourcesState: ResourcesHelper.ViewState,
    homeState: HomeHelper.ViewState,
    showUserMenu: Boolean,
    onUserMenuToggle: (Boolean) -> Unit,
    onLogout: () -> Unit,
    onScreenSelected: (Int) -> Unit,
    onGlobeClick: () -> Unit,
    onVersionUpdate: (Boolean) -> Unit,
    onResourceDownload: (Boolean) -> Unit
) = Box(
    modifier = Modifier.width(340.dp),
    contentAlignment = Alignment.TopStart
) {
    // Aligned to the end of the fixed-width box, so a shorter row leaves its free space on the
    // left.
    Row(
        modifier = Modifier.align(Alignment.CenterEnd), verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        WalletButton(userState)
        // The globe button only forwards to onGlobeClick; what happens is up to the caller.
        ActionIconButton(
            painter = painterResource("icons/ic_globe.svg"),
            contentDescription = "ic globe",
            onClick = onGlobeClick
        )
        // The menu's open state lives with the caller; this button only asks to change it through
        // onUserMenuToggle.
        UserMenuButton(
            isExpanded = showUserMenu,
            onToggle = onUserMenuToggle,
            onScreenSelected = onScreenSelected,
            onLogout = onLogout
        )
        // Manual downloads are offered through a button instead of the overlay
        val showDownload = remember(resourcesState.needUpdateResources) {
            // Either manual flag shows the button, which stays until both are false.
            resourcesState.needUpdateResources.isChromeManual || resourcesState.needUpdateResources.isPythonManual
        }
        if (showDownload) {
            ResourceDownloadButton(resourcesState, onResourceDownload)
        }
        // The upgrade button shows whenever version info exists, whether or not its dialog is
        // currently shown.
        if (homeState.versionInfo != null) {
            // A click sends true through onVersionUpdate; showing the dialog is left to the
            // caller.
            VersionUpdateButton(onVersionUpdate)
        }
    }
}

/**
 * Wallet chip; a click anywhere on it opens the host's home page.
 */
@Composable
private fun WalletButton(userState: UserHelper.ViewState) {
    // Re-read only when userState changes; a null tip leaves just the wallet icon, without the
    // text and divider.
    val balanceTip = remember(userState) { userState.getBalanceTip() }
    // onClick comes before padding, so the padded edges are clickable too.
    Row(
        modifier = Modifier.background(AppTheme.colors.surface, RoundedCornerShape(6.dp))
            .height(36.dp).onClick { openHomeLink() }.padding(horizontal = 9.dp, vertical = 0.dp),
        horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically
    ) {
        if (balanceTip != null) {
            Text(
                text = balanceTip.first, style = AppTextB1().copy(color = balanceTip.second)
            )
            // Equal 8.5dp gaps on both sides of the 1dp divider keep it centred between the
            // balance and the icon.
            Spacer(Modifier.width(8.5.dp))
            Divider(
                modifier = Modifier.height(18.dp).width(1.dp)
                    .background(AppTheme.colors.divider)
            )
            Spacer(Modifier.width(8.5.dp))
        }
        // Drawn with or without a balance.
        Icon(
            painter = painterResource("icons/ic_wallet.svg"), contentDescription = "ic wallet",
            modifier = Modifier.size(18.dp), tint = AppTheme.colors.iconTint
        )
    }
}

/**
 * Square 36dp icon button; the 9dp padding leaves the glyph 18dp wide.
 */
@Composable
private fun ActionIconButton(
    painter: Painter,
    contentDescription: String,
    onClick: () -> Unit
) = Box(
    modifier = Modifier.onClick(onClick = onClick),
    contentAlignment = Alignment.TopStart
) {
    Icon(
        painter = painter, contentDescription = contentDescription,
        modifier = Modifier.size(36.dp).background(AppTheme.colors.surface, RoundedCornerShape(6.dp))
            .padding(9.dp), tint = AppTheme.colors.iconTint
    )
}

/**
 * Icon that toggles the dropdown; the DropdownMenu anchors to this Box.
 */
@Composable
private fun UserMenuButton(
    isExpanded: Boolean,
    onToggle: (Boolean) -> Unit,
    onScreenSelected: (Int) -> Unit,
    onLogout: () -> Unit
) = Box(
    modifier = Modifier.onClick(onClick = { openUserMenu(onToggle) }),
    contentAlignment = Alignment.TopStart
) {
    // Same 36dp square look as ActionIconButton, built here so this Box can anchor the menu.
    Icon(
        painter = painterResource("icons/ic_user.svg"), contentDescription = "ic user",
        modifier = Modifier.size(36.dp).background(AppTheme.colors.surface, RoundedCornerShape(6.dp))
            .padding(9.dp), tint = AppTheme.colors.iconTint
    )
    // The dropdown is composed only while expanded, so its items and painters are not loaded when
    // the menu is closed.
    if (isExpanded) {
        // The offset places the menu 6dp below its anchor.
        DropdownMenu(
            expanded = isExpanded, onDismissRequest = { closeUserMenu(onToggle) },
            modifier = Modifier.width(168.dp).background(AppTheme.colors.menuBackground)
                .border(1.dp, AppTheme.colors.menuBorder, RoundedCornerShape(6.dp)),
            offset = DpOffset(0.dp, 6.dp)
        ) {
            // Indices 1, 2 and 3 open Profile, Invite and Settings in showScreenContent.
            UserMenuItem(I18n.translate("profile"), painterResource("icons/ic_user.svg"),
                onClick = menuItemAction(1, onScreenSelected, onToggle)
            )
            UserMenuItem(I18n.translate("invite"), painterResource("icons/ic_invite.svg"),
                onClick = menuItemAction(2, onScreenSelected, onToggle)
            )
            UserMenuItem(I18n.translate("settings"), painterResource("icons/ic_settings.svg"),
                onClick = menuItemAction(3, onScreenSelected, onToggle)
            )
            // Separates logout from the items that switch screens.
            HorizontalDivider(Modifier.padding(horizontal = 12.dp, vertical = 0.dp))
            // Logout gets its own text style and tint to set it apart from the other items.
            UserMenuItem(
                text = I18n.translate("log_out"),
                painter = painterResource("icons/ic_log_out.svg"),
                onClick = { closeUserMenuAndRun(onToggle, onLogout) },
                textStyle = AppTextN6().copy(fontSize = 14.sp),
                iconTint = AppTheme.colors.logoutTint
            )
        }
    }
}

/**
 * Download button: a 32dp ring inside the 36dp box, with the 18dp icon and badge centred over it.
 */
@Composable
private fun ResourceDownloadButton(
    resourcesState: ResourcesHelper.ViewState,
    onResourceDownload: (Boolean) -> Unit
) = Box(
    modifier = Modifier.size(36.dp)
        .background(AppTheme.colors.surface, RoundedCornerShape(6.dp))
        .onClick(onClick = { requestResourceDownload(onResourceDownload) }),
    contentAlignment = Alignment.TopStart
) {
    // Same rule as the overlay: a negative process hides the ring and leaves only the icon and
    // badge.
    if (resourcesState.process >= 0) {
        CircularProgressIndicator(
            resourcesState.process / 100f,
            modifier = Modifier.size(32.dp).align(Alignment.Center),
            color = paletteColor2,
            backgroundColor = AppTheme.colors.progress
        )
    }
    // This inner box takes the icon's size, so the badge's TopEnd is the icon's top-right corner.
    Box(modifier = Modifier.align(Alignment.Center), contentAlignment = Alignment.TopStart) {
        Icon(
            painter = painterResource("icons/ic_download.svg"),
            modifier = Modifier.size(18.dp),
            tint = AppTheme.colors.iconTint,
            contentDescription = "download"
        )
        NotificationBadge(modifier = Modifier.align(Alignment.TopEnd))
    }
}

/**
 * Upgrade button; a click sends true through onVersionUpdate.
 */
@Composable
private fun VersionUpdateButton(
    onVersionUpdate: (Boolean) -> Unit
) = Box(
    modifier = Modifier.size(36.dp)
        .background(AppTheme.colors.surface, RoundedCornerShape(6.dp))
        .padding(9.dp)
        .onClick(onClick = { requestVersionUpdate(onVersionUpdate) }),
    contentAlignment = Alignment.TopStart
) {
    Icon(
        painter = painterResource("icons/ic_upgrade.svg"),
        tint = AppTheme.colors.iconTint,
        contentDescription = "upgrade"
    )
    // The same 4dp dot as the download button, at the top-right of the icon inside the padding.
    NotificationBadge(modifier = Modifier.align(Alignment.TopEnd))
}

/**
 * Returns a new lambda on each call; index must be one of the screen numbers handled by
 * showScreenContent.
 */
private fun menuItemAction(
    index: Int,
    onScreenSelected: (Int) -> Unit,
    closeMenu: (Boolean) -> Unit
): () -> Unit = { selectTabAndCloseMenu(onScreenSelected, index, closeMenu) }

/**
 * Menu row; the defaults give the normal item style, which the logout item overrides.
 */
@Composable
private fun UserMenuItem(
    text: String,
    painter: Painter,
    onClick: () -> Unit,
    textStyle: TextStyle = AppTextN1().copy(fontSize = 14.sp),
    iconTint: Color = AppTheme.colors.iconTint
) = DropdownMenuItem(onClick = onClick) {
    // IconText's default spacing applies here, unlike the tabs' 6dp.
    IconText(text, painter, iconTint = iconTint, textStyle = textStyle)
}

/**
 * A 4dp dot that callers position through modifier.
 */
@Composable
private fun NotificationBadge(modifier: Modifier = Modifier) = Box(
    modifier = modifier.size(4.dp).background(AppTheme.colors.badge, CircleShape)
)

private fun onNavigationTabClick(tab: NavigationTabData, onScreenSelected: (Int) -> Unit) {
    // A non-null screen always wins: onScreenSelected returns Unit, which is non-null, so the
    // elvis branch never runs. The external link opens only when screen is null, and a tab with
    // neither does nothing.
    tab.screen?.let(onScreenSelected) ?: tab.externalUrl?.let { BrowserOpener.openUrl(it) }
}

/**
 * Opens the host's homeUrl in the browser; used by the wallet chip.
 */
private fun openHomeLink() = BrowserOpener.openUrl(AppConfig.host.homeUrl)

/**
 * Both helpers only forward a fixed flag; the caller keeps the menu state.
 */
private fun openUserMenu(onToggle: (Boolean) -> Unit) = onToggle(true)

private fun closeUserMenu(onToggle: (Boolean) -> Unit) = onToggle(false)

private fun closeUserMenuAndRun(onToggle: (Boolean) -> Unit, action: () -> Unit) {
    // The menu is closed before the action runs, so the logout handler sees the menu already
    // dismissed.
    onToggle(false); action()
}

private fun selectTabAndCloseMenu(
    onScreenSelected: (Int) -> Unit,
    tab: Int,
    onToggle: (Boolean) -> Unit
) {
    // The screen switch is sent before the menu closes; both callbacks run in the same click.
    onScreenSelected(tab); onToggle(false)
}

/**
 * Always sends true; what the flag means is left to the caller.
 */
private fun requestResourceDownload(onResourceDownload: (Boolean) -> Unit) {
    onResourceDownload(true)
}

/**
 * Like requestResourceDownload, this sends a fixed true.
 */
private fun requestVersionUpdate(onVersionUpdate: (Boolean) -> Unit) = onVersionUpdate(true)

/**
 * Used for both back and close; for a deprecated version it changes nothing.
 */
private fun dismissVersionDialog(version: Version) {
    hideVersionDialog(version)
}

private fun confirmVersionUpdate(version: Version) {
    // The dialog is hidden before the browser opens, so a non-deprecated dialog is closed even if
    // opening the link fails.
    hideVersionDialog(version); BrowserOpener.openUrl(version.download_url)
}

// A deprecated version keeps the dialog open
private fun hideVersionDialog(version: Version) {
    // A deprecated version never clears the show flag, so the dialog stays up after close.
    // Confirming still opens the download link.
    if (!version.deprecated) {
        // Asks HomeHelper to clear the show flag that showVersionUpdateDialog reads through
        // version.isShowDialog.
        HomeHelper.dispatch(HomeHelper.UiAction.UpdateVersionShow(false))
    }
}
