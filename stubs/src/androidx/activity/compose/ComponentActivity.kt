/*
 * Stand-in for androidx.activity.compose.setContent (Google's repository only): the activity
 * holds the content, with itself as LocalContext, for the host to compose.
 */
package androidx.activity.compose

import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.LocalContext

/**
 * Only stores the wrapped content, unlike the library, which sets a ComposeView as the activity's
 * content view.
 */
fun ComponentActivity.setContent(content: @Composable () -> Unit) {
    this.content = { CompositionLocalProvider(LocalContext provides this) { content() } }
}
