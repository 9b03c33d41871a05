/* Stand-in for Google Play Billing (see BillingClient.java), not the library: only the members the app calls. */
package com.android.billingclient.api;

public final class InAppMessageParams {

    public interface InAppMessageCategoryId {
        int TRANSACTIONAL = 2;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        public Builder addInAppMessageCategoryToShow(int inAppMessageCategoryId) {
            return this;
        }

        public InAppMessageParams build() {
            return new InAppMessageParams();
        }
    }
}
