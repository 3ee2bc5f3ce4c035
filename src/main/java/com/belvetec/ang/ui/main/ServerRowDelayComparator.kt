/*
 * Orders server rows by ascending test delay; zero or negative delays count as Long.MAX_VALUE, so
 * those rows sort last.
 */
package com.belvetec.ang.ui.main

class ServerRowDelayComparator : Comparator<ServerRowUiModel> {
    override fun compare(a: ServerRowUiModel, b: ServerRowUiModel): Int {
        val pingA = if (a.testDelayMillis > 0) a.testDelayMillis else Long.MAX_VALUE
        val pingB = if (b.testDelayMillis > 0) b.testDelayMillis else Long.MAX_VALUE
        return compareValues(pingA, pingB)
    }
}
