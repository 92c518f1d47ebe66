/*
 * Draws the header of the main screen as one lazy list item: a label and title, a round connect
 * button, a panel for the current VPN state, an auto-connect switch and a locations heading. The
 * class only holds the values passed in, and Content reads them while composing, so a new state or
 * selection needs a new instance or a recomposition with new values. Taps go back through
 * activity, either to requestConnect with the selected location id or to methods on activity.vpn.
 * autoConnect is a MutableState owned by the caller; the switch writes to it and also forwards the
 * new value to the vpn.
 */
package com.oblatro.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * sel is the selected location and may be null, in which case every connect or retry action here
 * does nothing.
 */
internal class MainItemContent(
    private val title: String,
    private val color: Color,
    private val state: VpnState,
    private val activity: MainActivity,
    private val sel: Location?,
    private val onUpgrade: () -> Unit,
    private val autoConnect: MutableState<Boolean>,
    private val locations: State<List<Location>>
) {
        /**
         * This is an extension on LazyItemScope, so it can only be called inside an item block of
         * a lazy list.
         */
        @Composable
        fun LazyItemScope.Content() {
                        Text("XYZ VPN", fontSize = 14.sp, letterSpacing = 4.sp, color = Muted)
                        Spacer(Modifier.height(8.dp))
                        Text(title, fontSize = 28.sp, fontWeight = FontWeight.Bold, color = color)
                        Spacer(Modifier.height(24.dp))

                        // Only Connected counts as connected, and only Connecting or Disconnecting
                        // count as busy; Failed and the other states show the CONNECT label.
                        val connected = state is VpnState.Connected
                        val busy = state is VpnState.Connecting || state is VpnState.Disconnecting
                        // The lambda is rebuilt whenever connected, activity or sel changes, so a
                        // tap never acts on an old selection or an old connection flag.
                        val connect: () -> Unit = remember(connected, activity, sel) {
                            {
                                if (connected) activity.vpn.disconnect()
                                else sel?.let { activity.requestConnect(it.id) }
                            }
                        }
                        Box(
                            Modifier.size(170.dp).clip(CircleShape)
                                .background(if (connected) Ok.copy(.12f) else Card)
                                .border(4.dp, if (connected) Ok else if (busy) Cyan else Color(0xFF1E293B), CircleShape)
                                .focusable().clickable(enabled = !busy, onClick = connect),
                            contentAlignment = Alignment.Center
                        ) {
                            Text(if (connected) "DISCONNECT" else if (busy) "…" else "CONNECT",
                                color = if (connected) Ok else Color.White, fontWeight = FontWeight.Bold, fontSize = 18.sp)
                        }
                        Spacer(Modifier.height(20.dp))

                        when (state) {
                            is VpnState.Connected -> {
                                Text("${state.loc.flag} ${state.loc.country} — ${state.loc.city}", color = Color.White, fontSize = 20.sp)
                                // now is kept across recompositions and only drives the clock
                                // display.
                                val now = remember { mutableLongStateOf(System.currentTimeMillis()) }
                                // The effect restarts when state changes and is cancelled when
                                // this branch leaves composition, which ends the once-a-second
                                // loop.
                                LaunchedEffect(state) { while (isActive) { now.longValue = System.currentTimeMillis(); delay(1000) } }
                                // Elapsed whole seconds, for example 3725 gives 3725/3600=1,
                                // 3725%3600/60=2, 3725%60=5, shown as 01:02:05; hours are not
                                // wrapped, so 90000 seconds shows 25:00:00.
                                val s = (now.longValue - state.sinceMillis) / 1000
                                Text("Connection time", color = Muted, fontSize = 12.sp, modifier = Modifier.padding(top = 12.dp))
                                Text("%02d:%02d:%02d".format(s/3600, s%3600/60, s%60), color = Color.White, fontSize = 24.sp)

                            }
                            is VpnState.Failed -> {
                                Text(state.message, color = Muted)
                                // Retry uses the same selected location as the main button.
                                Button(onClick = { sel?.let { activity.requestConnect(it.id) } }, modifier = Modifier.padding(top = 8.dp)) { Text("Retry") }
                            }
                            is VpnState.SubscriptionExpired -> Column(horizontalAlignment = Alignment.CenterHorizontally) {
                                Text("Your free trial or package has ended. Buy a package to keep using XYZ VPN.", color = Muted)
                                Button(onClick = onUpgrade, modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp).padding(top = 12.dp)) { Text("Buy package") }
                            }
                            is VpnState.DeviceLimit -> Column(horizontalAlignment = Alignment.CenterHorizontally) {
                                // The plural follows limit, not used, so used 3 and limit 1 reads
                                // "3 / 1 device used".
                                Text("${state.used} / ${state.limit} device${if (state.limit == 1) "" else "s"} used", color = Color.White, fontWeight = FontWeight.Bold)
                                Text("Your current plan allows ${state.limit} device${if (state.limit == 1) "" else "s"}. Remove an old device below before connecting this one.", color = Muted, modifier = Modifier.padding(vertical = 8.dp))
                                Text("MANAGE DEVICES", color = Muted, fontSize = 12.sp, modifier = Modifier.fillMaxWidth().padding(top = 8.dp, bottom = 4.dp))
                                state.devices.forEach { device ->
                                    val confirm = remember(device.id) { mutableStateOf(false) }
                                    // The first padding adds space outside the card, and the last
                                    // padding sets the space inside it.
                                    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp).background(Card, RoundedCornerShape(12.dp)).padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                                        Column(Modifier.weight(1f)) {
                                            Text("Registered device: ${device.name}", color = Color.White)
                                            Text("${device.platform} · last used ${device.lastUsed} UTC", color = Muted, fontSize = 12.sp)
                                        }
                                        if (confirm.value) {
                                            // Confirm only asks vpn to remove the device. The list
                                            // here changes only when a new state with a new
                                            // devices list arrives.
                                            TextButton(onClick = { activity.vpn.removeDevice(device.id) }) { Text("Confirm") }
                                        } else {
                                            TextButton(onClick = { confirm.value = true }) { Text("Remove") }
                                        }
                                    }
                                }
                                // After removing a device, the user must start the connection
                                // again themselves.
                                Button(onClick = { sel?.let { activity.requestConnect(it.id) } }, modifier = Modifier.padding(top = 8.dp)) { Text("Try connecting again") }
                            }
                            is VpnState.ServerUnavailable -> Text(
                                "No server is available in this location right now.",
                                color = Muted
                            )
                            else -> sel?.let {
                                // Any other state shows the selected location, or nothing when sel
                                // is null.
                                Text("${it.flag} ${it.country}\n${it.city}", color = Color.White, fontSize = 18.sp)
                            }
                        }
                        Spacer(Modifier.height(24.dp))
                        Row(Modifier.fillMaxWidth().background(Card, RoundedCornerShape(12.dp)).padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                            Text("Auto Connect", color = Color.White, modifier = Modifier.weight(1f))
                            // The shared state is written first so the switch moves right away,
                            // then the same value goes to vpn.
                            Switch(checked = autoConnect.value, onCheckedChange = {
                                autoConnect.value = it
                                // Apply immediately.
                                activity.vpn.setAutoConnect(it)
                            })
                        }
                        Text("LOCATIONS", color = Muted, fontSize = 12.sp, modifier = Modifier.fillMaxWidth().padding(top = 24.dp, bottom = 8.dp))
                        // This only shows a message when the location list is empty; it draws no
                        // location rows.
                        if (locations.value.isEmpty()) Text("No VPN locations are online right now.", color = Muted)
        }

}
