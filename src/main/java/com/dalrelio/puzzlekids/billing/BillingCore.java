/*
 * Wraps a BillingProcessor for one in-app product. Subclasses supply the license key, the
 * subscription and purchase ids, the subscription type and the handler. init must run first,
 * because it stores the BillingListener and creates the processor. Until then subscribe, purchase
 * and release do nothing, while updateSubscribe and handelResult need the processor to exist. The
 * inner BillingHandler turns processor events into listener calls by comparing product ids with
 * the subclass tags. The Context is held through a WeakReference, and the subclass getters read
 * it, so it must still be reachable when they run.
 */
package com.dalrelio.puzzlekids.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.dalrelio.puzzlekids.billing.subscribe.SubscribeType;

import java.lang.ref.WeakReference;

public abstract class BillingCore {

    protected WeakReference<Context> context;
    private BillingProcessor bp;
    private BillingListener billingListener;

    public BillingCore(Context context) {
        this.context = new WeakReference<>(context);
    }

    public void init(BillingListener billingListener)
    {
        this.billingListener=billingListener;
        bp=new BillingProcessor(this.context.get(),getLicenseKey(),getListener());
    }
    public void release()
    {
        if(bp!=null)
        {
            bp.release();
        }
    }
    public void subscribe(Activity activity)
    {
        if(bp!=null)
        {
            bp.subscribe(activity,getSubscribeTag());
        }
    }
    public void purchase(Activity activity)
    {
        if(bp!=null)
        {
            bp.purchase(activity,getPurchasesTag());
        }
    }
    /**
     * Does nothing when the processor reports that subscription updates are unsupported; otherwise
     * it switches from oldSku to this subclass's subscription id.
     */
    public void updateSubscribe(Activity activity, String oldSku)
    {
        if(bp.isSubscriptionUpdateSupported())
        {
            bp.updateSubscription(activity,oldSku,getSubscribeTag());
        }
    }
    /**
     * Forwards an activity result to the processor; the returned flag says whether the processor
     * handled that request.
     */
    public boolean handelResult(int requestCode, int resultCode, Intent intent)
    {
        return bp.handleActivityResult(requestCode,resultCode,intent);
    }
    protected abstract BillingProcessor.IBillingHandler getListener();
    protected abstract String getSubscribeTag();
    protected abstract String getPurchasesTag();
    protected abstract SubscribeType getSubscribeType();
    protected abstract String getLicenseKey();
    /**
     * A null tag never matches, because productId.equals(null) is false, so a subclass that has no
     * subscription tag gets no subscription callback, and likewise for purchases.
     */
    public class BillingHandler implements BillingProcessor.IBillingHandler
    {
        @Override
        public void onProductPurchased(String productId, TransactionDetails details) {
            if(productId.equals(getSubscribeTag()))
            {
                if(billingListener!=null)
                    billingListener.onSubscribedCallback(getSubscribeType());
            }
            if(productId.equals(getPurchasesTag()))
            {
                if(billingListener!=null)
                    billingListener.onPurchasesCallback();
            }
        }

        @Override
        public void onPurchaseHistoryRestored() {

        }

        @Override
        public void onBillingError(int errorCode, Throwable error) {

        }

        /**
         * Reports ownership only when loadOwnedPurchasesFromGoogle returns true; the subscription
         * state is then always reported, and the purchase only if it is owned.
         */
        @Override
        public void onBillingInitialized() {
            if(bp.loadOwnedPurchasesFromGoogle())
            {
                if(billingListener!=null)
                    billingListener.onSubscribedInitialized( bp.isSubscribed(getSubscribeTag()),getSubscribeType(),getSubscribeTag());
                if(bp.isPurchased(getPurchasesTag()))
                {
                    if(billingListener!=null)
                        billingListener.onPurchasesInitialized();
                }
            }
        }
    }
}
