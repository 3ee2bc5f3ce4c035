/*
 * Serves as a switch callback: it copies the cached subscription with only enabled changed, then
 * hands the copy to the view model under the cached guid.
 */
package com.belvetec.ang.ui.subscription

import com.belvetec.ang.dto.entities.SubscriptionCache

internal class SubEnabledToggleListener(val subCache: SubscriptionCache,
                                        val viewModel: SubscriptionsViewModel) : (Boolean) -> Unit {

    override fun invoke(enabled: Boolean) {
        val newSub = subCache.subscription.copy(enabled = enabled)
        viewModel.update(subCache.guid, newSub)
    }

}
