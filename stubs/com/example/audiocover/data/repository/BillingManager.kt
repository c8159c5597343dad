// STAND-IN: there is no app store here. This plain stand-in takes the place of the store's billing
// service; every purchase it is asked for is answered unpaid, so the entitlement stays Free.
package com.example.audiocover.data.repository

import com.example.audiocover.domain.model.EntitlementState
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

@Singleton
class BillingManager @Inject constructor() {
    private val _entitlement = MutableStateFlow(EntitlementState.Free)
    val entitlement: StateFlow<EntitlementState> = _entitlement.asStateFlow()

    /** Asks the stand-in store for Pro; it answers unpaid, so the entitlement stays Free. */
    fun simulatePremiumPurchase() {
        _entitlement.value = EntitlementState.Free
    }
}
