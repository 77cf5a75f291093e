/*
 * Runs the real tun2socks and core processes under Robolectric and checks their start, stop and
 * failures through the log lines they write; ShadowDupParcelFileDescriptor gives the duplicated
 * descriptor a real number the child inherits.
 */
package com.pc.olcrtcandroid

import android.os.ParcelFileDescriptor
import com.pc.olcrtcandroid.core.BinaryOlcrtcCore
import com.pc.olcrtcandroid.host.ShadowDupParcelFileDescriptor
import com.pc.olcrtcandroid.runtime.RuntimeState
import com.pc.olcrtcandroid.vpn.Tun2SocksRunner
import java.io.File
import java.net.ServerSocket
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowDupParcelFileDescriptor::class])
class ProcessesTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * RuntimeState outlives each test, so only lines after this size count.
     */
    private val firstLog = RuntimeState.logs.value.size
    private val logs get() = RuntimeState.logs.value.drop(firstLog)

    private fun waitForLog(prefix: String) {
        val deadline = System.currentTimeMillis() + 10_000
        // Lines from the core arrive asynchronously, so this polls for up to 10 s.
        while (logs.none { it.startsWith(prefix) }) {
            check(System.currentTimeMillis() < deadline) { "no '$prefix' in $logs" }
            Thread.sleep(20)
        }
    }

    @Test
    fun tun2socksRunsOnTheTunDescriptorUntilStoppedAndAnImmediateExitFails() {
        // tun2socks gets a temporary file's descriptor as its tun.
        val tun = ParcelFileDescriptor.open(File.createTempFile("tun", ".dev"), ParcelFileDescriptor.MODE_READ_WRITE)
        val runner = Tun2SocksRunner(context)
        assertTrue(runner.start(tun, "127.0.0.1", 1080, 1500))
        // No wait is needed: start returns after the running line was logged.
        assertTrue(logs.contains("[tun2socks] process is running"))
        runner.stop()
        assertTrue(logs.any { it.matches(Regex("\\[tun2socks] stopped pid=\\d+ exit=0")) })

        // A bad flag makes tun2socks exit at once.
        assertFalse(runner.start(tun, "127.0.0.1", 1080, 0))
        assertTrue(logs.contains("[tun2socks] exited immediately with code=2"))
    }

    @Test
    fun coreLaunchesWithTheKeyMaskedAndEndsOnStop() {
        // Port 0 makes the system pick a free port, closed again before the core binds it.
        val port = ServerSocket(0).use { it.localPort }
        val core = BinaryOlcrtcCore(context)
        assertTrue(core.startClient("room-9", "deadbeef", "127.0.0.1", port, false))
        val launch = logs.single { it.startsWith("[core] launching") }
        // The key appears as *** in the launch line; the last check finds it in no log line.
        assertTrue(launch.endsWith("--id room-9 -mode cnc --key *** --socks-host 127.0.0.1 --socks-port $port"))
        waitForLog("[olcrtc] room room-9")
        core.stopClient()
        waitForLog("[core] exited with code=0")
        assertFalse(logs.any { "deadbeef" in it })
    }
}
