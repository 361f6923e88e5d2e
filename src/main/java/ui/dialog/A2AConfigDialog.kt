/*
 * A Compose dialog that lets the user switch A2A on or off for one agent, set a price in a chosen
 * token, and set the wallet that receives payment. Its starting values come from the AgentDetail.
 * Each edit lives in a remember holder keyed on visible and on the matching detail field, so
 * reopening the dialog or receiving new detail data throws away unsaved edits. The token choices
 * come from HomeHelper's shared view state, filtered to the agent's registry chain. Confirm
 * gathers the current state into one onSubmit call; the dialog stores nothing itself.
 */
package ui.dialog

import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.foundation.onClick
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.DropdownMenu
import androidx.compose.material.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.math.BigDecimal
import model.agent.AgentDetail
import model.agent.BlockchainToken
import theme.AppTextB1
import theme.AppTextN1
import theme.AppTextN2
import theme.AppTheme
import theme.I18n
import theme.paletteColor2
import ui.helper.HomeHelper
import widgets.dialog.DialogActionButton
import widgets.dialog.DialogContainer
import widgets.dialog.DialogHeader
import widgets.input.SingleLineContentInput
import widgets.spacer.HorizontalSpacer
import widgets.spacer.VerticalSpacer

/**
 * A2A configuration dialog
 */
