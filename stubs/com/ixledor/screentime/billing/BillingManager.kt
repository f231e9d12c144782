// Stand-in for the store's billing service, which is not rebuilt here: every purchase request
// is answered unpaid (no purchase), and consuming a token is reported back as done.
package com.ixledor.screentime.billing

import android.app.Activity
import com.android.billingclient.api.Purchase

class BillingManager(activity: Activity, private val listener: BillingUpdatesListener) {

    interface BillingUpdatesListener {
        fun onBillingClientSetupFinished()
        fun onPurchasesUpdated(purchases: List<Purchase>)
        fun onConsumeFinished(token: String, result: Int)
    }

    init {
        listener.onBillingClientSetupFinished()
    }

    fun buyItem(sku: String) {
        listener.onPurchasesUpdated(emptyList())
    }

    fun consumeAsync(token: String) {
        listener.onConsumeFinished(token, BILLING_RESPONSE_OK)
    }

    companion object {
        const val BILLING_RESPONSE_OK = 0
    }
}
