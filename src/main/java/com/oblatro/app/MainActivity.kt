/*
 * Hosts the whole signed-in and signed-out UI in one Compose activity. It reads connection state,
 * locations and the event log from the VpnController held by the application. Deep links that
 * arrive in onCreate or onNewIntent can start a connection, ask to disconnect or report a payment
 * result. Connection requests go through the system VPN consent screen while consent is missing.
 * Navigation is one tab state field that the bottom bar, back handling and screen callbacks all
 * change, and AppRoot picks the screen from it.
 */
package com.oblatro.app

import android.content.Intent
import android.net.Uri
import android.net.VpnService
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.browser.customtabs.CustomTabsIntent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

/**
 * Bg is the theme background and Card the raised surface. Cyan is the primary accent, while Ok and
 * Bad mark success and failure text.
 */
val Bg = Color(0xFF070B14)
val Card = Color(0xFF101827)
val Cyan = Color(0xFF22D3EE)
val Ok = Color(0xFF22C55E)
val Bad = Color(0xFFEF4444)
val Muted = Color(0xFF94A3B8)

/**
 * Every screen AppRoot can show. Only five have bottom-bar entries; the rest are opened through
 * screen callbacks.
 */
enum class Tab { Home, Locations, Plan, Upgrade, Devices, Payments, Settings, Help, Contact, More }

class MainActivity : ComponentActivity() {
    /**
     * Looked up through the application on each access, so every instance of this activity drives
     * the same controller.
     */
    val vpn: VpnController get() = (application as XyzApp).vpn

    private var pendingLocation: String? = null
    /**
     * Registered during construction, because the Activity Result API requires registration before
     * the activity starts. On approval the held location is connected, and the pending value is
     * cleared either way.
     */
    private val vpnPermission = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { if (it.resultCode == RESULT_OK) pendingLocation?.let(vpn::connect); pendingLocation = null }

