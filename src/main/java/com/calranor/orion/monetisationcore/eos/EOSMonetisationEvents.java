/*
 * Callbacks for the EOS monetisation flow, one for each outcome: initialisation, login, logout,
 * ownership check, purchase, validation in two forms, completion and inventory. All but the
 * ownership check pass an int result code and a message.
 */
package com.calranor.orion.monetisationcore.eos;

public interface EOSMonetisationEvents
{
    void OnEOSInitialisedListener(int InResultCode, String InMessage);

    void OnEOSLoginListener(int InResultCode, String InMessage);

    void OnEOSLogoutListener(int InResultCode, String InMessage);

    void OnProductOwnershipCheckedListener(String InSkuId, boolean InOwned);

    void OnProductPurchasedListener(int InResultCode, String InMessage, String InPurchaseData);

    void OnValidatePurchaseListener(int InResultCode, String InMessage, String InDetail);

    void OnValidatePurchaseV2Listener(int InResultCode, String InMessage, String InDetail);

    void OnPurchaseCompletedListener(int InResultCode, String InMessage, String InDetail);

    void OnInventoryReceivedListener(int InResultCode, String InMessage, String InDetail);
}
