/*
 * Compose screens for the subscription, package purchase, devices, payments, settings, help,
 * contact, locations and "more" menu, plus small layout helpers and text formatters they share.
 * Each data screen calls vpn.api inside io(), which runs the call on the IO dispatcher and turns
 * any thrown exception into a failed Result. Success writes the JSON into remembered state that
 * drives a LazyColumn, and failure writes the exception message into an error string shown at the
 * top. Screens leave through the go(Tab), openPage(path) and openCheckout callbacks; Subscription
 * and Payments reload whenever refreshKey changes, while the others load once on first composition
 * and again on their Refresh buttons.
 */
package com.oblatro.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Question-to-answer pairs shown by HelpScreen, which addresses them by position, so list order is
 * display order and the expanded index refers to a position here.
 */
private val FAQ = listOf(
    "It takes long to connect" to
        "Connecting can take up to a minute while the server adds your device. Stay on the Home screen until it shows VPN CONNECTED.",
    "VPN CONNECTION FAILED" to
        "Check your internet works without VPN, switch Wi-Fi/mobile data, then tap RETRY. Try another location. In Android Settings › Network › VPN, make sure no other VPN app is set to Always-on.",
    "SERVER UNAVAILABLE" to
        "That location is temporarily offline. Choose another location under Locations.",
    "DEVICE LIMIT REACHED" to
        "Your package allows a set number of devices. Open Devices and remove one you no longer use.",
    "SUBSCRIPTION EXPIRED" to
        "Your trial or package has ended. Open Buy a package and pay with Yoco; access returns once Yoco confirms the payment.",
    "How do payments work?" to
        "Each payment is one-off through Yoco. Monthly gives 1 month, yearly gives 12 months. Nothing renews automatically and no card is stored. Paying while still active adds time after your current expiry.",
    "I paid but nothing changed" to
        "Open My subscription and pull down a moment later — the app re-checks with Yoco. If it still shows pending after 10 minutes, contact us with the payment date.",
    "Does a VPN make me anonymous?" to
        "No. It hides your IP address from websites and encrypts traffic to our server. Sites can still recognise you through logins and cookies.",
    "Do I need a separate account for the app?" to
        "No. The app and website use the same account, package, payments and devices.",
)

/** Runs [block] on the IO dispatcher and wraps its outcome in a [Result]. */
suspend fun <T> io(block: () -> T): Result<T> =
    withContext(Dispatchers.IO) { runCatching { block() } }

/** Formats an amount in cents as rands, e.g. "R1 234.50". */
fun rands(cents: Int): String {
    // Whole rands are grouped with Locale.ROOT so the grouping sign is always a comma, which the
    // replace turns into a space: 123450 cents gives 1234, then "1,234", then "1 234".
    val whole = "%,d".format(Locale.ROOT, cents / 100).replace(',', ' ')
    // The fraction is added only when it is non-zero, so 5000 gives "R50" and 5005 gives "R50.05".
    val frac = if (cents % 100 != 0) ".%02d".format(Locale.ROOT, cents % 100) else ""
    return "R$whole$frac"
}

/** Shortens an ISO timestamp to "yyyy-MM-dd HH:mm UTC". */
fun day(iso: String?): String = iso?.take(16)?.replace('T', ' ')?.let { "$it UTC" } ?: "—"

/**
 * Shared screen header; the subtitle is drawn only when sub is non-null, and the 16dp spacer
 * always separates the header from the content below.
 */
@Composable
fun ScreenTitle(t: String, sub: String? = null) {
    Text(t, color = Color.White, fontSize = 26.sp, fontWeight = FontWeight.Bold)
    sub?.let {
        Text(it, Modifier.padding(top = 4.dp), color = Muted, fontSize = 14.sp)
    }
    Spacer(Modifier.height(16.dp))
}

/**
 * The first padding sits outside the rounded background and leaves a 6dp gap between stacked
 * cards, while the second sits inside it; swapping their order would change which area is filled.
 */
@Composable
fun CardBox(content: @Composable ColumnScope.() -> Unit) {
    Column(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 6.dp)
            .background(Card, RoundedCornerShape(14.dp))
            .padding(16.dp),
        content = content,
    )
}

/**
 * The key takes all leftover width through weight(1f), which pushes the value to the right edge of
 * the row.
 */
@Composable
fun KV(k: String, v: String, color: Color = Color.White) {
    Row(Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
        Text(k, Modifier.weight(1f), color = Muted)
        Text(v, color = color, fontWeight = FontWeight.SemiBold)
    }
}

