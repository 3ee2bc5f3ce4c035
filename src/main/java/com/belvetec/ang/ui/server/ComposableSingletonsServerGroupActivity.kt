/*
 * Provides one shared instance each of the delete and save icons for a server group screen. They
 * use the same drawables and accessible labels as the icon objects of the other server screens.
 */
package com.belvetec.ang.ui.server

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource

import com.belvetec.ang.R

internal object ComposableSingletonsServerGroupActivity {
  val deleteIcon: @Composable () -> Unit =
          @Composable {
            Icon(painter = painterResource(R.drawable.ic_delete_24dp), contentDescription = stringResource(R.string.acc_delete))
      }

  val saveIcon: @Composable () -> Unit =
          @Composable {
            Icon(painter = painterResource(R.drawable.ic_fab_check), contentDescription = stringResource(R.string.acc_save))
      }
}
