package com.raltalor.purple.android.kiosk.purple.purchases;

/**
 * A store receipt of a product, with its signature; known by the product id.
 */
public class ReceiptSource implements PurchaseSource {

    private final String receipt;
    private final String signature;
    private final String productId;

    /**
     * Three Strings in this order. Swapping them still compiles.
     */
    public ReceiptSource(String receipt, String signature, String productId) {
        this.receipt = receipt;
        this.signature = signature;
        this.productId = productId;
    }

    public String getReceipt() {
        return receipt;
    }

    public String getSignature() {
        return signature;
    }

    @Override
    public String getSourceId() {
        // The product id is the source id, so receipts of one product share one entry.
        return productId;
    }
}
