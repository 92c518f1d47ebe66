package com.oblatro.app

/** A region from GET /api/public/v1/locations. */
data class Location(val id: String, val country: String, val city: String, val flag: String, val available: Boolean, val load: Int?, val premium: Boolean = false)
