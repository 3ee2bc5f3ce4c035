/*
 * Holds a trial offer as two integers, days and gb.
 */
package com.belvetec.ang.ui.main

data class TrialOffer(
    val days: Int,
    val gb: Int,
)
