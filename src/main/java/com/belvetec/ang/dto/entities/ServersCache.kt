/*
 * A server's guid with its profile and test delay in milliseconds, 0 by default.
 */
package com.belvetec.ang.dto.entities

data class ServersCache(val guid: String, val profile: ProfileItem, val testDelayMillis: Long = 0L)
