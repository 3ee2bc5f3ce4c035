package com.belvetec.ang.dto

/** A server group on the Configs tab: a subscription ([id] = its guid) or the ungrouped servers (""). */
data class GroupMapItem(val id: String, val remarks: String)
