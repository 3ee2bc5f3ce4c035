package com.belvetec.ang.ui.main

import com.belvetec.ang.dto.entities.ProfileItem

/**
 * Holds the callbacks for a server row. edit accepts a null ProfileItem.
 */
class ServerRowActions(
    val onSelect: (String) -> Unit,
    val onEdit: (String, ProfileItem?) -> Unit,
    val onShare: (String, ProfileItem) -> Unit,
    val onMore: (String, ProfileItem) -> Unit,
    val onRemove: (String, String) -> Unit,
)
