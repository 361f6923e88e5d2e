/*
 * Shows a modal for creating an agent in two steps: the user picks a domain from a grid that the
 * view model loads, then types a task and sets an auto-assign switch before submitting.
 * CreateAgentViewModel supplies state (a loading flag and the domain list) and an event stream
 * carrying errors, and the dialog sends it InitData with the current user's access token each time
 * it opens. The step, the selection, the task text and the switch live in state remembered inside
 * the Dialog, so they start over every time isVisible turns true. Nothing here hides the dialog:
 * onClose, onDismiss and onSubmit hand control back to the caller, which owns isVisible.
 */
package ui.dialog

import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.onClick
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
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Switch
import androidx.compose.material.SwitchDefaults
import androidx.compose.material.Text
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import org.koin.compose.viewmodel.koinViewModel
import model.agent.Domain
import theme.AppTextB1
import theme.AppTextB5
import theme.AppTextN1
import theme.AppTextN5
import theme.AppTheme
import theme.I18n
import theme.accentColor
import ui.create.CreateAgentViewModel
import ui.helper.UserHelper
import widgets.agent.DomainItemView
import widgets.divider.HorizontalDivider
import widgets.input.ContentInput
import widgets.spacer.VerticalSpacer
import widgets.toast.LocalToastController
import widgets.toast.ToastMessage
import widgets.toast.loadingView

