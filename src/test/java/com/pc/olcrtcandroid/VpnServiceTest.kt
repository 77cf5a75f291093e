/*
 * Drives the power button end to end: consent through PhoneSystem, the service with the real core
 * and tun2socks, the interface ShadowVpnBuilder records, failure release, and the profile saved
 * from the dev menu. reset() saves room-1 and key 00ff, and every other value comes from the
 * ClientConfig defaults.
 */
package com.pc.olcrtcandroid

import android.content.Context
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.pc.olcrtcandroid.data.ProfileStore
import com.pc.olcrtcandroid.host.ShadowDupParcelFileDescriptor
import com.pc.olcrtcandroid.host.ShadowVpnBuilder
import com.pc.olcrtcandroid.model.ClientConfig
import com.pc.olcrtcandroid.runtime.RuntimeState
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowVpnBuilder::class, ShadowDupParcelFileDescriptor::class])
class VpnServiceTest {
    @get:Rule
    val compose = createComposeRule()
    private val context = RuntimeEnvironment.getApplication()
    private var app: LaunchedApp? = null

    @Before
    fun reset() {
        RuntimeState.setStatus("idle")
        // established is static, so the previous test's interface is cleared.
        ShadowVpnBuilder.established = null
        ProfileStore(context).save(ClientConfig(roomId = "room-1", keyHex = "00ff"))
    }

    @After
    fun close() {
        app?.close()
    }

    private fun launch(allowVpn: Boolean = true) = LaunchedApp(compose, allowVpn).also { app = it }

    private fun tapPower() = compose.onNodeWithContentDescription("Power").performClick()

    @Test
    fun powerConnectsAndASecondTapDisconnects() {
        val app = launch()
        tapPower()
        // Checked before any deliver(), so the connecting text shows before the service has
        // started.
        compose.onNodeWithText("Подключение...").assertExists()
        app.waitFor("connected") { RuntimeState.status.value == "connected" }
        compose.onNodeWithText("ПОДКЛЮЧЕНО").assertExists()
        compose.onNodeWithText("↓ DOWNLOAD").assertExists()
        compose.onNodeWithText("↑ UPLOAD").assertExists()
        // A timer starting 00:00:0 means under ten seconds since connecting.
        compose.onNodeWithText("00:00:0", substring = true).assertExists()
        assertTrue(app.logs.any { it.startsWith("[core] launching") && it.endsWith("--id room-1 -mode cnc --key *** --socks-host 127.0.0.1 --socks-port 8809") })
        assertTrue(app.logs.contains("[tun2socks] process is running"))
        // ShadowVpnBuilder recorded what connect passed to the builder.
        val tun = ShadowVpnBuilder.established!!
        assertEquals(1500, tun.mtu)
        assertEquals(listOf("1.1.1.1"), tun.dnsServers)
        assertEquals(listOf("0.0.0.0/0"), tun.routes)
        assertEquals(listOf(context.packageName), tun.disallowedApplications)

        tapPower()
        // The screen changes at once, while the release runs later on the service's worker.
        compose.onNodeWithText("ОТКЛЮЧЕНО").assertExists()
        // The service stops itself; deliver() then destroys it, turning vpnService null.
        app.waitFor("the service to stop itself") { RuntimeState.status.value == "idle" && app.system.vpnService == null }
        app.waitFor("the core to end") { app.logs.any { it.startsWith("[core] exited with code=") } }
        assertTrue(app.logs.any { it.matches(Regex("\\[tun2socks] stopped pid=\\d+ exit=0")) })
    }

    @Test
    fun refusedConsentStartsNothing() {
        val app = launch(allowVpn = false)
        tapPower()
        // A refused consent sets this status and starts no service.
        app.waitFor("permission denied") { RuntimeState.status.value == "permission denied" }
        compose.onNodeWithText("ОТКЛЮЧЕНО").assertExists()
        assertTrue(app.logs.contains("[ui] VPN permission denied"))
        assertNull(app.system.vpnService)
    }

    @Test
    fun aFailingPartIsReportedAndEverythingStartedIsReleased() {
        // tun2socks that exits at once; the app reuses a binary already extracted.
        File(context.filesDir, "bin").mkdirs()
        // A script exiting with 3 replaces the binary, so tun2socks fails after the core and the
        // interface are up.
        File(context.filesDir, "bin/tun2socks").apply { writeText("#!/bin/sh\nexit 3\n"); setExecutable(true) }
        val app = launch()
        tapPower()
        app.waitFor("an error") { RuntimeState.status.value.startsWith("error") }
        // fail() names the step, so only tun2socks failed.
        assertEquals("error: tun2socks", RuntimeState.status.value)
        compose.onNodeWithText("ОТКЛЮЧЕНО").assertExists()
        assertTrue(app.logs.contains("[tun2socks] exited immediately with code=3"))
        // release() still stops the core started before tun2socks.
        app.waitFor("the core to end") { app.logs.any { it.startsWith("[core] exited with code=") } }
    }

    @Test
    fun theProfileEditedInTheDevMenuIsUsedAndLoadedNextLaunch() {
        val app = launch()
        app.openDevMenu()
        // 0080 becomes 80: the field drops the leading zeros.
        compose.onNode(hasSetTextAction() and hasText("8809")).performTextReplacement("0080")
        compose.onNode(hasSetTextAction() and hasText("80")).assertExists()
        // The spaces around room-2 are trimmed before use, as the launch line below shows.
        compose.onNode(hasSetTextAction() and hasText("room-1")).performTextReplacement("  room-2 ")
        // A tap outside the sheet, over the power button, only closes it.
        tapPower()
        compose.onNodeWithText("DEV MENU").assertDoesNotExist()
        tapPower()
        app.waitFor("connected") { RuntimeState.status.value == "connected" }
        assertTrue(app.logs.any { it.startsWith("[core] launching") && it.endsWith("--id room-2 -mode cnc --key *** --socks-host 127.0.0.1 --socks-port 80") })
        // Both edits were saved trimmed; key 00ff stays from reset() and the rest are defaults.
        assertEquals(ClientConfig(roomId = "room-2", keyHex = "00ff", socksPort = 80), ProfileStore(context).load())
    }

    @Test
    fun profileStoreFallsBackOnBlankStringsAndKeepsASavedZero() {
        val store = ProfileStore(context)
        // Blank strings (a space, empty, a tab) fall back to their defaults, while the saved zeros
        // for port and mtu are kept.
        store.save(ClientConfig(roomId = " ", keyHex = "", socksHost = "", socksPort = 0, mtu = 0, dnsServer = "\t"))
        assertEquals(ClientConfig(socksPort = 0, mtu = 0), store.load())
        // With the file cleared, every value is a default.
        context.getSharedPreferences("olcrtc_android_profile", Context.MODE_PRIVATE).edit().clear().commit()
        assertEquals(ClientConfig(), store.load())
    }
}
