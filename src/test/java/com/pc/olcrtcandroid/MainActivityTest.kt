/*
 * Checks MainActivity's launch screen, the dev menu's tap gesture and fields, and the one-time
 * notification permission request, each on a fresh launch.
 */
package com.pc.olcrtcandroid

import android.Manifest
import android.content.Context
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import com.pc.olcrtcandroid.runtime.RuntimeState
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
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val compose = createComposeRule()
    private var app: LaunchedApp? = null

    /**
     * RuntimeState outlives each test, so the status shown starts at idle.
     */
    @Before
    fun resetStatus() = RuntimeState.setStatus("idle")

    @After
    fun close() {
        app?.close()
    }

    private fun launch() = LaunchedApp(compose).also { app = it }

    @Test
    fun launchShowsTheSavedProfile() {
        // Written to the profile's preference file before launch, so the screen must load it;
        // commit() writes at once.
        RuntimeEnvironment.getApplication().getSharedPreferences("olcrtc_android_profile", Context.MODE_PRIVATE).edit()
            .putString("room_id", "room-7").putInt("socks_port", 1080).commit()
        launch().openDevMenu()
        compose.onNodeWithText("ОТКЛЮЧЕНО").assertExists()
        compose.onNodeWithText("room-7").assertExists()
        compose.onNodeWithText("1080").assertExists()
    }

    @Test
    fun devMenuOpensAfterFiveQuickTapsAndEditsTheProfile() {
        launch()
        repeat(4) { compose.onNodeWithText("v1.0.0").performClick() }
        // The 1.6 s pause splits the taps: eight taps in two runs of four open nothing, and the
        // ninth, the fifth in a quick run, opens the menu.
        Thread.sleep(1600)
        repeat(4) { compose.onNodeWithText("v1.0.0").performClick() }
        compose.onNodeWithText("DEV MENU").assertDoesNotExist()
        compose.onNodeWithText("v1.0.0").performClick()
        compose.onNodeWithText("DEV MENU").assertExists()
        // The dev menu shows the raw status string.
        compose.onNodeWithText("idle").assertExists()
        // 12a0 becomes 120: the field drops characters that are not digits.
        compose.onNode(hasSetTextAction() and hasText("1500")).performTextReplacement("12a0")
        compose.onNode(hasSetTextAction() and hasText("120")).assertExists()
        RuntimeState.log("[test] a line for the dev menu")
        compose.waitForIdle()
        // Scrolling to the new line shows the menu's log follows RuntimeState.
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("[test] a line for the dev menu"))
    }

    @Test
    fun launchAsksForNotificationsOnceAndLogsTheAnswer() {
        val app = launch()
        val request = shadowOf(app.activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), request.requestedPermissions.toList())
        // deliver() answers through allowPermission, which LaunchedApp always sets to false, so
        // the refusal is logged.
        app.system.deliver()
        assertTrue(app.logs.contains("[ui] notifications permission granted=false"))

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // With the permission held, a second launch asks nothing.
        assertNull(shadowOf(LaunchedApp(compose).activity).lastRequestedPermission)
    }
}