/**
 * Full-width action button; the outlined variant colours its text Cyan, the filled one makes it
 * bold, and both share the same sizing modifier.
 */
@Composable
fun BigButton(text: String, enabled: Boolean = true, outlined: Boolean = false, onClick: () -> Unit) {
    val m = Modifier.fillMaxWidth().heightIn(min = 52.dp).padding(vertical = 4.dp)
    if (outlined) {
        OutlinedButton(onClick, m, enabled) { Text(text, color = Cyan) }
    } else {
        Button(onClick, m, enabled) { Text(text, fontWeight = FontWeight.Bold) }
    }
}

/* ---------- Subscription ---------- */

@Composable
fun SubscriptionScreen(vpn: VpnController, refreshKey: Int, go: (Tab) -> Unit) {
    // State is kept as MutableState holders rather than only delegated vars because
    // loadSubscription and startTrialAndReload receive the holders and write them from coroutines.
    val subState = remember { mutableStateOf(JSONObject()) }
    val errState = remember { mutableStateOf<String?>(null) }
    val sub by subState
    val err by errState
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    val scope = rememberCoroutineScope()

    suspend fun load() = loadSubscription(vpn, subState, errState)

    // Keyed on refreshKey so the parent can force a reload by changing the number; a new key
    // cancels a load still in flight and starts another.
    LaunchedEffect(refreshKey) { load() }

    LazyColumn(Modifier.fillMaxSize().padding(20.dp)) {
        item {
            ScreenTitle("My subscription")
            err?.let { Text(it, color = Bad) }
            // The initial empty JSONObject means nothing has loaded yet, so the status card and
            // trial button stay hidden until a response with at least one key arrives.
            sub.takeIf { it.length() > 0 }?.let { s ->
                CardBox { SubscriptionStatusContent(s.optBoolean("allowed"), s) }
                // optBoolean returns false when "allowed" is missing, so a response without that
                // key also offers the trial.
                if (!s.optBoolean("allowed")) {
                    BigButton(if (busy) "Starting…" else "Start free trial", enabled = !busy) {
                        // busy is set before launching so the button disables on the same frame;
                        // busyState itself is passed so the coroutine can change it later.
                        busy = true
                        scope.launch { startTrialAndReload(vpn, errState, subState, busyState) }
                    }
                }
            }
            // Shares busy with the trial button, so a check and a trial start both disable each
            // other while either runs.
            BigButton(if (busy) "Checking…" else "Check again", enabled = !busy, outlined = true) {
                scope.launch {
                    busy = true
                    load()
                    busy = false
                }
            }
            BigButton("Buy a package") { go(Tab.Upgrade) }
        }
    }
}

/**
 * On success the JSON replaces the shown subscription and clears the error; on failure only the
 * error is set, so the previous subscription stays on screen with the message above it.
 */
suspend fun loadSubscription(vpn: VpnController, sub: MutableState<JSONObject>, err: MutableState<String?>) {
    io { vpn.api.subscription() }
        .onSuccess {
            sub.value = it
            err.value = null
        }
        .onFailure { err.value = it.message }
}

/* ---------- Upgrade ---------- */

@Composable
fun UpgradeScreen(vpn: VpnController, payNote: String?, openCheckout: (String, String) -> Unit) {
    // Holds the id of the plan whose checkout request is in flight; while it is non-null every Buy
    // button is disabled, and only the matching one reads "Opening…".
    var plans by remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    var err by remember { mutableStateOf<String?>(null) }
    var busyId by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    // Plans load once per entry to this screen; a response without a "plans" array yields an empty
    // list.
    LaunchedEffect(Unit) {
        io { vpn.api.plans() }
            .onSuccess { r ->
                val a = r.optJSONArray("plans")
                // a!! is only reached when a is non-null, because the range is empty when the
                // array is missing.
                plans = (0 until (a?.length() ?: 0)).map { a!!.getJSONObject(it) }
            }
            .onFailure { err = it.message }
    }

    LazyColumn(Modifier.fillMaxSize().padding(20.dp)) {
        item {
            ScreenTitle("Buy a package")
            payNote?.let { Text(it, color = Cyan, modifier = Modifier.padding(bottom = 8.dp)) }
            err?.let { Text(it, color = Bad) }
            if (plans.isEmpty() && err == null) Text("Loading…", color = Muted)
        }
        // Each plan must carry an "id"; getString throws JSONException when it is absent.
        items(plans, key = { it.getString("id") }) { p ->
            val id = p.getString("id")
            CardBox {
                Text(p.optString("name"), color = Color.White, fontWeight = FontWeight.Bold, fontSize = 18.sp)
                KV("Price", rands(p.optInt("price_cents")))
                BigButton(if (busyId == id) "Opening…" else "Buy", enabled = busyId == null) {
                    busyId = id
                    err = null
                    scope.launch {
                        // Both checkout_url and payment_id are read with getString, so a response
                        // missing either throws inside io() and shows up as err instead of opening
                        // checkout.
                        io { vpn.api.checkout(id).let { it.getString("checkout_url") to it.getString("payment_id") } }
                            .onSuccess { (url, paymentId) -> openCheckout(url, paymentId) }
                            .onFailure { err = it.message }
                        // Runs after either outcome, so the Buy buttons are enabled again whether
                        // or not checkout opened.
                        busyId = null
                    }
                }
            }
        }
    }
}

