package com.tool;

import java.util.ArrayList;
import java.util.List;

/** The purchases that the store reports as owned. */
public class Inventory {
    final List<Purchase> mPurchases = new ArrayList<Purchase>();

    public List<Purchase> getAllPurchases() {
        return new ArrayList<Purchase>(mPurchases);
    }
}
