package com.oblatro.app

import androidx.compose.runtime.MutableState
import org.json.JSONObject

suspend fun startTrialAndReload(
    vpn: VpnController, err: MutableState<String?>, sub: MutableState<JSONObject>, busy: MutableState<Boolean>
) {
    // A failure only records its message; the reload still runs so the screen reflects server
    // state, and the message is set after it, since a successful reload clears err.
    val res = io { vpn.api.startTrial() }
    loadSubscription(vpn, sub, err)
    res.exceptionOrNull()?.let { err.value = it.message }
    // Cleared last, after the reload, whether the trial call succeeded or failed.
    busy.value = false
}
