package com.pc.olcrtcandroid

import android.content.Context
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.pc.olcrtcandroid.host.ShadowDupParcelFileDescriptor
import com.pc.olcrtcandroid.host.ShadowVpnBuilder
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowVpnBuilder::class, ShadowDupParcelFileDescriptor::class])
class MainActivityTest {
    @get:Rule
    val compose = createComposeRule()

    @Test
    fun launchShowsTheSavedProfile() {
        RuntimeEnvironment.getApplication().getSharedPreferences("olcrtc_android_profile", Context.MODE_PRIVATE).edit()
            .putString("room_id", "room-7").putInt("socks_port", 1080).commit()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        compose.setContent { activity.content!!() }
        compose.onNodeWithText("ОТКЛЮЧЕНО").assertExists()
        repeat(5) { compose.onNodeWithText("v1.0.0").performClick() }
        compose.onNodeWithText("DEV MENU").assertExists()
        compose.onNodeWithText("room-7").assertExists()
        compose.onNodeWithText("1080").assertExists()
    }
}
