package com.pc.olcrtcandroid

import androidx.compose.ui.graphics.Color

internal object UiTokens {
    /**
     * Greys differ only in lightness: SurfaceAlt is darker than Bg, and Surface is lighter.
     */
    val Bg = Color.hsl(0f, 0f, 0.15f)
    val Accent = Color.hsl(152f, 1f, 0.50f)
    val White = Color.White
    val Muted = Color.hsl(0f, 0f, 0.32f)
    val Surface = Color.hsl(0f, 0f, 0.18f)
    val SurfaceAlt = Color.hsl(0f, 0f, 0.10f)
}
