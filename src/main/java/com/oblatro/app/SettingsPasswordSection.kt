/*
 * Renders a change-password form whose three fields and result message live in caller-owned
 * states. The button becomes usable only when the current password is non-empty and the new
 * password has at least 8 characters and equals its confirmation. Clicking launches changePassword
 * in the given scope, and a success clears all three fields. The Google hint appears only while
 * googleOnlyState is true.
 */
package com.oblatro.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// "Change password" section of the Settings page: a note for accounts
// signed up with Google, the three password fields, and a button enabled
// once the current password is filled in and the new one has at least
// 8 characters and matches its confirmation.
@Composable
internal fun ColumnScope.SettingsPasswordSection(
    scope: CoroutineScope, vpn: VpnController,
    googleOnlyState: MutableState<Boolean>,
    curState: MutableState<String>, pwState: MutableState<String>, pw2State: MutableState<String>,
    msgState: MutableState<Pair<String, Boolean>?>
) {
    Text("Change password", color = Color.White, fontWeight = FontWeight.Bold)
    if (googleOnlyState.value) Text(
        "Signed up with Google? Use “Forgot password” on the sign-in screen to set one first.",
        color = Muted, fontSize = 12.sp
    )
    // One masking transformation is shared by all three fields, so every typed character is
    // hidden.
    val pv = PasswordVisualTransformation()
    OutlinedTextField(
        value = curState.value, onValueChange = { curState.value = it },
        modifier = Modifier.fillMaxWidth(), label = { Text("Current password") },
        visualTransformation = pv, singleLine = true
    )
    OutlinedTextField(
        value = pwState.value, onValueChange = { pwState.value = it },
        modifier = Modifier.fillMaxWidth(), label = { Text("New password") },
        visualTransformation = pv, singleLine = true
    )
    OutlinedTextField(
        value = pw2State.value, onValueChange = { pw2State.value = it },
        modifier = Modifier.fillMaxWidth(), label = { Text("Confirm new password") },
        visualTransformation = pv, singleLine = true
    )
    // This is recomputed on every recomposition. With current "x", "abcdefg" (7 characters) fails,
    // while "abcdefgh" confirmed as "abcdefgh" passes.
    val canSubmit = curState.value.isNotEmpty() && pwState.value.length >= 8 && pwState.value == pw2State.value
    // Keyed only on scope and vpn, and the states are read at click time, so the values sent are
    // the ones last typed.
    val onChange: () -> Unit = remember(scope, vpn) {
        {
            scope.launch {
                val r = io { vpn.api.changePassword(curState.value, pwState.value) }
                // The fields are cleared only on success, before the message is built, so a
                // failure keeps them filled for another try.
                msgState.value = r.fold(
                    { curState.value = ""; pwState.value = ""; pw2State.value = ""; "Password changed." to true },
                    { (it.message ?: "Could not change the password.") to false }
                )
            }
        }
    }
    BigButton("CHANGE PASSWORD", canSubmit, onClick = onChange)
}