/**
 * isVisible is the only thing that shows the window; onClose fires from the close icon, onDismiss
 * from the platform's dismiss request, and onSubmit from the second press of the action button.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun CreateAgentDialog(
    isVisible: Boolean,
    viewModel: CreateAgentViewModel = koinViewModel(),
    onClose: () -> Unit = {},
    onSubmit: (domain: Domain, task: String, autoAssign: Boolean) -> Unit,
    onDismiss: () -> Unit = {}
) {
    val toastController = LocalToastController.current
    // A failed domain load comes back as an event and is shown as a toast.
    LaunchedEffect(Unit) {
        // The collector sits outside the isVisible check, so errors are collected for as long as
        // this composable is composed, whether the window is shown or not; keyed on Unit, it
        // starts once and is cancelled when the composable leaves composition.
        viewModel.events.collect { event ->
            when (event) {
                is CreateAgentViewModel.ViewEvent.ShowError -> toastController.showToast(event.message)
            }
        }
    }
    // When false, nothing is drawn, and the Dialog leaving composition drops every state value
    // remembered inside it.
    if (isVisible) {
        // Only forwards the request; the window stays up until the caller sets isVisible to false.
        Dialog(
            onDismissRequest = { onDismiss() },
            properties = DialogProperties(
                usePlatformDefaultWidth = false,
            ),
        ) {
            val user by UserHelper.viewStateFlow.collectAsState()
            // Keyed on Unit inside the Dialog content, so the load runs once per opening; it reads
            // the user value at that moment and does not run again if the user changes while the
            // dialog is open.
            LaunchedEffect(Unit) {
                // Null when there is no user; the null is passed to InitData unchanged.
                val accessToken = user.user?.access_token
                viewModel.onAction(CreateAgentViewModel.UiAction.InitData(accessToken))
            }
            // An index into state.domains, not a domain reference; starting at 0 means the first
            // domain is preselected.
            val selectedIndex = remember { mutableIntStateOf(0) }
            // false shows the domain grid and true shows the task input; the back icon and the
            // action button are the only writers.
            val showWorkInput = remember { mutableStateOf(false) }
            val workInput = remember { mutableStateOf("") }
            val state by viewModel.state.collectAsState()
            // Reset whenever the view switches between the domain grid and the task input
            val autoAssign = remember(showWorkInput.value) { mutableStateOf(false) }
            // usePlatformDefaultWidth = false lets this fixed size apply; because the 24dp padding
            // comes after width and height, the visible card is 560 - 48 = 512 by 470 - 48 = 422
            // dp.
            Card(
                modifier = Modifier
                    .width(560.dp)
                    .height(470.dp)
                    .padding(24.dp),
                shape = MaterialTheme.shapes.extraLarge,
                colors = CardDefaults.cardColors(
                    containerColor = AppTheme.colors.cardBackground,
                    contentColor = AppTheme.colors.cardBackground,
                ),
            ) {
                Column(modifier = Modifier.fillMaxWidth().padding(15.dp)) {
                    // On the task step the back icon plus a weighted spacer take the title's
                    // place, so the close icon sits at the right edge in both steps.
                    Row(
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        if (showWorkInput.value) {
                            Icon(
                                painter = painterResource("icons/ic_back.svg"),
                                contentDescription = "",
                                modifier = Modifier.size(18.dp).onClick {
                                    // Going back keeps workInput and selectedIndex, but autoAssign
                                    // is recreated as false because its remember is keyed on this
                                    // flag.
                                    showWorkInput.value = false
                                },
                                tint = Color.Unspecified
                            )
                            Spacer(modifier = Modifier.weight(1f))
                        } else {
                            androidx.compose.material3.Text(
                                text = I18n.translate("create_agent"),
                                modifier = Modifier.weight(1f),
                                style = AppTextB1().copy(fontSize = 18.sp)
                            )
                        }
                        // Calls onClose only; hiding the window is left to the caller through
                        // isVisible.
                        Icon(
                            painter = painterResource("icons/ic_close.svg"),
                            contentDescription = "",
                            modifier = Modifier.size(18.dp).onClick {
                                onClose()
                            },
                            tint = Color.Unspecified
                        )
                    }
                    VerticalSpacer(24.dp)
                    HorizontalDivider()
                    // While loading, the weighted box takes all the space below the divider and
                    // the action bar is not drawn, so no step change or submit can happen until
                    // the load finishes.
                    if (state.isLoading) {
                        Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.Center) {
                            loadingView(state.isLoading, hasBackground = false)
                        }
                    } else {
                        // Content area animates size when switching between grid and work input
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .weight(1f)
                                .padding(top = 12.dp)
                                .animateContentSize(),
                            contentAlignment = Alignment.TopStart
                        ) {
                            if (!showWorkInput.value) {
                                Column(
                                    modifier = Modifier.wrapContentWidth()
                                        .background(AppTheme.colors.cardBackground)
                                        .verticalScroll(rememberScrollState()),
                                    verticalArrangement = Arrangement.spacedBy(8.dp),
                                ) {
                                    // Grid height limit grows by one row for every four domains
                                    val extraRows = (state.domains.size + 1) / 4
                                    // Worked example: 2 domains give (2 + 1) / 4 = 0 extra rows,
                                    // so 170dp; 3 domains give 1, so 340dp; 7 domains give 2, so
                                    // 510dp.
                                    var maxGridHeight = 170.dp
                                    repeat(extraRows) {
                                        maxGridHeight += 170.dp
                                    }
                                    Text(
                                        text = I18n.translate("domain"),
                                        style = AppTextN1()
                                            .copy(fontSize = 16.sp)
                                    )
                                    // A LazyVerticalGrid inside a vertically scrolling Column must
                                    // get a bounded maximum height, because Compose rejects an
                                    // infinite height constraint for a lazy layout; heightIn
                                    // supplies that bound.
                                    Box(
                                        modifier = Modifier.fillMaxWidth().heightIn(0.dp, maxGridHeight)
                                    ) {
                                        LazyVerticalGrid(
                                            columns = GridCells.Fixed(4),
                                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                                            verticalArrangement = Arrangement.spacedBy(6.dp),
                                            modifier = Modifier
                                                .padding(vertical = 12.dp)
                                                .clip(RoundedCornerShape(12.dp))
                                        ) {
                                            // Selection is by position: tapping a tile stores its
                                            // index, and each tile compares that index with its
                                            // own position to decide whether it is selected.
                                            itemsIndexed(state.domains) { index, domain ->
                                                DomainItemView(
                                                    selected = selectedIndex.intValue == index,
                                                    domain = domain
                                                ) {
                                                    selectedIndex.intValue = index
                                                }
                                            }
                                        }
                                    }

                                    // The guard keeps the lookup from running on an empty list;
                                    // the text shown follows whichever tile is selected.
                                    if (state.domains.isNotEmpty()) {
                                        Text(
                                            text = state.domains[selectedIndex.intValue].description,
                                            style = AppTextN5()
                                                .copy(fontSize = 11.sp)
                                        )
                                        Spacer(modifier = Modifier.height(12.dp))
                                    }
                                }
                            } else {
                                Column(
                                    modifier = Modifier.align(Alignment.TopCenter),
                                    horizontalAlignment = Alignment.CenterHorizontally
                                ) {
                                    // The 48dp top gap and the TopCenter alignment place the
                                    // prompt and input near the top of the content box instead of
                                    // at the start edge.
                                    Spacer(modifier = Modifier.height(48.dp))

                                    Text(
                                        text = I18n.translate("what_can_i_do_for_you"),
                                        style = AppTextB1()
                                            .copy(fontSize = 18.sp)
                                    )
                                    Spacer(modifier = Modifier.height(24.dp))

                                    Box(modifier = Modifier.padding(horizontal = 12.dp)) {
                                        // workInput holds the text, and it survives going back to
                                        // the grid because its remember has no key.
                                        ContentInput(
                                            value = workInput.value,
                                            onValueChange = { workInput.value = it },
                                            placeholder = I18n.translate("create_agent_to_work_on_task"),
                                            textStyle = AppTextN1().copy(fontSize = 12.sp),
                                            placeholderStyle = AppTextN5().copy(fontSize = 12.sp),
                                            shape = RoundedCornerShape(12.dp),
                                            maxLines = 5,
                                        )
                                    }
                                    Row(
                                        verticalAlignment = Alignment.Top
                                    ) {
                                        // The weighted spacer pushes the switch to the right edge,
                                        // under the input.
                                        Spacer(modifier = Modifier.weight(1f))

                                        Switch(
                                            checked = autoAssign.value,
                                            onCheckedChange = { autoAssign.value = it },
                                            colors = SwitchDefaults.colors(checkedThumbColor = accentColor)
                                        )
                                    }
                                }
                            }
                            // This dialog covers the window's toasts, e.g. that of a failed domain load
                            toastController.getCurrentToast()?.let {
                                // The toast is centred over the content area only, so it is hidden
                                // while loading, since that branch replaces this box.
                                Box(Modifier.align(Alignment.Center)) { ToastMessage(it.message) }
                            }
                        }

                        // ==== Action Bar ====
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.Top,
                        ) {
                            // Takes all free width so the fixed 96dp button ends up at the right
                            // edge.
                            Spacer(modifier = Modifier.fillMaxWidth().weight(1f))
                            // The first press on the grid step moves to the task step. The second
                            // press, on the task step, calls onSubmit with the selected domain,
                            // the task text as typed (which may be empty) and the switch value,
                            // and it leaves the dialog open.
                            TextButton(
                                onClick = {
                                    if (!showWorkInput.value) {
                                        // With no domains the press does nothing, which also keeps
                                        // the later domains[selectedIndex] lookup from ever
                                        // running on an empty list.
                                        if (state.domains.isNotEmpty()) {
                                            showWorkInput.value = true
                                        }
                                    } else {
                                        onSubmit(
                                            state.domains[selectedIndex.intValue],
                                            workInput.value,
                                            autoAssign.value
                                        )
                                    }
                                },
                                modifier = Modifier
                                    .background(AppTheme.colors.buttonBackground, RoundedCornerShape(6.dp))
                                    .height(36.dp)
                                    .width(96.dp),
                                enabled = true,
                                content = CreateAgentDialogContent.nextButtonLabel,
                            )
                        }
                    }
                }
            }
        }
    }
}
