/*
 * Billing object for the monthly subscription. The subscription id and license key come from
 * string resources, and the type is MONTH. The purchase tag is null, so BillingHandler never fires
 * onPurchasesCallback for this object. Both resource reads need the weakly held Context to still
 * be alive.
 */
package com.dalrelio.puzzlekids.billing.subscribe;

import android.content.Context;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.dalrelio.puzzlekids.R;
import com.dalrelio.puzzlekids.billing.BillingCore;

public class SubscribeMonth extends BillingCore{
    public SubscribeMonth(Context context) {
        super(context);
    }

    @Override
    protected BillingProcessor.IBillingHandler getListener() {
        return new BillingHandler();
    }

    @Override
    protected String getSubscribeTag() {
        return this.context.get().getString(R.string.SUBSCRIBE_NO_AD_1_MONTH_ID);
    }

    @Override
    protected String getPurchasesTag() {
        return null;
    }

    @Override
    protected SubscribeType getSubscribeType() {
        return SubscribeType.MONTH;
    }

    @Override
    protected String getLicenseKey() {
        return context.get().getString(R.string.license_key);
    }
}
