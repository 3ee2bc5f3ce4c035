/*
 * Holds the delete and save icon lambdas for a custom-config server screen as single shared
 * instances. Each one looks up its drawable and accessible label when composed, so the label
 * follows the active locale.
 */
package com.belvetec.ang.ui.server

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource

import com.belvetec.ang.R

internal object ComposableSingletonsServerCustomConfigActivity {
  val deleteIcon: @Composable () -> Unit =
          @Composable {
            Icon(painter = painterResource(R.drawable.ic_delete_24dp), contentDescription = stringResource(R.string.acc_delete))
      }

  val saveIcon: @Composable () -> Unit =
          @Composable {
            Icon(painter = painterResource(R.drawable.ic_fab_check), contentDescription = stringResource(R.string.acc_save))
      }
}
