/*
 * Draws two stateless, selectable tiles: a square one for a Domain and a half-width row for a
 * Blockchain. Each receives its selected flag and click callback from the caller, so the caller
 * owns the selection and must recompose the tiles to move it. When selected, both swap to the
 * selected background, add a 1 dp border in palette color 2, and tint their text with that color.
 * The domain tile also tints its icon with that color.
 */
package widgets.agent

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.onClick
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import model.agent.Blockchain
import model.agent.Domain
import theme.AppTheme
import theme.AppTextB1
import theme.getPaletteColor2

/**
 * The tile is fixed at 90 dp wide, and aspectRatio(1f) makes it 90 dp tall as well.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun DomainItemView(
    selected: Boolean,
    domain: Domain,
    onClick: () -> Unit
) {
    Column(
        modifier = Modifier
            .width(90.dp)
            .aspectRatio(1f)
            .background(
                color = when(selected) {
                    true -> AppTheme.instance.colors.itemBackgroundSelected
                    else -> AppTheme.instance.colors.itemBackground
                },
                shape = RoundedCornerShape(12.dp)
            )
            .clip(RoundedCornerShape(12.dp))
            .onClick(onClick = onClick)
            .then(
                if(selected) {
                    Modifier.border(
                        1.dp,
                        getPaletteColor2(),
                        RoundedCornerShape(12.dp)
                    )
                } else {
                    Modifier
                }
            ),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The tint recolours every opaque pixel of the loaded icon, so domain icons always show as
        // one flat colour that follows the selection.
        AsyncImage(
            model = domain.icon,
            contentDescription = "",
            modifier = Modifier
                .size(72.dp),
            colorFilter = ColorFilter.tint(
                when(selected) {
                    true -> getPaletteColor2()
                    else -> AppTheme.instance.colors.itemIconTint
                }
            )
        )

        Spacer(Modifier.height(6.dp))

        // The text uses a 16 sp variant of the B1 style, with its colour switched by the same
        // selection rule as the icon.
        Text(
            text = domain.name,
            style = AppTextB1().copy(
                color = when(selected) {
                    true -> getPaletteColor2()
                    else -> AppTheme.instance.colors.itemText
                },
                fontSize = 16.sp
            )
        )
    }
}

@OptIn(ExperimentalFoundationApi::class)
@Composable
fun BlockchainItemView(
    selected: Boolean,
    blockchain: Blockchain,
    onClick: () -> Unit
) {
    // fillMaxWidth(0.5f) takes half of the parent's maximum width. For example, a 400 dp wide
    // parent gives a 200 dp row.
    Row(
        modifier = Modifier
            .fillMaxWidth(0.5f)
            .height(42.dp)
            .background(
                color = when(selected) {
                    true -> AppTheme.instance.colors.itemBackgroundSelected
                    else -> AppTheme.instance.colors.itemBackground
                },
                shape = RoundedCornerShape(12.dp)
            )
            .clip(RoundedCornerShape(12.dp))
            .onClick(onClick = onClick)
            .then(
                if(selected) {
                    Modifier.border(
                        1.dp,
                        getPaletteColor2(),
                        RoundedCornerShape(12.dp)
                    )
                } else {
                    Modifier
                }
            )
            .padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        // When isAll() is true, a bundled vector icon is drawn and tinted with palette color 2
        // whether or not the row is selected. Otherwise the row loads blockchain.icon.
        if(blockchain.isAll()) {
            Icon(
                painter = painterResource("icons/ic_all.svg"),
                contentDescription = "",
                modifier = Modifier.size(18.dp)
                    .clip(CircleShape),
                tint = getPaletteColor2()
            )
        } else {
            // Unlike the domain icon, this remote image gets no colour filter, so it keeps its own
            // colours and is only clipped to an 18 dp circle.
            AsyncImage(
                model = blockchain.icon,
                contentDescription = "",
                modifier = Modifier.size(18.dp)
                    .clip(CircleShape)
            )
        }

        Spacer(Modifier.width(6.dp))

        Text(
            text = blockchain.name,
            style = AppTextB1().copy(
                color = when(selected) {
                    true -> getPaletteColor2()
                    else -> AppTheme.instance.colors.itemText
                },
                fontSize = 14.sp
            )
        )
    }
}