    fun requestConnect(locationId: String) {
        // prepare returns null when the app already holds VPN consent. Otherwise its intent shows
        // the system dialog, and the location waits in pendingLocation.
        val intent = VpnService.prepare(this)
        if (intent == null) vpn.connect(locationId)
        else { pendingLocation = locationId; vpnPermission.launch(intent) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Handles a link that launched the activity; links that arrive while it is running come
        // through onNewIntent.
        handleLink(intent)
        setContent {
            MaterialTheme(colorScheme = darkColorScheme(primary = Cyan, background = Bg)) { Screen() }
        }
    }

    override fun onNewIntent(intent: Intent) { super.onNewIntent(intent); handleLink(intent) }

    override fun onResume() {
        super.onResume()
        vpn.refreshLocations()
        // Auto-connect is tried only when consent is already granted, so resuming never opens the
        // consent dialog by itself.
        if (VpnService.prepare(this) == null) vpn.autoConnectIfEnabled()
    }

    // ── Deep links ───────────────────────────────────────────────────
    private fun handleLink(i: Intent?) {
        // Links without data or with another scheme are ignored, and so are unknown hosts.
        val data = i?.data ?: return
        if (data.scheme != "oblatro") return
        // Ids must be 36 characters of lowercase hex digits and dashes, or they are dropped. A
        // disconnect link only opens a confirmation dialog.
        when (data.host) {
            "connect" -> data.getQueryParameter("location_id")
                ?.takeIf { it.matches(Regex("[0-9a-f-]{36}")) }?.let(::requestConnect)
            "disconnect" -> confirmDisconnect = true
            "payment" -> {
                // A link without result counts as a cancel. An invalid p is dropped, so
                // onPaymentReturn falls back to pendingPaymentId.
                val result = data.getQueryParameter("result") ?: "cancel"
                val pid = data.getQueryParameter("p")?.takeIf { it.matches(Regex("[0-9a-f-]{36}")) }
                onPaymentReturn(result, pid)
            }
        }
    }

    /**
     * Compose state, so a change from a callback, a back press or a link redraws AppRoot.
     */
    var tab by mutableStateOf(Tab.Home)
    private var payNote by mutableStateOf<String?>(null)
    /**
     * Lets code outside the class set or clear the banner that AppRoot shows on the Plan tab.
     */
    @JvmName("showPayNote") fun setPayNote(note: String?) { payNote = note }
    private var confirmDisconnect by mutableStateOf(false)
    /**
     * Set when the upgrade screen opens checkout. It is a plain field because no UI reads it.
     */
    var pendingPaymentId: String? = null
    /**
     * Passed to the plan and payment screens; because it is Compose state, changing it recomposes
     * them.
     */
    var refreshKey by mutableIntStateOf(0)

    fun openSite(path: String) = openInApp("https://vpn-portal.example$path")
    /**
     * Tries a Custom Tab first, then any app that can view the URL. If both throw, nothing
     * happens.
     */
    private fun openInApp(url: String) {
        runCatching { CustomTabsIntent.Builder().setShowTitle(true).build().launchUrl(this, Uri.parse(url)) }
            .onFailure { runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) } }
    }

    private fun onPaymentReturn(result: String, pidParam: String?) {
        // Example: a success link without p, after checkout was opened with pending id X, checks
        // X. A cancel result clears the note.
        val pid = pidParam ?: pendingPaymentId
        tab = Tab.Plan
        payNote = if (result == "success") "Checking your payment with Yoco…" else null
        // handlePaymentReturn runs in a coroutine on a newly created MainScope, which uses the
        // main dispatcher.
        MainScope().launch {
            handlePaymentReturn(result, pid)
        }
    }

    // ── Screen ───────────────────────────────────────────────────────
    @Composable
    fun Screen() {
        // SignedOut shows Login. Every other state goes to AppRoot, which receives that state.
        val state by vpn.state.collectAsState()
        Surface(Modifier.fillMaxSize(), color = Bg) {
            if (state is VpnState.SignedOut) Login() else AppRoot(state)
        }
        // Drawn over either screen, so a disconnect link asks for confirmation even on the login
        // screen.
        if (confirmDisconnect) {
            AlertDialog(
                onDismissRequest = { confirmDisconnect = false },
                confirmButton = {
                    TextButton(onClick = { confirmDisconnect = false; vpn.disconnect() }) { Text("Disconnect") }
                },
                dismissButton = {
                    TextButton(onClick = { confirmDisconnect = false }) { Text("Cancel") }
                },
                title = { Text("Disconnect VPN?") },
                text = { Text("A link asked to turn off the VPN. Your traffic will no longer be protected.") }
            )
        }
    }

    @Composable
    private fun Login() {
        var email by remember { mutableStateOf("") }
        var pw by remember { mutableStateOf("") }
        var err by remember { mutableStateOf<String?>(null) }
        var busy by remember { mutableStateOf(false) }
        Column(Modifier.fillMaxSize().padding(32.dp), verticalArrangement = Arrangement.Center) {
            Text("XYZ VPN", fontSize = 32.sp, fontWeight = FontWeight.Bold, color = Color.White)
            Text("SECURE YOUR CONNECTION. CONNECT YOUR WAY.", fontSize = 12.sp, color = Cyan)
            Spacer(Modifier.height(24.dp))
            OutlinedTextField(email, { email = it }, Modifier.fillMaxWidth(), label = { Text("Email") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email), singleLine = true)
            OutlinedTextField(pw, { pw = it }, Modifier.fillMaxWidth(), label = { Text("Password") },
                visualTransformation = PasswordVisualTransformation(), singleLine = true)
            err?.let { Text(it, color = Bad, modifier = Modifier.padding(top = 8.dp)) }
            // The email is trimmed but the password is sent as typed. The callback always clears
            // busy and shows whatever it receives as the error.
            Button(onClick = {
                busy = true; err = null
                vpn.signIn(email.trim(), pw) { e -> busy = false; err = e }
            }, enabled = !busy && email.isNotBlank() && pw.isNotBlank(),
                modifier = Modifier.fillMaxWidth().padding(top = 16.dp)) { Text(if (busy) "Signing in…" else "Sign in") }
            // Account creation and password reset open the website; nothing here calls the API.
            OutlinedButton(onClick = { openSite("/auth?mode=signup") }, enabled = !busy,
                modifier = Modifier.fillMaxWidth().padding(top = 12.dp)) { Text("Create account") }
            TextButton(onClick = { openSite("/forgot-password") },
                modifier = Modifier.align(Alignment.CenterHorizontally)) { Text("Forgot password?") }
            Text(
                "New to XYZ VPN? Create an account, confirm your email, then sign in here. " +
                "Signed up with Google? Set a password first via \"Forgot password\".",
                fontSize = 12.sp, color = Muted, modifier = Modifier.padding(top = 4.dp)
            )
        }
    }

    @Composable
    private fun AppRoot(state: VpnState) {
        // Back from any other tab returns to Home. On Home the handler is off, so back goes to the
        // system.
        BackHandler(enabled = tab != Tab.Home) { tab = Tab.Home }
        val bottom = listOf(Tab.Home to "⌂", Tab.Locations to "◎", Tab.Plan to "★", Tab.Settings to "⚙", Tab.More to "☰")
        Scaffold(
            containerColor = Bg,
            bottomBar = { MainBottomBar(bottom) }
        ) { pad ->
            Box(Modifier.padding(pad).fillMaxSize()) {
                when (tab) {
                    Tab.Home -> Main(state) { tab = Tab.Upgrade }
                    // Stores the tapped location as preferred and applies the stored auto-connect
                    // flag again through the controller before returning Home.
                    Tab.Locations -> LocationsScreen(vpn) { l ->
                        vpn.store.preferredLocationId = l.id
                        vpn.setAutoConnect(vpn.store.autoConnect)
                        tab = Tab.Home
                    }
                    Tab.Plan -> SubscriptionScreen(vpn, refreshKey) { t -> tab = t }
                    // The payment id is kept before the browser opens, so a return link without p
                    // can still be matched.
                    Tab.Upgrade -> UpgradeScreen(vpn, payNote) { url, pid ->
                        pendingPaymentId = pid; openInApp(url)
                    }
                    Tab.Devices -> DevicesScreen(vpn)
                    Tab.Payments -> PaymentsScreen(vpn, refreshKey)
                    Tab.Settings -> SettingsScreen(vpn, { tab = it }, ::openSite)
                    Tab.Help -> HelpScreen { tab = it }
                    Tab.Contact -> ContactScreen(vpn)
                    Tab.More -> MoreScreen({ tab = it }, ::openSite) { vpn.signOut() }
                }
                // The payment note shows only while the Plan tab is open, as a bar pinned to the
                // bottom.
                payNote?.let { if (tab == Tab.Plan) Text(it, color = Cyan, modifier = Modifier
                    .fillMaxWidth().align(Alignment.BottomCenter).background(Card).padding(16.dp)) }
            }
        }
    }

    @Composable
    private fun MainBottomBar(items: List<Pair<Tab, String>>) {
        NavigationBar(containerColor = Card) {
            // Labels come from the enum names, so renaming a Tab changes its visible label.
            items.forEach { (t, glyph) ->
                NavigationBarItem(selected = tab == t, onClick = { tab = t },
                    icon = { Text(glyph, fontSize = 20.sp) }, label = { Text(t.name, fontSize = 11.sp, maxLines = 1) })
            }
        }
    }

    @Composable
    private fun Main(state: VpnState, onUpgrade: () -> Unit) {
        val locationsState = vpn.locations.collectAsState()
        val locations by locationsState
        val log by vpn.log.collectAsState()
        // Starts from the stored preference, but tapping a row changes only this local value, not
        // the store.
        var selected by remember { mutableStateOf(vpn.store.preferredLocationId) }
        val autoConnect = remember { mutableStateOf(vpn.store.autoConnect) }
        // Example: a stored id for a region no longer listed selects the first available region.
        // The result is null when none is available.
        val sel = locations.firstOrNull { it.id == selected } ?: locations.firstOrNull { it.available }

        // Disconnected and any state not listed fall back to the white DISCONNECTED label.
        val (status, color) = when (state) {
            is VpnState.Connected -> "VPN CONNECTED" to Ok
            is VpnState.Connecting -> "VPN CONNECTING" to Cyan
            is VpnState.Disconnecting -> "DISCONNECTING" to Muted
            is VpnState.Failed -> "VPN CONNECTION FAILED" to Bad
            is VpnState.SubscriptionExpired -> "SUBSCRIPTION EXPIRED" to Bad
            is VpnState.DeviceLimit -> "DEVICE LIMIT REACHED" to Bad
            is VpnState.ServerUnavailable -> "SERVER UNAVAILABLE" to Bad
            else -> "VPN DISCONNECTED" to Color.White
        }

        LazyColumn(Modifier.fillMaxSize().padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            item {
                // The header gets the live locations state object rather than a snapshot, along
                // with the chosen location and the auto-connect state.
                with(MainItemContent(status, color, state, this@MainActivity, sel, onUpgrade, autoConnect, locationsState)) { Content() }
            }

            // Keyed by location id, so Compose keeps each row's state when the list updates.
            items(locations, key = { it.id }) { l ->
                val chosen = l.id == (sel?.id)
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(vertical = 4.dp)
                        .selectable(selected = chosen, onClick = { selected = l.id })
                        .background(Card)
                        .padding(14.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text("${l.flag}  ${l.city}", Modifier.weight(1f))
                    // Available rows show the load followed by ms, or a dash when load is null.
                    // Unavailable rows show Full in red.
                    Text(
                        if (l.available) "${l.load ?: "—"} ms" else "Full",
                        color = if (l.available) Muted else Bad
                    )
                }
            }

            item {
                // The whole log is one list item below the locations, with a heading only when
                // there are entries.
                if (log.isNotEmpty()) Text("Event Log", fontWeight = FontWeight.Bold,
                    modifier = Modifier.fillMaxWidth())
                log.forEach { Text(it, fontSize = 11.sp, color = Muted,
                    modifier = Modifier.fillMaxWidth().padding(vertical = 3.dp)) }
            }
        }
    }
}
