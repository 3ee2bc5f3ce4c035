package com.belvetec.ang.ui.main

import com.belvetec.ang.dto.entities.ProfileItem

/** One server card's content. */
data class ServerRowUiModel(
    val guid: String,
    val profile: ProfileItem,
    val remarks: String,
    val description: String,
    val protocolDescription: String,
    val testDelayMillis: Long,
    val subscriptionInitial: String,
)

/** The rows of one group, sorted and filtered for display. */
data class ServerGroupUiState(val rows: List<ServerRowUiModel> = emptyList())
