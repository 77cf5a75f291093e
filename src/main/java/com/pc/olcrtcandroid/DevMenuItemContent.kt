/*
 * Draws one dev-menu text line in a lazy list: for a given index it shows that entry from the
 * captured list in small, slightly dimmed monospace text.
 */
package com.pc.olcrtcandroid

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.sp

private class DevMenuItemContent(
    private val items: List<String>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // items[index] throws for an index outside the list.
        Text(
            items[index],
            color = UiTokens.white.copy(alpha = 0.86f),
            fontSize = 11.sp,
            fontFamily = FontFamily.Monospace,
        )
    }
}
