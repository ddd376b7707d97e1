/*
 * Creates the billing object for each product kind: getSubscribe returns a SubscribeMonth whatever
 * type is given, and getPurchases returns a NoAdsPurchases. Each needs init before use.
 */
package com.dalrelio.puzzlekids.billing;

import android.content.Context;

import com.dalrelio.puzzlekids.billing.purchases.NoAdsPurchases;
import com.dalrelio.puzzlekids.billing.subscribe.SubscribeMonth;
import com.dalrelio.puzzlekids.billing.subscribe.SubscribeType;

public class BillingFactory {
    public static BillingCore getSubscribe(SubscribeType type,Context context)
    {
        return new SubscribeMonth(context);
    }
    public static BillingCore getPurchases(Context context)
    {
        return new NoAdsPurchases(context);
    }
}
