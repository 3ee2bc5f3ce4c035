/*
 * Holds the server that awaits delete confirmation, plus a Saver that stores it as a two-string
 * list so a pending prompt survives recreation.
 */
package com.belvetec.ang.ui.main

import androidx.compose.runtime.saveable.Saver

/** A server waiting for the user to confirm its removal. */
data class ServerDeleteTarget(val guid: String, val profileName: String) {
    companion object {
        /**
         * Null saves as null, and restore relies on the order written here: index 0 is the guid
         * and index 1 is the profile name.
         */
        val Saver: Saver<ServerDeleteTarget?, Any> = Saver(
            save = { it?.let { t -> arrayListOf(t.guid, t.profileName) } },
            restore = { value -> (value as List<*>).let { ServerDeleteTarget(it[0] as String, it[1] as String) } },
        )
    }
}
