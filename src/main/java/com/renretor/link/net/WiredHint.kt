package com.renretor.link.net

import android.content.Context
import android.hardware.usb.UsbAccessory

/**
 * Pairing hint a USB accessory can carry in its serial or description string: the receiver's
 * certificate fingerprint, its LAN host(s), its name and whether it multiplexes.
 */
data class WiredHint(val fingerprint: String?, val hosts: List<String>, val name: String?,  val mux: Boolean = false) {

    /** True when the string carried nothing usable. */
    fun isEmpty(): Boolean = fingerprint == null && hosts.isEmpty() && name == null && !mux

    /** Persist this hint. */
    fun save(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString(KEY_FP, fingerprint)
            .putString(KEY_HOSTS, hosts.joinToString(","))
            .putString(KEY_NAME, name)
            .putBoolean(KEY_MUX, mux)
            .apply()
    }

    companion object {
        private const val PREFS = "wired_hint"
        private const val KEY_FP = "fp"
        private const val KEY_HOSTS = "hosts"
        private const val KEY_NAME = "name"
        private const val KEY_MUX = "mux"

        /**
         * Best-effort hint off a connected accessory, whichever string carries it.
         *
         * Reads [UsbAccessory.getSerial] first, then the description; a failure reading the description collapses to an empty [WiredHint].
         * A non-empty hint from the serial wins, otherwise the description decides.
         */
        fun of(accessory: UsbAccessory): WiredHint {
            // A failure reading the serial becomes null here, so the description is still tried
            // instead of the whole call failing.
            val fromSerial = runCatching { parse(accessory.serial) }.getOrNull()
            // An empty hint from the serial does not win, so a serial without pairing keys falls
            // through to the description.
            if (fromSerial != null && !fromSerial.isEmpty()) return fromSerial
            return runCatching { parse(accessory.description) }.getOrNull() ?: WiredHint(null, emptyList(), null)
        }

        /**
         * Parses a `fp=…;ip=…;name=…;mux=…` string, whitespace-tolerant, ignoring unknown keys and forgiving of absent ones.
         * A null or blank string gives an empty hint.
         */
        fun parse(description: String?): WiredHint {
            if (description.isNullOrBlank()) return WiredHint(null, emptyList(), null)
            val map = HashMap<String, String>()
            for (part in description.split(';')) {
                val i = part.indexOf('=')
                // Skips parts with no '=' or an empty key. Splitting at the first '=' lets a value
                // contain '='. A repeated key keeps its last value.
                if (i <= 0) continue
                map[part.substring(0, i).trim()] = part.substring(i + 1).trim()
            }
            val fp = map["fp"]?.takeIf { it.isNotBlank() }
            // For example, "ip=a, ,b" gives hosts [a, b].
            val hosts = map["ip"]?.let { ips ->
                ips.split(',').map { it.trim() }.filter { it.isNotBlank() } } ?: emptyList()
            val name = map["name"]?.takeIf { it.isNotBlank() }
            // Only the exact value "1" enables mux, so "true" gives false.
            val mux = map["mux"] == "1"
            return WiredHint(fp, hosts, name, mux)
        }

        /** Load the persisted hint (empty when none). */
        fun load(context: Context): WiredHint {
            val p = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            val fp = p.getString(KEY_FP, null)?.takeIf { it.isNotBlank() }
            // Splitting on ',' matches save(), and parse() never yields a host containing a comma.
            val hosts = p.getString(KEY_HOSTS, null)?.split(',')?.filter { it.isNotBlank() } ?: emptyList()
            val name = p.getString(KEY_NAME, null)?.takeIf { it.isNotBlank() }
            val mux = p.getBoolean(KEY_MUX, false)
            return WiredHint(fp, hosts, name, mux)
        }
    }
}
