/*
 * Shows the account email, an editable name field and a save button that sends the name to the
 * profile API and reports the outcome through msgState. The caller owns all the state.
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
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Name section of the Settings page: email (read-only), editable name
// (capped at 100 characters), and a Save button.
@Composable
internal fun ColumnScope.SettingsNameSection(
    scope: CoroutineScope, vpn: VpnController,
    emailState: MutableState<String>, nameState: MutableState<String>,
    msgState: MutableState<Pair<String, Boolean>?>
) {
    KV("Email", emailState.value)
    OutlinedTextField(
        value = nameState.value,
        onValueChange = { nameState.value = it.take(100) },
        modifier = Modifier.fillMaxWidth(), label = { Text("Your name") }, singleLine = true
    )
    // Keyed only on scope and vpn, and nameState.value is read when the button is clicked, so the
    // latest name is sent without rebuilding the lambda on each keystroke.
    val onSave: () -> Unit = remember(scope, vpn) {
        {
            scope.launch {
                val r = io { vpn.api.saveProfile(nameState.value) }
                // The Boolean marks success, and on failure the exception's message is used if
                // present, otherwise the fallback text.
                msgState.value = r.fold(
                    { "Name saved." to true },
                    { (it.message ?: "Could not save the name.") to false }
                )
            }
        }
    }
    BigButton("SAVE NAME", outlined = true, onClick = onSave)
}
