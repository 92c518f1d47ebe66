/*
 * Renders the account settings list item: an optional status message, cards for name, password,
 * auto-connect and navigation, then a sign-out control. Every value it edits lives in caller-owned
 * MutableState, so the sections share the message slot and keep their input across recomposition.
 * Signing out takes two taps: the first sets signOutAsk, which swaps in a cancel button and the
 * real sign-out call.
 */
package com.oblatro.app

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

@Composable
fun LazyItemScope.SettingsScreenItemContent(vpn: VpnController,
              msg: MutableState<Pair<String, Boolean>?>, scope: CoroutineScope,
              email: MutableState<String>, name: MutableState<String>,
              google: MutableState<Boolean>, cur: MutableState<String>,
              pw: MutableState<String>, pw2: MutableState<String>,
              auto: MutableState<Boolean>,
              go: (Tab) -> Unit, openPage: (String) -> Unit,
              signOutAsk: MutableState<Boolean>) {
    ScreenTitle("Account settings")
    // The message pairs a text with a success flag that picks the Ok or Bad colour; null shows
    // nothing.
    msg.value?.let { (t, ok) ->
        Text(t, color = if (ok) Ok else Bad, modifier = Modifier.padding(bottom = 8.dp))
    }
    CardBox {
        SettingsNameSection(scope, vpn, email, name, msg)
    }

    CardBox {
        SettingsPasswordSection(scope, vpn, google, cur, pw, pw2, msg)
    }

    CardBox {
        SettingsAutoConnect(vpn, auto)
    }

    CardBox {
        SettingsNavigation(go, openPage)
    }

    if (signOutAsk.value) {
        Text("Sign out? This phone's VPN will disconnect.", color = Muted)
        Row {
            BigButton("CANCEL", outlined = true) { signOutAsk.value = false }
        }
        BigButton("SIGN OUT") { vpn.signOut() }
    } else {
        BigButton("SIGN OUT", outlined = true) { signOutAsk.value = true }
    }
}
