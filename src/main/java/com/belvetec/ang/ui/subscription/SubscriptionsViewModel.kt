package com.belvetec.ang.ui.subscription

import android.app.Application
import com.belvetec.ang.dto.entities.SubscriptionCache
import com.belvetec.ang.dto.entities.SubscriptionItem
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.ui.base.BaseViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** The stored subscriptions, for the subscriptions screen. */
class SubscriptionsViewModel(application: Application) : BaseViewModel(application) {
    private val _subscriptions = MutableStateFlow(MmkvManager.decodeSubscriptions())
    val subscriptions: StateFlow<List<SubscriptionCache>> = _subscriptions.asStateFlow()

    fun update(guid: String, item: SubscriptionItem) {
        MmkvManager.encodeSubscription(guid, item)
        _subscriptions.value = MmkvManager.decodeSubscriptions()
    }
}
