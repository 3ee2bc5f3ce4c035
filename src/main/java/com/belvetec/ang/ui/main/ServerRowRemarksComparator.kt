/*
 * Orders server rows by remarks ignoring case; Locale.ROOT keeps the order independent of device
 * locale.
 */
package com.belvetec.ang.ui.main

import java.util.Locale

class ServerRowRemarksComparator : Comparator<ServerRowUiModel> {
    override fun compare(a: ServerRowUiModel, b: ServerRowUiModel): Int =
        compareValues(a.remarks.lowercase(Locale.ROOT), b.remarks.lowercase(Locale.ROOT))
}
