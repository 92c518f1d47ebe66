/*
 * Shows subscription details from a server JSON object, with allowed deciding whether the package,
 * days and expiry rows or the denial reason appear.
 */
package com.oblatro.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

@Composable
fun ColumnScope.SubscriptionStatusContent(allowed: Boolean, s: JSONObject) {
    // Branches are tried in order, so an access of "TRIAL_EXPIRED" yields "Free trial ended"
    // before the broader EXPIRED check would call it "Expired".
    val status = when {
        allowed && s.optBoolean("is_trial") -> "Free trial active"
        allowed -> "Active"
        s.optString("access") == "TRIAL_EXPIRED" -> "Free trial ended"
        s.optString("access").contains("EXPIRED") -> "Expired"
        else -> "No package"
    }
    KV("Status", status, if (allowed) Ok else Bad)
    if (allowed) {
        KV("Package", s.optString("plan", "—"))
        KV("Days remaining", s.optInt("days_remaining").toString())
        // An empty expires_at becomes null before it reaches day().
        KV("Expires", day(s.optString("expires_at").takeIf { it.isNotEmpty() }))
    }
    KV("Devices", "${s.optInt("devices_used")} / ${s.optInt("device_limit")}")
    // Skip empty reasons and the literal "null" string
    if (!allowed) s.optString("reason").takeIf { it.isNotEmpty() && it != "null" }
        ?.let { Text(it, color = Muted, fontSize = 13.sp, modifier = Modifier.padding(top = 6.dp)) }
}
