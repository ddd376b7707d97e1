/*
 * Billing object for the one-time no-ads purchase. The purchase id and license key come from
 * string resources. The subscription tag and type are null, so onProductPurchased never reports a
 * subscription for this object. Both resource reads need the weakly held Context to still be
 * alive.
 */
package com.dalrelio.puzzlekids.billing.purchases;

import android.content.Context;

import com.dalrelio.puzzlekids.R;
import com.dalrelio.puzzlekids.billing.BillingCore;
import com.dalrelio.puzzlekids.billing.subscribe.SubscribeType;

public class NoAdsPurchases extends BillingCore{


    public NoAdsPurchases(Context context) {
        super(context);
    }

    @Override
    protected BillingHandler getListener() {
        return new BillingHandler();
    }

    @Override
    protected String getSubscribeTag() {
        return null;
    }

    @Override
    protected String getPurchasesTag() {
        return this.context.get().getString(R.string.PURCHASE_NO_AD);
    }

    @Override
    protected SubscribeType getSubscribeType() {
        return null;
    }

    @Override
    protected String getLicenseKey() {
        return this.context.get().getString(R.string.license_key);
    }
}
