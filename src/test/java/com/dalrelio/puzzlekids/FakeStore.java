/*
 * Stands in for the store's billing service under Robolectric. owns builds a dynamic proxy of
 * IInAppBillingService, attaches it to a Binder, and registers that binder as the result of
 * binding the store's billing intent. Every int method returns 0. getPurchases lists one purchase,
 * only for the matching type. Any other method returns an empty Bundle.
 */
package com.dalrelio.puzzlekids;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import java.lang.reflect.Proxy;
import java.util.ArrayList;

import androidx.test.core.app.ApplicationProvider;

/**
 * Answers as the store's billing service: one item of the given type ("inapp" or "subs") is owned.
 */
final class FakeStore {

    static void owns(String type, String productId) {
        Binder binder = new Binder();
        IInAppBillingService service = (IInAppBillingService) Proxy.newProxyInstance(
                IInAppBillingService.class.getClassLoader(), new Class<?>[]{IInAppBillingService.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("asBinder")) {
                        return binder;
                    }
                    // Zero is the billing success code, so support checks report OK.
                    if (method.getReturnType() == int.class) {
                        return 0;
                    }
                    Bundle answer = new Bundle();
                    if (method.getName().equals("getPurchases")) {
                        ArrayList<String> owned = new ArrayList<>();
                        // args[2] is the item type argument of getPurchases.
                        if (type.equals(args[2])) {
                            // A purchaseState of 0 marks the item as purchased.
                            owned.add("{\"productId\":\"" + productId + "\",\"purchaseState\":0}");
                        }
                        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", owned);
                    }
                    return answer;
                });
        // attachInterface makes queryLocalInterface return the proxy, so asInterface hands it back
        // directly.
        binder.attachInterface(service, "com.android.vending.billing.IInAppBillingService");
        Application app = ApplicationProvider.getApplicationContext();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "BillingService"), binder);
    }
}
