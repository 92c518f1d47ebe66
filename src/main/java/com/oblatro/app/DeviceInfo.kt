/*
 * Holds one registered device's id, name, platform and last-used text.
 */
package com.oblatro.app

data class DeviceInfo(val id: String, val name: String, val platform: String, val lastUsed: String)