/* ---------- Devices ---------- */

@Composable
fun DevicesScreen(vpn: VpnController) {
    // null means the device list has not loaded yet, which is what selects the "Loading…" text
    // below.
    var data by remember { mutableStateOf<JSONObject?>(null) }
    var err by remember { mutableStateOf<String?>(null) }
    var confirm by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    // Success replaces the list and clears the error; failure keeps the last list and shows the
    // message.
    suspend fun load() {
        io { vpn.api.devices() }
            .onSuccess {
                data = it
                err = null
            }
            .onFailure { err = it.message }
    }

    LaunchedEffect(Unit) { load() }

    LazyColumn(Modifier.fillMaxSize().padding(20.dp)) {
        item {
            ScreenTitle("Devices")
            err?.let { Text(it, color = Bad) }
            val d = data
            // "Loading…" is shown only while there is neither data nor an error, so a failed first
            // load shows just the error.
            if (d == null) {
                if (err == null) Text("Loading…", color = Muted)
            } else {
                val a = d.optJSONArray("devices")
                // Devices are drawn in a plain loop inside the single item rather than as lazy
                // items; a missing "devices" array draws none.
                for (i in 0 until (a?.length() ?: 0)) {
                    val dev = a!!.getJSONObject(i)
                    CardBox {
                        KV(dev.optString("name"), day(dev.optString("created_at")))
                        // Removal only records the device id here; the dialog below appears while
                        // confirm is non-null.
                        BigButton("Remove", outlined = true) { confirm = dev.getString("id") }
                    }
                }
            }
            BigButton("Refresh", outlined = true) { scope.launch { load() } }
            // Confirming clears confirm first, closing the dialog, then removes the device and
            // reloads the list on success or shows the error on failure.
            confirm?.let { id ->
                AlertDialog(
                    onDismissRequest = { confirm = null },
                    containerColor = Card,
                    confirmButton = {
                        TextButton(onClick = {
                            confirm = null
                            scope.launch { io { vpn.api.removeDevice(id) }.onSuccess { load() }.onFailure { err = it.message } }
                        }) { Text("Remove", color = Bad) }
                    },
                    dismissButton = { TextButton(onClick = { confirm = null }) { Text("Cancel", color = Cyan) } },
                    text = { Text("Remove this device? It will have to register again to connect.", color = Color.White) },
                )
            }
        }
    }
}

/* ---------- Payments ---------- */

@Composable
fun PaymentsScreen(vpn: VpnController, refreshKey: Int) {
    // null means not yet loaded, which keeps "No payments yet." hidden until a successful response
    // with an empty array.
    var list by remember { mutableStateOf<List<JSONObject>?>(null) }
    var err by remember { mutableStateOf<String?>(null) }

    // Reruns whenever refreshKey changes; on failure the previous list stays and only err is set.
    LaunchedEffect(refreshKey) {
        io { vpn.api.payments() }
            .onSuccess { r ->
                val a = r.optJSONArray("payments")
                list = (0 until (a?.length() ?: 0)).map { a!!.getJSONObject(it) }
            }
            .onFailure { err = it.message }
    }

    LazyColumn(Modifier.fillMaxSize().padding(20.dp)) {
        item {
            ScreenTitle("Payments")
            err?.let { Text(it, color = Bad) }
            if (list?.isEmpty() == true) Text("No payments yet.", color = Muted)
        }
        items(list ?: emptyList(), key = { it.getString("id") }) { p ->
            CardBox {
                // The row's left side is the formatted creation time and the right side the amount
                // in rands.
                KV(day(p.optString("created_at")), rands(p.optInt("amount_cents")))
                KV("Status", p.optString("status"))
            }
        }
    }
}

