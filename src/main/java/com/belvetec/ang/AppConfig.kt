/*
 * Shared constants: the log tag and the keys of stored settings.
 */
package com.belvetec.ang

object AppConfig {
    const val TAG = "vv"
    const val PREF_CONFIRM_REMOVE = "pref_confirm_remove"
    const val PREF_SELECTED_SERVER = "pref_selected_server"
}
