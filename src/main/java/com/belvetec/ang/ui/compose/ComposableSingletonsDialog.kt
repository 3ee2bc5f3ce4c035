/*
 * Holds one prebuilt composable that draws the delete drawable as an 18 dp icon, handed out
 * through a getter so callers reuse the same lambda instead of creating one per use.
 */
package com.belvetec.ang.ui.compose

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import com.belvetec.ang.R

/**
 * Cached composable lambdas used by the dialogs.
 */
object ComposableSingletonsDialog {
    /**
     * The null content description marks the icon as decorative to accessibility services, so any
     * spoken label has to come from the enclosing control.
     */
    private val deleteIcon: @Composable () -> Unit = {
        Icon(
            painter = painterResource(R.drawable.ic_delete_24dp),
            contentDescription = null,
            modifier = Modifier.size(18.dp),
        )
    }

    /**
     * Getter of the lambda expression
     */
    fun getDeleteIcon(): @Composable () -> Unit = deleteIcon
}
