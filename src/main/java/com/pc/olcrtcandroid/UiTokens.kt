package com.pc.olcrtcandroid

import androidx.compose.ui.graphics.Color

internal object UiTokens {
    /**
     * Greys differ only in lightness: surfaceAlt is darker than bg, and surface is lighter.
     */
    val bg = Color.hsl(0f, 0f, 0.15f)
    val accent = Color.hsl(152f, 1f, 0.50f)
    val white = Color.White
    val muted = Color.hsl(0f, 0f, 0.32f)
    val surface = Color.hsl(0f, 0f, 0.18f)
    val surfaceAlt = Color.hsl(0f, 0f, 0.10f)
}
