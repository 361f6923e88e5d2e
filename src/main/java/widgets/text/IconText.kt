/*
 * Builds small Compose pieces that pair an icon with text or animate an icon. IconText places a
 * tinted icon on one side of a text label in a vertically centred row. ClickableRotatingIcon turns
 * any content through one full turn per tap, using a flag and an Animatable that it remembers and
 * drives from its own coroutine scope. ProcessingStatusView runs two independent infinite
 * transitions, one spinning a progress image and one pulsing the opacity of a translated status
 * label.
 */
package widgets.text

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.onClick
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import theme.AppTextN1
import theme.I18n
import widgets.spacer.HorizontalSpacer

@Composable
fun IconText(
    text: String,
    painter: Painter,
    iconAtStart: Boolean = true,
    iconTint: Color = MaterialTheme.colorScheme.primary,
    textStyle: TextStyle = MaterialTheme.typography.bodyMedium,
    spacing: Dp = 12.dp,
    modifier: Modifier = Modifier,
    iconSize: Dp = 18.dp
) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
        modifier = modifier
    ) {
        // The spacer always sits between icon and text, so with iconAtStart false the order
        // becomes text, spacer, icon; a null contentDescription marks the icon as decorative.
        if (iconAtStart) {
            Icon(
                painter = painter,
                contentDescription = null,
                modifier = Modifier.size(iconSize),
                tint = iconTint
            )
            HorizontalSpacer(spacing)
        }

        Text(
            text = text,
            style = textStyle
        )

        if (!iconAtStart) {
            HorizontalSpacer(spacing)
            Icon(
                painter = painter,
                contentDescription = null,
                modifier = Modifier.size(iconSize),
                tint = iconTint
            )
        }
    }
}

@OptIn(ExperimentalFoundationApi::class)
@Composable
fun ClickableRotatingIcon(
    content: @Composable () -> Unit,
    modifier: Modifier = Modifier,
    durationMillis: Int = 2000,
    size: Dp = 18.dp,
    onClick: (() -> Unit)? = null
) {
    // Remembered flag that stops a tap during a spin from starting a second, overlapping animation
    // on the same Animatable.
    var isRotating by remember { mutableStateOf(false) }
    // Kept across recompositions; reading rotation.value in the inner Box makes it recompose on
    // each animation frame.
    val rotation = remember { Animatable(0f) }
    val scope = rememberCoroutineScope()

    Box(
        contentAlignment = Alignment.TopStart,
        modifier = modifier.onClick {
            // The callback runs before the isRotating check, so every tap reaches onClick even
            // when the spin is ignored.
            onClick?.invoke()
            if (!isRotating) {
                isRotating = true
                scope.launch {
                    // Linear easing gives constant speed: with the default 2000 ms the content
                    // turns 180 degrees per second.
                    rotation.animateTo(
                        targetValue = 360f,
                        animationSpec = tween(durationMillis, easing = LinearEasing)
                    )
                    // Snap back to 0 degrees once the full turn is done
                    rotation.snapTo(0f)
                    // Cleared only after the snap, so the next tap always starts from 0 rather
                    // than from 360.
                    isRotating = false
                }
            }
        }
    ) {
        // Only this inner Box rotates, around its own centre, so the outer Box that handles clicks
        // keeps fixed bounds while the content turns.
        Box(
            modifier = Modifier.rotate(rotation.value),
            contentAlignment = Alignment.TopStart,
        ) {
            content()
        }
    }
}

@Composable
fun ProcessingStatusView() {
    // Rotation animation
    val infiniteTransition = rememberInfiniteTransition(label = "rotation")
    // RepeatMode.Restart jumps from 360 back to 0, which is the same visual angle, so the image
    // appears to spin continuously at one turn per second.
    val rotation by infiniteTransition.animateFloat(
        initialValue = 0f,
        targetValue = 360f,
        animationSpec = infiniteRepeatable(
            animation = tween(
                durationMillis = 1000,  // 1 second for full rotation
                easing = LinearEasing
            ),
            repeatMode = RepeatMode.Restart
        ),
        label = "rotation"
    )

    // Alpha/blinking animation
    val alphaAnimation = rememberInfiniteTransition(label = "blink")
    // RepeatMode.Reverse runs from 0.3 up to 1.0 in 800 ms and back down again, so one full blink
    // takes 1600 ms and the text never fully disappears.
    val alpha by alphaAnimation.animateFloat(
        initialValue = 0.3f,
        targetValue = 1.0f,
        animationSpec = infiniteRepeatable(
            animation = tween(
                durationMillis = 800,
                easing = FastOutSlowInEasing
            ),
            repeatMode = RepeatMode.Reverse
        ),
        label = "blink"
    )

    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
        modifier = Modifier
    ) {
        // Spinning icon
        Image(
            painter = painterResource("icons/ic_progress.png"),
            contentDescription = "",
            modifier = Modifier
                .size(24.dp)
                .rotate(rotation)
        )

        // Fixed 6 dp gap between the spinning image and the blinking label.
        HorizontalSpacer(6.dp)

        // Text with blinking effect
        Text(
            text = I18n.translate("agent_text_chat_processing"),
            style = AppTextN1().copy(
                color = Color(0xFF666666),
                fontSize = 14.sp
            ),
            modifier = Modifier.alpha(alpha)
        )
    }
}
