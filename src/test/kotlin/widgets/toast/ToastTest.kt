package widgets.toast

import kotlin.test.Test
import kotlin.test.assertEquals

/** The toast shown over the window and the dialogs: how long a toast stays up. */
class ToastTest {
    @Test
    fun `a toast shown while another is up stays its own full time`() {
        val controller = ToastController()
        controller.showToast("first")
        Thread.sleep(1200)
        controller.showToast("second")
        Thread.sleep(1200) // the first toast's time is over, the second's is not
        assertEquals("second", controller.getCurrentToast()?.message)
    }
}
