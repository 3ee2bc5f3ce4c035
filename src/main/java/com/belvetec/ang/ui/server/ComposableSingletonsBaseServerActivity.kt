/*
 * Keeps the composable lambdas for a server editing screen as fields of one object, so every use
 * passes the same lambda instance: a label for the fetch action, plus delete and save icons.
 * Strings and drawables are looked up from resources only when a lambda is composed.
 */
package com.belvetec.ang.ui.server

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource

import com.belvetec.ang.R

internal object ComposableSingletonsBaseServerActivity {
  /**
   * The RowScope receiver limits this label to row-shaped slots, such as the content of a Material
   * button.
   */
  val fetchLabel: @Composable (RowScope.() -> Unit) =
          @Composable {
        Text(text = stringResource(R.string.pinned_ca256_action_fetch))
      }

  val deleteIcon: @Composable () -> Unit =
          @Composable {
            Icon(painter = painterResource(R.drawable.ic_delete_24dp), contentDescription = stringResource(R.string.acc_delete))
      }

  val saveIcon: @Composable () -> Unit =
          @Composable {
            Icon(painter = painterResource(R.drawable.ic_fab_check), contentDescription = stringResource(R.string.acc_save))
      }
}
