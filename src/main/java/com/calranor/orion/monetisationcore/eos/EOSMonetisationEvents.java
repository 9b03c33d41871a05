package com.calranor.orion.monetisationcore.eos;

public interface EOSMonetisationEvents
{
    void OnEOSInitialisedListener(int InResultCode, String result);

    void OnEOSLoginListener(int InResultCode, String result);

    void OnEOSLogoutListener(int InResultCode, String result);

    void OnProductOwnershipCheckedListener(String InSkuId, boolean InOwned);

    void OnProductPurchasedListener(int InResultCode, String InSkuId, String InPurchaseData);

    void OnValidatePurchaseListener(int InResultCode, String InPurchaseData, String InResult);

    void OnValidatePurchaseV2Listener(int InResultCode, String InPurchaseData, String InResult);

    void OnPurchaseCompletedListener(int InResultCode, String InPurchaseData, String InResult);

    void OnInventoryReceivedListener(int InResultCode, String InPurchaseData, String InResult);
}
