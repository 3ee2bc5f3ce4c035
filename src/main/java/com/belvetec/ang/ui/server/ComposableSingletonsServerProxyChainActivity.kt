/*
 * Collects the composable pieces of a proxy chain screen as single shared instances: delete, save
 * and add-member icons, a header for the member list, and a remove icon. Each lambda reads its
 * string and drawable resources only when composed, so labels match the current locale.
 */
package com.belvetec.ang.ui.server

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.belvetec.ang.R

internal object ComposableSingletonsServerProxyChainActivity {
  val deleteIcon: @Composable () -> Unit =
          @Composable {
            Icon(painter = painterResource(R.drawable.ic_delete_24dp), contentDescription = stringResource(R.string.acc_delete))
      }

  val saveIcon: @Composable () -> Unit =
          @Composable {
            Icon(painter = painterResource(R.drawable.ic_fab_check), contentDescription = stringResource(R.string.acc_save))
      }

  val addMemberIcon: @Composable () -> Unit =
          @Composable {
            Icon(painter = painterResource(R.drawable.ic_add_24dp), contentDescription = stringResource(R.string.acc_add_member))
      }

  /**
   * The LazyItemScope receiver lets this header be passed directly as an item's content in a lazy
   * list. It is padded on the start, top and bottom only, with no end padding.
   */
  val membersHeader: @Composable (LazyItemScope.() -> Unit) =
          @Composable {
        Text(
                text = stringResource(R.string.server_proxy_chain_members),
                modifier = Modifier.padding(start = 16.dp, top = 8.dp, bottom = 8.dp),
                style = MaterialTheme.typography.bodyLarge,
        )
      }

  val removeIcon: @Composable () -> Unit =
          @Composable {
            // This reuses the icon of deleteIcon but reads its accessible label from
            // acc_remove, so changing one label leaves the other untouched.
            Icon(painter = painterResource(R.drawable.ic_delete_24dp), contentDescription = stringResource(R.string.acc_remove))
      }
}
