/*
 * isComplexType marks the member-based types; nullIfBlank turns empty or whitespace strings into
 * null.
 */
package com.belvetec.ang.extension

import com.belvetec.ang.enums.EConfigType

fun EConfigType.isComplexType(): Boolean = this == EConfigType.POLICYGROUP || this == EConfigType.PROXYCHAIN

fun String?.nullIfBlank(): String? = if (isNullOrBlank()) null else this
