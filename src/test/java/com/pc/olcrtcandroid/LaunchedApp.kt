/*
 * Launches MainActivity under Robolectric with a PhoneSystem that answers VPN consent with
 * allowVpn and refuses every permission, and lets a test wait while pending services and answers
 * are delivered.
 */
package com.pc.olcrtcandroid

import androidx.compose.ui.test.junit4.ComposeContentTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.pc.olcrtcandroid.host.PhoneSystem
import com.pc.olcrtcandroid.runtime.RuntimeState
import org.robolectric.Robolectric

/** MainActivity as the phone launches it, its content hosted by the compose rule. */
class LaunchedApp(private val compose: ComposeContentTestRule, allowVpn: Boolean = true) {
    val activity: MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val system = PhoneSystem(activity, { allowVpn }, { false })
    /**
     * RuntimeState outlives each test, so logs counts only lines after this size.
     */
    private val firstLog = RuntimeState.logs.value.size

    init {
        compose.setContent { activity.content!!() }
    }

    /** The log lines written since this launch. */
    val logs: List<String> get() = RuntimeState.logs.value.drop(firstLog)

    fun openDevMenu() = repeat(5) { compose.onNodeWithText("v1.0.0").performClick() }

    fun waitFor(what: String, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 15_000
        // Each pass delivers queued service starts and answers, then idles compose; after 15 s it
        // fails, printing the log.
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out waiting for $what; log: $logs" }
            system.deliver()
            compose.waitForIdle()
            Thread.sleep(20)
        }
    }

    /** Destroys a service still running, as the system does when the app goes away. */
    fun close() {
        // Waits for idle only when a service was destroyed, since its release runs later on the
        // service's worker.
        if (system.shutdown()) waitFor("idle") { RuntimeState.status.value == "idle" }
    }
}
