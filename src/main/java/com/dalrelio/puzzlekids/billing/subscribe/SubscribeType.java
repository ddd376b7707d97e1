/*
 * Subscription kinds: SubscribeMonth reports MONTH, and NoAdsPurchases returns null instead.
 */
package com.dalrelio.puzzlekids.billing.subscribe;

public enum SubscribeType {
    MONTH,NONE
}