/* ---------- Settings ---------- */

@Composable
fun SettingsScreen(vpn: VpnController, go: (Tab) -> Unit, openPage: (String) -> Unit) {
    // All holders are passed to SettingsScreenItemContent, which reads and edits them; email
    // starts from the stored value so the field has content before the profile arrives.
    val name = remember { mutableStateOf("") }
    val email = remember { mutableStateOf(vpn.store.email ?: "") }
    val google = remember { mutableStateOf(false) }
    val msg = remember { mutableStateOf<Pair<String, Boolean>?>(null) }
    val cur = remember { mutableStateOf("") }
    val pw = remember { mutableStateOf("") }
    val pw2 = remember { mutableStateOf("") }
    val auto = remember { mutableStateOf(vpn.store.autoConnect) }
    val signOutAsk = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // The profile loads once; failure is ignored and the fields keep their starting values.
    LaunchedEffect(Unit) {
        io { vpn.api.profile() }.onSuccess {
            // the server may send the literal "null" for a missing name
            val n = it.optString("full_name").takeIf { s -> s != "null" }
            name.value = n ?: ""
            // The fallback argument keeps the current email when the response has no "email" key.
            email.value = it.optString("email", email.value)
            google.value = it.optBoolean("signed_in_with_google")
        }
    }

    LazyColumn(Modifier.fillMaxSize().padding(20.dp)) {
        item {
            SettingsScreenItemContent(vpn, msg, scope, email, name, google, cur, pw, pw2, auto, go, openPage, signOutAsk)
        }
    }
}

/**
 * The switch writes both the screen state and vpn.store.autoConnect, and SettingsScreen seeds its
 * toggle from that store value on each entry.
 */
@Composable
fun SettingsAutoConnect(vpn: VpnController, auto: MutableState<Boolean>) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text("Connect automatically", Modifier.weight(1f), color = Color.White)
        Switch(auto.value, {
            auto.value = it
            vpn.store.autoConnect = it
        })
    }
}

/**
 * Links to the payments tab and the privacy page, which is passed to openPage as a path.
 */
@Composable
fun SettingsNavigation(go: (Tab) -> Unit, openPage: (String) -> Unit) {
    MenuRow("Payments") { go(Tab.Payments) }
    MenuRow("Privacy policy") { openPage("/privacy") }
}

/**
 * clickable comes before padding, so the whole row including its padding is the touch target, at
 * least 52dp tall.
 */
@Composable
fun MenuRow(label: String, onClick: () -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 52.dp)
            .clickable(onClick = onClick)
            .padding(horizontal = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, Modifier.weight(1f), color = Color.White, fontSize = 16.sp)
        Text("›", color = Muted, fontSize = 22.sp)
    }
}

/* ---------- Help ---------- */

@Composable
fun HelpScreen(go: (Tab) -> Unit) {
    // Index of the single expanded FAQ entry, or null when all are collapsed.
    var open by remember { mutableStateOf<Int?>(null) }

    LazyColumn(Modifier.fillMaxSize().padding(20.dp)) {
        item { ScreenTitle("Help") }
        items(FAQ.size) { i ->
            val (q, a) = FAQ[i]
            CardBox {
                Text(
                    q,
                    color = Color.White,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.fillMaxWidth().clickable { open = if (open == i) null else i },
                )
                if (open == i) Text(a, color = Muted, modifier = Modifier.padding(top = 8.dp))
            }
        }
        item { BigButton("Contact us", outlined = true) { go(Tab.Contact) } }
    }
}

/* ---------- Contact ---------- */

