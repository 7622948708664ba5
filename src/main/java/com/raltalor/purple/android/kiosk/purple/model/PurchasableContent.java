package com.raltalor.purple.android.kiosk.purple.model;

/**
 * Content the user can buy: its store product and the content it gives access to.
 */
public interface PurchasableContent {

    String getProductId();

    String getContentId();
}
