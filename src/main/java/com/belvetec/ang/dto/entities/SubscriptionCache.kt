/*
 * A subscription paired with the guid it is stored under, as decodeSubscriptions returns it.
 */
package com.belvetec.ang.dto.entities

data class SubscriptionCache(val guid: String, val subscription: SubscriptionItem)
