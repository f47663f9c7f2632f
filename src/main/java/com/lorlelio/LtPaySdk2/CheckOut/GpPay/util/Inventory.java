package com.lorlelio.LtPaySdk2.CheckOut.GpPay.util;

import java.util.ArrayList;
import java.util.List;

/** The owned, unconsumed purchases an inventory query found. */
public class Inventory {

    private final List<Purchase> purchases = new ArrayList<Purchase>();

    void add(Purchase p) {
        purchases.add(p);
    }

    /** Never null; empty when nothing is owned. */
    public List<Purchase> getAllPurchases() {
        // A copy of the list, so changing it leaves the inventory unchanged; the Purchase objects
        // themselves are shared.
        return new ArrayList<Purchase>(purchases);
    }
}
