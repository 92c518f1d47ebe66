package com.oblatro.app

import org.json.JSONObject

/**
 * http is 0 when no HTTP status applies, as with SESSION_NOT_SAVED.
 */
class ApiException(
    /** Error code, e.g. UNAUTHORIZED, AUTH_FAILED or the code sent by the server. */
    val code: String,
    message: String,
    val http: Int,
    val details: JSONObject? = null,
) : Exception(message)
