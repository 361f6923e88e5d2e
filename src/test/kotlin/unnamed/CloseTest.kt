/*
 * Acts out what closing the window does: it ends the registered child processes, frees the
 * single-instance lock and shows that a later instance can take the lock again. The lock is kept
 * in the test's own folder by swapping java.io.tmpdir only while the first lock object is built.
 */
package unnamed

import java.io.File
import kotlin.test.Test
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import ui.login.waitUntil
import utils.ProcessManager

class CloseTest {
    @Test
    fun `closing the window ends the child processes and frees the single-instance lock for the next start`() {
        // the lock lives in java.io.tmpdir (read once by the lock's class): a folder of the tests' own
        val tmp = File("target/test-data/tmp").absoluteFile.apply { mkdirs() }
        val tmpdir = System.getProperty("java.io.tmpdir")
        System.setProperty("java.io.tmpdir", tmp.path)
        // The property is restored in finally, so other code sees the usual temp folder even if
        // construction fails.
        val running = try { Unique4jImpl(emptyList()) {} } finally { System.setProperty("java.io.tmpdir", tmpdir) }
        assertTrue(running.acquireLock())
        assertTrue(tmp.list()!!.any { it.endsWith(".lock") })
        val child = ProcessBuilder("sleep", "60").start()
        ProcessManager.registerProcess("close-test", child)

        // what closing the window does before the application exits
        ProcessManager.destroyAllProcesses()
        running.freeLock()
        waitUntil { !child.isAlive }
        assertFalse(tmp.list()!!.any { it.endsWith(".lock") })
        // Built after tmpdir is restored, yet it competes for the same lock that was just freed.
        val next = Unique4jImpl(emptyList()) {}
        assertTrue(next.acquireLock(), "the next start holds the lock")
        next.freeLock()
    }
}
