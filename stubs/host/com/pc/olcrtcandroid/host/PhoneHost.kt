/*
 * The start: the phone's part under Robolectric. It launches MainActivity, shows its content in
 * a desktop window, keeps the main looper running and lets PhoneSystem hand on started services,
 * asking the user with a yes/no dialog where the phone would ask (VPN consent, permissions). It
 * ends when the window is closed. Run it with `mvn test -Dtest=PhoneHost`.
 */
package com.pc.olcrtcandroid.host

import androidx.compose.ui.awt.ComposePanel
import com.pc.olcrtcandroid.MainActivity
import com.pc.olcrtcandroid.R
import com.pc.olcrtcandroid.runtime.RuntimeState
import java.awt.Dimension
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import javax.swing.JFrame
import javax.swing.JOptionPane
import javax.swing.SwingUtilities
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowVpnBuilder::class, ShadowDupParcelFileDescriptor::class])
class PhoneHost {
    @Volatile
    private var closed = false
    private lateinit var frame: JFrame

    @Test
    fun run() {
        // Robolectric makes AWT headless; the window needs it back before AWT is touched.
        System.setProperty("java.awt.headless", "false")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        SwingUtilities.invokeAndWait {
            frame = JFrame(activity.getString(R.string.app_name))
            frame.defaultCloseOperation = JFrame.DISPOSE_ON_CLOSE
            frame.contentPane.add(ComposePanel().apply { setContent { activity.content?.invoke() } })
            frame.size = Dimension(420, 820)
            frame.addWindowListener(object : WindowAdapter() {
                override fun windowClosed(e: WindowEvent) {
                    closed = true
                }
            })
            frame.isVisible = true
        }
        val system = PhoneSystem(
            activity,
            allowVpn = { ask("${activity.getString(R.string.app_name)} wants to set up a VPN connection. Allow?") },
            allowPermission = { permission -> ask("Allow ${permission.substringAfterLast('.')}?") },
        )
        while (!closed) {
            system.deliver()
            Thread.sleep(20)
        }
        if (system.shutdown()) {
            val deadline = System.currentTimeMillis() + 10_000
            while (RuntimeState.status.value != "idle" && System.currentTimeMillis() < deadline) Thread.sleep(50)
        }
    }

    private fun ask(question: String): Boolean {
        var answer = false
        SwingUtilities.invokeAndWait {
            answer = JOptionPane.showConfirmDialog(frame, question, "Phone", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION
        }
        return answer
    }
}
