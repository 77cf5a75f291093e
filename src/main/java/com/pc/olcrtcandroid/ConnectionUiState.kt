/*
 * States of the main screen's power button and connection display.
 */
package com.pc.olcrtcandroid

enum class ConnectionUiState { Disconnected, Connecting, Connected }
