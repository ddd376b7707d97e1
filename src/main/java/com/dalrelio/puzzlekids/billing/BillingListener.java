/*
 * Callbacks from BillingCore: the Callback methods fire after a purchase completes, and the
 * Initialized methods fire when ownership is found at startup.
 */
package com.dalrelio.puzzlekids.billing;

import com.dalrelio.puzzlekids.billing.subscribe.SubscribeType;

public interface BillingListener {
    void onPurchasesCallback();
    void onSubscribedCallback(SubscribeType type);
    void onPurchasesInitialized();
    void onSubscribedInitialized(boolean isSubscribed,SubscribeType type,String sku);
}
