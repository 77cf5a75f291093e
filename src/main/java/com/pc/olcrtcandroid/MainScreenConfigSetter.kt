/*
 * Config callback that writes each received ClientConfig into the given mutable state, replacing
 * the previous value.
 */
package com.pc.olcrtcandroid

import androidx.compose.runtime.MutableState
import com.pc.olcrtcandroid.model.ClientConfig

private class MainScreenConfigSetter(
    private val configState: MutableState<ClientConfig>,
) : (ClientConfig) -> Unit {
    override fun invoke(it: ClientConfig) {
        configState.value = it
    }
}
