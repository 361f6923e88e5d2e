/*
 * Checks ToastController's timing with real sleeps, and checks ToastMessage's drawing in an
 * off-screen scene.
 */
package widgets.toast

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.use
import org.jetbrains.skia.Bitmap
import org.jetbrains.skia.Color
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** The toast shown over the window and the dialogs: how long a toast stays up, and that it shows. */
class ToastTest {
    @Test
    fun `a toast shown while another is up stays its own full time`() {
        val controller = ToastController()
        controller.showToast("first")
        Thread.sleep(1200)
        controller.showToast("second")
        Thread.sleep(1200) // the first toast's time is over, the second's is not
        // The second toast keeps its own time: 1200 ms after it is shown it is still current,
        // while the first toast's time has run out.
        assertEquals("second", controller.getCurrentToast()?.message)
    }

    @Test
    fun `a toast that takes the place of a faded one shows`() {
        val message = mutableStateOf("first")
        ImageComposeScene(400, 200) { ToastMessage(message.value) }.use { scene ->
            var time = 0L
            // Renders 61 frames 16 ms apart on one clock that keeps running between calls, about
            // 0.96 s of animation per call, and returns the last frame as a bitmap.
            fun frames(): Bitmap {
                repeat(60) { scene.render(time); time += 16_000_000L }
                return Bitmap.makeFromImage(scene.render(time))
            }
            frames()
            Thread.sleep(ToastDuration.SHORT.duration) // the first one's hold, then its fade-out
            frames()
            message.value = "second"
            val shown = frames()
            // Any pixel with nonzero alpha means the second toast drew something.
            assertTrue((0 until 400).any { x -> (0 until 200).any { y -> Color.getA(shown.getColor(x, y)) > 0 } })
        }
    }
}
