package com.belvetec.ang.ui.main

import com.belvetec.ang.dto.entities.ProfileItem

/**
 * Holds the callbacks for a server row. edit, share and more accept a null ProfileItem.
 */
class ServerRowActions(
    val select: (String) -> Unit,
    val edit: (String, ProfileItem?) -> Unit,
    val share: (String, ProfileItem?) -> Unit,
    val more: (String, ProfileItem?) -> Unit,
    val remove: (String, String) -> Unit,
)
