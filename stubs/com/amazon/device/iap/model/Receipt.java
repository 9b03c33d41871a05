/* Stand-in for the Amazon Appstore SDK (see iap/PurchasingService.java), not the library: only the members the app calls. */
package com.amazon.device.iap.model;

import java.util.Date;

/**
 * Fixed receipt fields; PurchasingService.notifyFulfillment drops a receipt by matching its id and
 * CONSUMABLE type.
 */
public final class Receipt {
    private final String receiptId;
    private final String sku;
    private final ProductType productType;
    private final Date purchaseDate;
    private final boolean canceled;

    public Receipt(String receiptId, String sku, ProductType productType, Date purchaseDate, boolean canceled) {
        this.receiptId = receiptId;
        this.sku = sku;
        this.productType = productType;
        this.purchaseDate = purchaseDate;
        this.canceled = canceled;
    }

    public String getReceiptId() {
        return receiptId;
    }

    public String getSku() {
        return sku;
    }

    public ProductType getProductType() {
        return productType;
    }

    public Date getPurchaseDate() {
        return purchaseDate;
    }

    public boolean isCanceled() {
        return canceled;
    }
}
