/*
 * Shows a short message centred over the screen and a centred loading spinner. ToastOverlay reads
 * the ToastController provided through LocalToastController and asks it for the current toast on
 * each composition. When there is one, it hands the message to ToastMessage, which drives a single
 * alpha value: fade in, hold, then fade out. loadingView is separate and only fades a progress
 * indicator in or out as isShowing changes.
 */
package widgets.toast

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import theme.AppTheme

/**
 * The default throws, so every caller of ToastOverlay must sit under a provider for this local.
 */
val LocalToastController: ProvidableCompositionLocal<ToastController> = staticCompositionLocalOf {
    error("ToastController not initialized!")
}
@Composable
fun ToastOverlay() {
    val controller = LocalToastController.current

    // When currentToast is null, nothing is drawn and no overlay is added.
    controller.getCurrentToast()?.let { toast ->
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center,
        ) {
            ToastMessage(toast.message)
        }
    }
}

@Composable
fun ToastMessage(message: String) {
    // The Animatable is remembered without a key, so when the message changes the restarted effect
    // animates from the current alpha rather than from 0.
    val alpha = remember { Animatable(0f) }

    // Fade in, hold until shortly before the toast expires, then fade out; a new message starts
    // this over
    LaunchedEffect(message) {
        alpha.animateTo(1f)
        // The fade-out starts 500 ms before the SHORT duration ends, whatever duration the toast
        // itself has. If SHORT were under 500 ms, the delay would be non-positive and return at
        // once.
        delay(ToastDuration.SHORT.duration - 500)
        alpha.animateTo(0f)
    }

    // visible is fixed at true, so the slide-and-fade enter plays once when ToastMessage joins the
    // composition; the later fading comes only from alpha.
    AnimatedVisibility(
        visible = true,
        enter = slideInVertically(initialOffsetY = { it / 2 }) + fadeIn(),
        exit = slideOutVertically(targetOffsetY = { it / 2 }) + fadeOut()
    ) {
        // The modifier alpha scales the whole surface, so at alpha 1 the background is the 70%
        // black fill and at alpha 0 nothing shows.
        Surface(
            modifier = Modifier
                .padding(16.dp)
                .alpha(alpha.value),
            shape = RoundedCornerShape(8.dp),
            color = Color.Black.copy(alpha = 0.7f)
        ) {
            Text(
                modifier = Modifier.padding(horizontal = 24.dp, vertical = 12.dp),
                text = message,
                color = Color.White
            )
        }
    }
}


/**
 * Fills its parent and centres a 40 dp spinner in it, fading in and out as isShowing changes.
 */
@Composable
fun loadingView(isShowing: Boolean, hasBackground: Boolean = true) {
    Box(
        modifier = Modifier
            .fillMaxSize(),
        contentAlignment = Alignment.TopStart
    ) {
        AnimatedVisibility(
            modifier = Modifier.align(Alignment.Center),
            visible = isShowing,
            enter = fadeIn(),
            exit = fadeOut(),
        ) {
            val colors = AppTheme.colors
            // With hasBackground false only the rounded surface card is dropped; the 24 dp padding
            // stays, so the spinner keeps the same size and place.
            Box(
                Modifier
                .then(if (hasBackground) Modifier.background(colors.surface, RoundedCornerShape(16.dp)) else Modifier)
                .padding(24.dp),
                contentAlignment = Alignment.TopStart
            ) {
                CircularProgressIndicator(
                    color = colors.primary,
                    modifier = Modifier.size(40.dp)
                )
            }
        }
    }
}
