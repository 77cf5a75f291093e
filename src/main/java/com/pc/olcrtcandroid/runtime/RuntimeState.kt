/*
 * Status and log as process-wide state flows: any thread writes, and collectors see each change.
 */
package com.pc.olcrtcandroid.runtime

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * The status and log lines that the VPN service and the activity report, for the screen to show.
 */
object RuntimeState {
    private val mutableStatus = MutableStateFlow("idle")
    private val mutableLogs = MutableStateFlow<List<String>>(emptyList())

    val status: StateFlow<String> = mutableStatus.asStateFlow()
    val logs: StateFlow<List<String>> = mutableLogs.asStateFlow()

    fun log(line: String) {
        // update retries if another thread changed the list meanwhile, so no line is lost; each
        // call builds a new list.
        mutableLogs.update { it + line }
    }

    fun setStatus(status: String) {
        mutableStatus.value = status
    }
}
