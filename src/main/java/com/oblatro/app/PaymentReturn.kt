/*
 * Finishes a checkout return: a non-success result closes the payment on the server and shows a
 * note based on the returned status, while success polls until activation is reported. Both paths
 * end by clearing pendingPaymentId and incrementing refreshKey.
 */
package com.oblatro.app

import kotlinx.coroutines.delay

internal suspend fun MainActivity.handlePaymentReturn(result: String, id: String?) {
    if (result != "success") {
        if (id != null) {
            // Any result other than "failed" is sent as "cancelled"; a failed call yields a null
            // status.
            val status = io { vpn.api.closePayment(id, if (result == "failed") "failed" else "cancelled") }
                .getOrNull()
                ?.optString("status")
            setPayNote(
                when {
                    status == "succeeded" -> "Payment confirmed by Yoco. Your package is active."
                    status == "pending" -> "We couldn't confirm the payment status yet. Check Payment history shortly."
                    result == "failed" -> "The payment did not go through. You were not charged."
                    else -> "Checkout cancelled. You were not charged."
                },
            )
        }
        pendingPaymentId = null; refreshKey++
        return
    }
    var active = false
    // Poll up to six times, five seconds apart, until the payment is activated.
    for (attempt in 0 until 6) {
        val r = io { vpn.api.confirmPayments() }.getOrNull()
        // A failed call gives a null r, which counts as not activated.
        if (r?.optBoolean("activated") == true) {
            active = true
            break
        }
        // The delay also runs after the sixth try, so giving up takes about 30 seconds.
        delay(5000)
    }
    setPayNote(
        if (active) "Payment confirmed by Yoco. Your package is active."
        else "Payment is still pending with Yoco. It will appear here once Yoco confirms it.",
    )
    pendingPaymentId = null; refreshKey++
}