@Composable
fun A2AConfigDialog(
    visible: Boolean,
    detail: AgentDetail?,
    onBack: () -> Unit = {},
    onSubmit: (enabled: Boolean, price: Double, priceTokenId: Int, walletEditable: Boolean, walletAddress: String) -> Unit = { _, _, _, _, _ -> },
    onDismiss: () -> Unit = {}
) {
    // The theme colours are read once per composition and shared by the radio rings, borders, text
    // and the dropdown.
    val colors = AppTheme.instance.colors

    // Enabled state
    val enabled = remember(visible, detail?.a2a_enabled) {
        // A missing detail or a null a2a_enabled starts the dialog on Disable.
        mutableStateOf(detail?.a2a_enabled ?: false)
    }

    // Price text
    val initialPrice = detail?.a2a_price ?: 0.0
    // The price is kept as text so a partial entry such as "3." can sit in the field. Examples:
    // 0.0 gives "" so the placeholder shows, 5.0 gives "5", and 2.5 gives "2.5". Going through the
    // Double's string form into BigDecimal turns an exponent form such as "1.0E-5" into "0.00001".
    val priceText = remember(visible, detail?.a2a_price) {
        mutableStateOf(
            if (initialPrice == 0.0) "" else
                if (initialPrice % 1.0 == 0.0) initialPrice.toInt().toString()
                else BigDecimal(initialPrice.toString()).stripTrailingZeros().toPlainString()
        )
    }

    // Dropdown state
    val dropdownExpanded = remember { mutableStateOf(false) }

    // Compute chain available token list
    val detailChainId = detail?.registry_chain_id
    // This is the registry's predicted address. It fills the wallet field on eip155 chains and is
    // what the read-only wallet text shows.
    val deterministicAddress = detail?.registry?.predict_deterministic_address

    // The test is a plain prefix check on the chain id, so a null chain id counts as not eip155
    // and leaves the wallet editable.
    val isEip155 = detailChainId?.startsWith("eip155:") == true
    // A chain id that starts with "eip155:" makes the wallet read-only. This value is also sent to
    // onSubmit as walletEditable.
    val isWalletEditable = remember(visible, detailChainId) { !isEip155 }

    // Address text field - a2a receive address, or for EIP155 the predicted address when that is empty
    val addressText = remember(visible, detailChainId, deterministicAddress) {
        // A stored receive address always wins. Only when it is null or empty does an eip155 chain
        // fall back to the predicted address, and that may itself be null, giving "". Other chains
        // start with an empty field.
        mutableStateOf(
            (detail?.a2a_receive_address ?: "").ifEmpty {
                // Example: a chain id of "eip155:1" with an empty receive address shows the
                // predicted address here.
                if (isEip155) deterministicAddress ?: "" else ""
            }
        )
    }

    // Get all tokens and filter by chain
    val viewState by HomeHelper.viewStateFlow.collectAsState()
    // Collecting the shared flow recomposes the dialog whenever the loaded token list changes, and
    // the filter below then runs again.
    val allTokens = viewState.blockchainTokens

    // Matching is an exact string comparison on chain_id; the All entry ("all", see
    // CreateTaskScreen) takes every chain's tokens. A null chain id gives an empty list, which
    // leaves the menu empty and selectedToken null.
    val availableTokens = remember(detailChainId, allTokens) {
        // Example: for chain "eip155:8453", only tokens whose chain_id is exactly that string
        // remain. A chain id of "all" keeps the whole list.
        if (detailChainId == null) emptyList() else allTokens.filter { detailChainId == "all" || it.chain_id == detailChainId }
    }

    // Selected media currency (tokens only, with original token_id and symbol)
    val detailTokenId = detail?.a2a_price_token_id
    // The stored price token is used if it is among the chain's tokens. Otherwise the first
    // available token is chosen, and an empty list leaves no selection, so the symbol shows blank
    // and submit sends token id 0.
    val selectedToken = remember(visible, detailTokenId, availableTokens) {
        // Because availableTokens is a key, this choice is made again whenever the filtered list
        // changes, which replaces any pick the user made from the menu.
        mutableStateOf(
            availableTokens.firstOrNull { it.id == detailTokenId } ?: availableTokens.firstOrNull()
        )
    }

    // Close the dropdown when the agent card is disabled
    LaunchedEffect(enabled.value) {
        // Disabling turns off the trailing click handler, but a menu that is already open would
        // stay open without this reset.
        if (!enabled.value) {
            // Closing here also flips the arrow icon back to pointing downward.
            dropdownExpanded.value = false
        }
    }

    // Whatever the container passes to its content is ignored. Clicking outside and the
    // container's dismiss request both go to onDismiss, while the header's close goes to onBack.
    DialogContainer(
        visible = visible,
        onDismissRequest = onDismiss,
        width = 600.dp,
        dismissOnClickOutside = true
    ) { _ ->
        // Main container
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Title area
            DialogHeader(
                title = "A2A",
                close = onBack
            )

            // The box adds the 24dp gap under the header and anchors the settings column to the
            // top-left.
            Box(
                modifier = Modifier.fillMaxWidth().padding(top = 24.dp),
                contentAlignment = Alignment.TopStart
            ) {
                // Config area
                Column(
                    modifier = Modifier.padding(horizontal = 8.dp)
                ) {
                    // Enable / Disable
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(24.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Enable radio
                        Row(
                            modifier = Modifier.onClick {
                                // The radios are driven only by enabled, so only one of them can
                                // show as selected. The same flag also gates the price input, the
                                // token menu, the wallet input and the submitted value.
                                enabled.value = true
                            },
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.Start
                        ) {
                            // The ring turns to the accent colour while selected, and a 10dp
                            // filled dot is drawn inside the 14dp ring.
                            Box(
                                modifier = Modifier
                                    .size(14.dp)
                                    .border(1.dp, if (enabled.value) paletteColor2 else colors.border, CircleShape),
                                contentAlignment = Alignment.Center
                            ) {
                                // The inner dot is drawn only in the selected state; when not
                                // selected, the box is just the outlined ring.
                                if (enabled.value) Box(
                                    modifier = Modifier.size(10.dp).background(paletteColor2, CircleShape)
                                )
                            }
                            // The 8dp gap separates the ring from its label.
                            HorizontalSpacer(8.dp)
                            // The labels are looked up through I18n, so their text comes from the
                            // translation tables.
                            Text(
                                text = I18n.instance.translate("agent_card_enable"),
                                style = AppTextN1().copy(fontSize = 14.sp)
                            )
                        }

                        // Disable radio
                        Row(
                            modifier = Modifier.onClick {
                                // Choosing Disable also closes the token menu through the
                                // LaunchedEffect above.
                                enabled.value = false
                            },
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.Start
                        ) {
                            // This mirrors the Enable ring, with the condition inverted.
                            Box(
                                modifier = Modifier
                                    .size(14.dp)
                                    .border(1.dp, if (!enabled.value) paletteColor2 else colors.border, CircleShape),
                                contentAlignment = Alignment.Center
                            ) {
                                // The dot shows only while A2A is off.
                                if (!enabled.value) Box(
                                    modifier = Modifier.size(10.dp).background(paletteColor2, CircleShape)
                                )
                            }
                            // The same 8dp gap as the Enable option keeps the two labels aligned.
                            HorizontalSpacer(8.dp)
                            // This label is also looked up by key through I18n.
                            Text(
                                text = I18n.instance.translate("agent_card_disable"),
                                style = AppTextN1().copy(fontSize = 14.sp)
                            )
                        }
                    }

                    // A 24dp gap sits between the radio row and the price row.
                    VerticalSpacer(24.dp)

                    // Price row
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The fixed 100dp label width lines the price and wallet inputs up in one
                        // column, and a long translation is cut with an ellipsis.
                        Text(
                            text = I18n.instance.translate("agent_card_price"),
                            modifier = Modifier.width(100.dp),
                            style = AppTextB1().copy(fontSize = 14.sp),
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )

                        // Price input + media currency dropdown
                        SingleLineContentInput(
                            modifier = Modifier.weight(1f),
                            value = priceText.value,
                            onValueChange = { s ->
                                if (s.isEmpty() || s.matches(Regex("^\\d+(\\.\\d*)?$"))) {
                                    // An edit is accepted only if it is empty or matches digits
                                    // with an optional dot and more digits. So "12", "12." and
                                    // "12.50" are accepted, while ".5", "-1", "1e3" and "1,5" are
                                    // dropped, leaving the previous text in the field.
                                    priceText.value = s
                                }
                            },
                            textStyle = AppTextN1().copy(fontSize = 14.sp),
                            placeholder = I18n.instance.translate("agent_card_price_placeholder"),
                            placeholderStyle = AppTextN2().copy(fontSize = 14.sp),
                            boxBorderColor = colors.border,
                            height = 48.dp,
                            enabled = enabled.value,
                            trailingIcon = {
                                // Trailing media currency dropdown
                                Box(
                                    contentAlignment = Alignment.TopStart
                                ) {
                                    // This 48dp row, the same height as the input, is the anchor
                                    // that opens the token menu. While A2A is off, its click is
                                    // disabled and the cursor stays as the default pointer.
                                    Row(
                                        modifier = Modifier
                                            .height(48.dp)
                                            .pointerHoverIcon(if (enabled.value) PointerIcon.Hand else PointerIcon.Default)
                                            .onClick(enabled = enabled.value) { dropdownExpanded.value = true },
                                        verticalAlignment = Alignment.CenterVertically,
                                        horizontalArrangement = Arrangement.Start
                                    ) {
                                        // Get the symbol of selected token for display
                                        Text(
                                            text = selectedToken.value?.symbol ?: "",
                                            style = AppTextB1().copy(
                                                fontSize = 14.sp,
                                                color = if (enabled.value) colors.textPrimary else colors.textSecondary
                                            )
                                        )
                                        // The 8dp gap separates the token symbol from the arrow
                                        // icon.
                                        HorizontalSpacer(8.dp)
                                        // The arrow points up while the menu is open and down
                                        // while it is closed.
                                        Icon(
                                            painter = painterResource(if (dropdownExpanded.value) "icons/ic_upward.svg" else "icons/ic_downward.svg"),
                                            contentDescription = null,
                                            modifier = Modifier.size(18.dp),
                                            tint = colors.icon
                                        )
                                    }

                                    // The menu is anchored to the trailing box and shifted 40dp
                                    // left. Tapping outside it only closes it and does not change
                                    // the selection.
                                    DropdownMenu(
                                        expanded = dropdownExpanded.value,
                                        onDismissRequest = { dropdownExpanded.value = false },
                                        modifier = Modifier
                                            .background(colors.surface)
                                            .border(1.dp, colors.border, RoundedCornerShape(6.dp)),
                                        offset = DpOffset((-40).dp, 0.dp)
                                    ) {
                                        // One entry is made per token from the filtered chain
                                        // list, in its order. An empty list opens an empty menu.
                                        availableTokens.forEach { token ->
                                            DropdownMenuItem(
                                                onClick = {
                                                    selectedToken.value = token
                                                    dropdownExpanded.value = false
                                                },
                                                contentPadding = PaddingValues(6.dp)
                                            ) {
                                                // The selection is matched by id rather than by
                                                // object, so a token from a reloaded list still
                                                // counts as selected.
                                                val isSelected = selectedToken.value?.id == token.id
                                                // Each entry shows the symbol, which grows to fill
                                                // the row, followed by a fixed-size marker slot.
                                                Row(
                                                    verticalAlignment = Alignment.CenterVertically,
                                                    horizontalArrangement = Arrangement.Start
                                                ) {
                                                    // The selected token's symbol is drawn in the accent
                                                    // colour so it stands out from the other entries.
                                                    Text(
                                                        text = token.symbol,
                                                        style = AppTextN1().copy(
                                                            fontSize = 14.sp,
                                                            color = if (isSelected) paletteColor2 else colors.textPrimary
                                                        ),
                                                        modifier = Modifier.weight(1f)
                                                    )
                                                    // The 18dp spacer takes the check mark's place on
                                                    // unselected rows, so all symbols have the same
                                                    // width.
                                                    if (isSelected) Icon(
                                                        painter = painterResource("icons/ic_check.svg"),
                                                        contentDescription = null,
                                                        modifier = Modifier.size(18.dp),
                                                        tint = paletteColor2
                                                    ) else Spacer(modifier = Modifier.size(18.dp))
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        )
                    }

                    // A 24dp gap sits between the price row and the wallet row.
                    VerticalSpacer(24.dp)

                    // Address row
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // This label uses the same fixed 100dp width as the price label.
                        Text(
                            text = I18n.instance.translate("agent_wallet"),
                            modifier = Modifier.width(100.dp),
                            style = AppTextB1().copy(fontSize = 14.sp),
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )

                        // Address display — EIP155 wallet is read-only
                        if (isWalletEditable) {
                            // Every keystroke is stored as typed, with no format check. The field
                            // is greyed out and locked while A2A is off.
                            SingleLineContentInput(
                                modifier = Modifier.weight(1f),
                                value = addressText.value,
                                onValueChange = { addressText.value = it },
                                textStyle = AppTextN1().copy(fontSize = 14.sp),
                                placeholder = "",
                                placeholderStyle = AppTextN2().copy(fontSize = 14.sp),
                                boxBorderColor = colors.border,
                                height = 48.dp,
                                enabled = enabled.value
                            )
                        } else {
                            // This text reads the predicted address straight from detail, not from
                            // addressText. onSubmit still receives addressText.value, which was
                            // seeded from the receive address or, failing that, the predicted
                            // address.
                            Text(
                                text = detail?.registry?.predict_deterministic_address ?: "",
                                modifier = Modifier.weight(1f),
                                style = AppTextN1().copy(fontSize = 14.sp),
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis
                            )
                        }
                    }

                    // The agent's A2A card, once the platform has made one
                    detail?.a2a_card_url?.takeIf { it.isNotEmpty() }?.let { url ->
                        VerticalSpacer(12.dp)
                        // Wrapping the text in a SelectionContainer lets the user select and copy
                        // the card URL. The URL shows only when it is non-null and non-empty.
                        SelectionContainer { Text(url, style = AppTextN2().copy(fontSize = 12.sp)) }
                    }

                    // A 24dp gap sits above the confirm button.
                    VerticalSpacer(24.dp)

                    // Confirm button
                    val submitEnabled =
                        selectedToken.value?.symbol != "USDC" || priceText.value.length > 0
                    // Confirm is blocked only when the selected symbol is "USDC" and the price is
                    // empty; any other token allows an empty price. On click, an empty price or
                    // one that cannot be parsed is sent as 0.0, and a missing token as id 0.
                    // Closing the dialog afterwards is left to the caller.
                    DialogActionButton(
                        text = I18n.instance.translate("confirm"),
                        onClick = {
                            val priceVal = if (priceText.value.isEmpty()) 0.0 else priceText.value.toDoubleOrNull() ?: 0.0
                            val priceTokenIdVal = selectedToken.value?.id ?: 0
                            onSubmit(enabled.value, priceVal, priceTokenIdVal, isWalletEditable, addressText.value)
                        },
                        enabled = submitEnabled
                    )
                }
            }
        }
    }
}