@Composable
fun ContactScreen(vpn: VpnController) {
    // sending and busy are separate, so sending a message and refreshing tickets each disable only
    // their own button.
    var subject by remember { mutableStateOf("") }
    var message by remember { mutableStateOf("") }
    var msg by remember { mutableStateOf<Pair<String, Boolean>?>(null) }
    var tickets by remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    var busy by remember { mutableStateOf(false) }
    var sending by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // Ticket load failures are ignored and the previous list stays shown.
    suspend fun load() {
        io { vpn.api.tickets() }.onSuccess { r ->
            val a = r.optJSONArray("tickets")
            tickets = (0 until (a?.length() ?: 0)).map { a!!.getJSONObject(it) }
        }
    }

    LaunchedEffect(Unit) { load() }

    LazyColumn(Modifier.fillMaxSize().padding(20.dp)) {
        item {
            ScreenTitle("Contact us")
            msg?.let { (text, ok) -> Text(text, color = if (ok) Ok else Bad) }
            OutlinedTextField(subject, { subject = it }, label = { Text("Subject") }, modifier = Modifier.fillMaxWidth())
            OutlinedTextField(
                message, { message = it }, label = { Text("Message") },
                modifier = Modifier.fillMaxWidth().heightIn(min = 120.dp),
            )
            // Send stays disabled until both subject and message contain non-whitespace text, and
            // while a send is in flight.
            BigButton(if (sending) "Sending…" else "Send", enabled = !sending && subject.isNotBlank() && message.isNotBlank()) {
                sending = true
                scope.launch {
                    // On success the fields are cleared and tickets reload before the confirmation
                    // is shown; on failure the exception message, or a fallback when it has none,
                    // is shown, and the boolean picks the text colour.
                    msg = io { vpn.api.sendTicket(subject, message) }.fold(
                        { subject = ""; message = ""; load(); "Message sent. We will reply by email." to true },
                        { (it.message ?: "Could not send the message.") to false },
                    )
                    sending = false
                }
            }
            BigButton(if (busy) "Refreshing…" else "Refresh tickets", enabled = !busy, outlined = true) {
                scope.launch {
                    busy = true
                    load()
                    busy = false
                }
            }
            if (tickets.isNotEmpty()) {
                Text("Your tickets", color = Color.White, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 12.dp))
            }
        }
        // Each ticket must carry an "id"; getString throws when it is absent.
        items(tickets, key = { it.getString("id") }) { t ->
            CardBox {
                Text(t.optString("subject"), color = Color.White, fontWeight = FontWeight.SemiBold)
                KV("Status", t.optString("status"))
            }
        }
    }
}

/* ---------- Locations ---------- */

@Composable
fun LocationsScreen(vpn: VpnController, onPick: (Location) -> Unit) {
    // The list comes from the controller's locations flow, so this screen redraws whenever it
    // emits, not only after its own request.
    val locations by vpn.locations.collectAsState()

    // Asks the controller to refresh once on entry; the result arrives through the flow collected
    // above.
    LaunchedEffect(Unit) { vpn.refreshLocations() }

    LazyColumn(Modifier.fillMaxSize().padding(20.dp)) {
        item {
            ScreenTitle("Locations")
            if (locations.isEmpty()) Text("Loading…", color = Muted)
        }
        items(locations, key = { it.id }) { loc ->
            val selected = loc.id == vpn.store.preferredLocationId
            Row(
                Modifier.fillMaxWidth().clickable { onPick(loc) }.padding(vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(loc.city, Modifier.weight(1f), color = if (selected) Cyan else Color.White)
                if (loc.premium) Text("Premium", color = Muted, fontSize = 12.sp)
            }
        }
    }
}

/* ---------- More ---------- */

@Composable
fun MoreScreen(go: (Tab) -> Unit, openPage: (String) -> Unit, signOut: () -> Unit) {
    // Controls the sign-out confirmation; signOut runs only from its confirm button, never
    // directly from the menu row.
    var ask by remember { mutableStateOf(false) }

    LazyColumn(Modifier.fillMaxSize().padding(20.dp)) {
        item {
            ScreenTitle("More")
            MenuRow("My subscription") { go(Tab.Plan) }
            MenuRow("Devices") { go(Tab.Devices) }
            MenuRow("Payments") { go(Tab.Payments) }
            MenuRow("Settings") { go(Tab.Settings) }
            MenuRow("Help") { go(Tab.Help) }
            MenuRow("Terms of service") { openPage("/terms") }
            MenuRow("Sign out") { ask = true }
            if (ask) {
                // Both buttons and dismissal set ask to false first, and only the confirm button
                // then calls signOut.
                AlertDialog(
                    onDismissRequest = { ask = false },
                    containerColor = Card,
                    confirmButton = {
                        TextButton(onClick = {
                            ask = false
                            signOut()
                        }) { Text("Sign out", color = Bad) }
                    },
                    dismissButton = { TextButton(onClick = { ask = false }) { Text("Cancel", color = Cyan) } },
                    text = { Text("Sign out of this device?", color = Color.White) },
                )
            }
        }
    }
}
