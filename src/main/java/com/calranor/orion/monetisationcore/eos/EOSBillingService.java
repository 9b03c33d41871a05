/*
 * Connects a game's billing calls to the EOS SDK and to a native library. Request methods check
 * the initialised flag and then post a native call to eosThread. The native side answers through
 * the public On callbacks, which reshape payloads into JSON and pass them to the
 * EOSMonetisationEvents listener. Entitlement validation, redemption and ownership requests are
 * queued as tasks on a one-thread executor, so those tasks run one after another. The six-argument
 * initialise must run first: it creates eosThread and sets initialised, and guarded methods return
 * early until then. Many IBillingService members only log that they are not implemented.
 */
package com.calranor.orion.monetisationcore.eos;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.evrivel.mobile.eossdk.EOSSDK;
import com.evrivel.mobile.eossdk.R;
import com.calranor.orion.monetisationcore.Utils;
import com.calranor.orion.monetisationcore.billing.IBillingService;
import com.calranor.orion.monetisationcore.product.GoogleProduct;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EOSBillingService implements IBillingService {

    /**
     * Stays null until the six-argument initialise passes its protocol-scheme check; every method
     * that posts work dereferences it.
     */
    private EOSThread eosThread = null;
    /**
     * Codes this class reports when it fails on its own; 0 is also what the network callbacks
     * compare their error value against to mean success.
     */
    private final int eosSuccessCode = 0;
    private final int eosErrorCode = 1;
    private final int eosPlatformCreationFailedCode = 2;
    /**
     * A validation error with this value is reported as "no entitlements" with an empty payload
     * instead of the task's own message and response.
     */
    private final int eosEntitlementNotFoundCode = 18;
    private final EOSMonetisationEvents monetisationEvents;
    /**
     * Written inside the task posted to eosThread, so it is still false after initialise returns
     * and stays false until that task has run; finalise clears it.
     */
    private boolean initialised;
    /**
     * A single worker, so each validation, redeem or ownership task waits for the one before it to
     * finish running.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public EOSBillingService(EOSMonetisationEvents monetisationEvents) {
        this.monetisationEvents = monetisationEvents;
    }

    /**
     * Shared logger for the IBillingService members this store does not support; it only logs and
     * sends no callback to any listener.
     */
    private void NotImplementedMessage(String method) {
        Utils.LogError("[EOSBillingService] " + method + " not implemented");
    }

    /**
     * Reads the label from the package manager; any exception yields "unknown" so native
     * Initialise still receives a non-null name.
     */
    private String getAppName(Activity activity) {
        try {
            PackageManager pm = activity.getPackageManager();
            ApplicationInfo applicationInfo = activity.getApplicationInfo();
            return pm.getApplicationLabel(applicationInfo).toString();
        } catch (Exception e) {
            return "unknown";
        }
    }

    /**
     * Reads the installed package's versionName, which is passed to native Initialise along with
     * the app label; any exception yields "unknown".
     */
    private String getVersionName(Activity activity) {
        try {
            PackageManager pm = activity.getPackageManager();
            PackageInfo packageInfo = pm.getPackageInfo(activity.getPackageName(), 0);

            return packageInfo.versionName;
        } catch (Exception e) {
            return "unknown";
        }
    }

    /**
     * Callback for the method queryInventory. The received data and errors (if any) are sent to
     * the native side. The product info json is enriched to match the expected format of the one in the google product.
     *
     * @param resultCode the error code
     * @param msg        a short description of the returned error code
     * @param detail     a json list of the products and their metadata
     */
    public void OnInventoryReceived(int resultCode, String msg, String detail) {
        try {
            // Parses each EOS product, converts it with GoogleProduct.fromEosJson and serialises
            // it again. For example, a detail holding two product objects becomes a two-element
            // array of GoogleProduct JSON.
            JSONArray productsArray = new JSONArray(detail);
            List<GoogleProduct> products = new ArrayList<>();
            for (int i = 0; i < productsArray.length(); i++) {
                JSONObject productJson = productsArray.getJSONObject(i);
                products.add(GoogleProduct.fromEosJson(productJson));
            }

            JSONArray jsonArray = new JSONArray();
            for (GoogleProduct product : products) {
                jsonArray.put(product.toJson());
            }
            detail = jsonArray.toString();
        } catch (JSONException e) {
            // Any parse or conversion failure drops the incoming resultCode and sends eosErrorCode
            // with the untouched original detail.
            monetisationEvents.OnInventoryReceivedListener(eosErrorCode, "Failed to parse product json from EOS: " + e.getMessage(), detail);
            return;
        }
        // Reached only after a full conversion; detail now holds the rewritten array, while
        // resultCode and msg pass through unchanged.
        monetisationEvents.OnInventoryReceivedListener(resultCode, msg, detail);
    }

    /**
     * Callback for the method login.
     *
     * @param resultCode the error code
     * @param msg        a short description of the returned error code
     */
    public void OnLoginCompleted(int resultCode, String msg) {
        // Passes the result straight through, with no mapping of EOS codes.
        monetisationEvents.OnEOSLoginListener(resultCode, msg);
    }

    /**
     * Callback for the method logout.
     *
     * @param resultCode the error code
     * @param msg        a short description of the returned error code
     */
    public void OnLogoutCompleted(int resultCode, String msg) {
        monetisationEvents.OnEOSLogoutListener(resultCode, msg);
    }

    /**
     * Handler for the ownership token.
     */
    public void OnOwnershipTokenReceived(String token, String productId) {
        // An empty token reports the requested product as not owned and skips the network request.
        if (token.isEmpty()) {
            monetisationEvents.OnProductOwnershipCheckedListener(productId, false);
            return;
        }

        // The request body carries one field, "jwt", holding the token.
        JSONObject ownershipReqJson = new JSONObject();
        try {
            ownershipReqJson.put("jwt", token);
        } catch (JSONException e) {
            Utils.LogError("[EOSBillingService] OnOwnershipTokenReceived: Failed to create JSON for ownership token: " + e.getMessage());

            monetisationEvents.OnProductOwnershipCheckedListener(productId, false);
        }

        // The request is queued on the executor; the lambda decides ownership from the task's
        // error value and response object.
        executor.execute(new HoustonEOSProductOwnership(ownershipReqJson.toString(), monetisationEvents, (response, error, msg) -> {
            // Any non-zero error reports only the requested productId as not owned.
            if (error != eosSuccessCode) {
                monetisationEvents.OnProductOwnershipCheckedListener(productId, false);
            } else {
                try {
                    JSONArray entitlementArray = response.getJSONArray("entitlements");
                    // An empty entitlements list is also reported as not owned for the requested
                    // id.
                    if (entitlementArray.length() == 0) {
                        monetisationEvents.OnProductOwnershipCheckedListener(productId, false);
                        return;
                    }

                    // Each entitlement is reported under its own catalogItemId with its owned
                    // flag. A response with two entitlements therefore fires the listener twice,
                    // keyed by those ids rather than by productId.
                    for (int i = 0; i < entitlementArray.length(); i++) {
                        JSONObject entitlement = entitlementArray.getJSONObject(i);
                        monetisationEvents.OnProductOwnershipCheckedListener(
                                entitlement.getString("catalogItemId"),
                                entitlement.getBoolean("owned"));
                    }
                } catch (JSONException e) {
                    // If a field is missing partway through the loop, the entitlements before it
                    // have already been reported; productId is then also reported as not owned.
                    Utils.LogError("[EOSBillingService] OnOwnershipTokenReceived: Failed to parse ownership response: " + e.getMessage());

                    monetisationEvents.OnProductOwnershipCheckedListener(productId, false);
                }
            }
        }));
    }

    /**
     * Callback for the method purchase.
     *
     * @param resultCode           the error code
     * @param msg                  a short description of the returned error code
     * @param ubisoftTransactionId the transaction ID
     * @param productId            the product ID
     * @param catalogItemId        the catalog item ID
     * @param price                the formatted price
     * @param priceDecimal         the price as a number
     * @param priceCurrency        the price currency
     */
    public void OnProductPurchased(int resultCode, String msg, String ubisoftTransactionId, String productId, String catalogItemId, String price, double priceDecimal, String priceCurrency) {
        try {
            // Builds a one-element JSON array tagged with source "eos" and sends it as the
            // purchase detail with the native resultCode and msg.
            JSONArray componentsProductArray = new JSONArray();
            JSONObject componentProduct = new JSONObject();

            componentProduct.put("ubisoftTransactionId", ubisoftTransactionId);
            componentProduct.put("productId", productId);
            componentProduct.put("catalogItemId", catalogItemId);
            componentProduct.put("price", price);
            componentProduct.put("priceDecimal", priceDecimal);
            componentProduct.put("priceCurrency", priceCurrency);
            componentProduct.put("source", "eos");

            componentsProductArray.put(componentProduct);

            monetisationEvents.OnProductPurchasedListener(resultCode, msg, componentsProductArray.toString());
        } catch (JSONException e) {
            // org.json throws here if, for example, priceDecimal is NaN or infinite; the listener
            // then gets eosErrorCode and an empty detail.
            monetisationEvents.OnProductPurchasedListener(eosErrorCode, "Failed to create JSON for purchase: " + e.getMessage(), "");
        }
    }

    /**
     * Handler for the purchase event.
     *
     * @param resultCode the error code
     * @param msg        a short description of the returned error code
     * @param detail     (optional) the callback's payload
     */
    public void OnPurchaseCompleted(int resultCode, String msg, String detail) {
        // Also the final report of OnValidateEntitlementForPurchase, on the validation and redeem
        // paths and on their failures.
        monetisationEvents.OnPurchaseCompletedListener(resultCode, msg, detail);
    }

    /**
     * Handler for the queryEntitlements callback (queryInventory).
     *
     * @param entitlementToken the entitlement token returned by the queryEntitlement callback.
     */
    public void OnValidateEntitlementForInventory(String entitlementToken) {
        // The validation task runs on the executor, and every outcome goes through
        // OnValidatePurchase, so both validate listeners fire.
        executor.execute(new HoustonEOSValidate(entitlementToken, monetisationEvents, (response, error, msg) -> {
            if (error != eosSuccessCode) {

                // An error of 18 becomes a fixed message with empty detail; any other error keeps
                // the task's message and the response text, or an empty string when the response
                // is null.
                if (error == eosEntitlementNotFoundCode) {
                    OnValidatePurchase(error, "No entitlements associated with the user.", "");
                } else {
                    OnValidatePurchase(error, msg, response != null ? response.toString() : "");
                }
            } else {
                // On success the validated response JSON is forwarded as text with code 0.
                OnValidatePurchase(eosSuccessCode, msg, response.toString());
            }
        }));
    }

    /**
     * Handler for the queryEntitlements callback(purchase).
     *
     * @param entitlementToken the entitlement token returned by the queryEntitlement callback.
     */
    public void OnValidateEntitlementForPurchase(String entitlementToken) {
        // Validates the entitlement and redeems it only when the response marks it consumable;
        // each path ends in one OnPurchaseCompleted call from this lambda or from the redeem
        // callback.
        executor.execute(new HoustonEOSValidate(entitlementToken, monetisationEvents, (response, error, msg) -> {

            if (error != eosSuccessCode) {
                OnPurchaseCompleted(error, msg, response != null ? response.toString() : "");
                return;
            }

            // A response without a boolean "consumable" field counts as a failure, not as a
            // non-consumable item.
            boolean isConsumable = false;
            try {
                isConsumable = response.getBoolean("consumable");
            } catch (JSONException e) {
                Utils.LogError("[EOSBillingService] OnValidateEntitlementForPurchase: Failed to parse entitlement JSON: " + e.getMessage());

                OnPurchaseCompleted(eosErrorCode, "Failed to parse entitlement JSON: " + e.getMessage(), "");
                return;
            }

            if (isConsumable) {
                // The redeem task goes onto the same executor, and its result replaces the
                // validation result in the report; it reuses the original entitlement token.
                executor.execute(new HoustonEOSRedeem(entitlementToken, monetisationEvents, ((redeemResponse, redeemError, redeemMsg) ->
                        OnPurchaseCompleted(redeemError, redeemMsg, redeemResponse.toString()))));
            } else {
                // A non-consumable is complete once validated; the validation response becomes the
                // detail and the message is empty.
                OnPurchaseCompleted(eosSuccessCode, "", response.toString());
            }
        }));
    }

    /**
     * Handler for the validate purchase event.
     *
     * @param resultCode the error code
     * @param msg        a short description of the returned error code
     * @param detail     (optional) the callback's payload
     */
    public void OnValidatePurchase(int resultCode, String msg, String detail) {
        // Sends identical arguments to both listener versions, the original first.
        monetisationEvents.OnValidatePurchaseListener(resultCode, msg, detail);
        monetisationEvents.OnValidatePurchaseV2Listener(resultCode, msg, detail);
    }


    /**
     * [[ IBillingService implementation ]]
     **/
    @Override
    public void acknowledgePurchase(String purchaseToken) {
        NotImplementedMessage("acknowledgePurchase");
    }

    @Override
    public void checkProductOwnership(String productId) {
        // Before the initialise task succeeds, the call is only logged and no ownership callback
        // fires, so callers receive no result at all.
        if (!initialised) {
            Utils.LogError("[EOSBillingService] checkProductOwnership: Cannot check product ownership, EOS not initialised");
            return;
        }

        // The native query is posted to eosThread rather than run on the caller's thread.
        eosThread.post(() -> QueryOwnership(productId));
    }

    @Deprecated
    @Override
    public void purchaseProduct(String productId) {
        // Logs only; purchases go through the five-argument purchaseProduct further down.
        Utils.LogError("[purchaseProduct] Wrong purchaseProduct called - use EpicStore purchaseProduct instead");
    }

    @Deprecated
    @Override
    public void queryInventory(List<String> productIds) {
        // Logs only; inventory is requested through queryInventory(boolean).
        Utils.LogError("[queryInventory] Wrong queryInventory called - use EpicStore queryInventory instead");
    }

    @Override
    public void consumePurchase(String productToken) {
        NotImplementedMessage("consumePurchase");
    }

    @Override
    public void getFeedDynamicStore() {
        NotImplementedMessage("getFeedDynamicStore");
    }

    @Override
    public void getProductsDynamicStore() {
        NotImplementedMessage("getProductsDynamicStore");
    }

    @Deprecated
    @Override
    public void initialise(android.app.Activity activity, int houstonGameId, String languageCode, boolean requestDynamicStore) {
        // Logs only; setup goes through the six-argument initialise below.
        Utils.LogError("[initialise] Wrong initialise called - use initialise that consumes epic store parameters");
    }

    public void initialise(android.app.Activity activity, String offlineJWT, String eosGameId, String deploymentId, String productId, String sandboxId) {
        // Call activity to get the protocol scheme from setup when the gradle.properties is populated
        String protocolScheme = activity.getString(R.string.eos_login_protocol_scheme);

        // For example, productId "AbC123" expects "eos.abc123". The string resource must equal
        // this exactly, or initialisation stops before any thread is created.
        String expectedProtocolScheme = ("eos." + productId).toLowerCase();

        // We check that the protocolScheme from the gradle.properties matches the one we expect to be returned
        if (!Objects.equals(expectedProtocolScheme, protocolScheme)) {
            Utils.LogError("[EOSBillingService] initialise: Missing 'EpicStoreClientID' - unexpected value read from gradle.properties. Expected: '" + expectedProtocolScheme + "', stored value was: '" + protocolScheme + "'.");

            monetisationEvents.OnEOSInitialisedListener(eosErrorCode, "Unexpected or missing EpicStoreClientID.");
            return;
        }

        // The thread is created only once the scheme check has passed, so a failed check leaves
        // eosThread null.
        eosThread = new EOSThread();
        eosThread.start();

        eosThread.post(() -> {
            // SDK init, native Initialise and CreatePlatform run in this order on eosThread; the
            // first failure reports code 1 or 2 and stops the sequence.
            EOSSDK.init(activity);
            // The flag is set before platform creation, so it stays true even when CreatePlatform
            // then returns false.
            initialised = Initialise(getAppName(activity), getVersionName(activity));

            if(!initialised) {
                monetisationEvents.OnEOSInitialisedListener(eosErrorCode, "Initialisation failed");
                return;
            }

            if (!CreatePlatform(offlineJWT, eosGameId, deploymentId, productId, sandboxId)) {
                monetisationEvents.OnEOSInitialisedListener(eosPlatformCreationFailedCode, "Platform creation failed");
                return;
            }

            monetisationEvents.OnEOSInitialisedListener(eosSuccessCode, "");
        });
    }

    @Override
    public boolean isStoreAvailable() {
        // Always false here, as is isSubscriptionSupported.
        return false;
    }

    @Override
    public void finalise() {
        // Native Shutdown is queued first, then the flag is cleared at once so guarded methods
        // stop posting, and eosThread.shutdown is called last.
        eosThread.post(this::Shutdown);

        initialised = false;
        eosThread.shutdown();
    }

    @Override
    public boolean isInitialised() {
        // Queries the native side directly instead of reading the initialised field.
        return IsInitialised();
    }

    @Override
    public boolean isSubscriptionSupported() {
        return false;
    }
    @Override
    public void showSubscriptionInAppMessage() {
        NotImplementedMessage("showSubscriptionInAppMessage");
    }

    @Override
    public void updateSubscription(String productId, String offerToken, String oldPurchaseToken, int replacementMode) {
        NotImplementedMessage("updateSubscription");
    }

    @Override
    public void getActiveSubscriptions() {
        NotImplementedMessage("getActiveSubscriptions");
    }

    @Override
    public void purchaseProductWithOffer(String productId, String offerToken) {
        NotImplementedMessage("purchaseProductWithOffer");
    }

    @Override
    public void setApplicationUsername(String applicationUsername) {
        NotImplementedMessage("setApplicationUsername");
    }

    @Override
    public void validatePurchase(String productId, String transactionId, String receipt, String token) {
        NotImplementedMessage("validatePurchase");
    }

    @Override
    public void validatePurchaseV2(String productId, String transactionId, String receipt, String token, String region, String extra) {
        NotImplementedMessage("validatePurchaseV2");
    }

    /**
     * [[ Codashop implementation ]]
     **/
    @Override
    public void codashopConsumeTransaction(String gameKey, String userId, String orderId) {
        NotImplementedMessage("codashopConsumeTransaction");
    }

    @Override
    public void codashopGetPendingTransactions(String gameKey, String userId) {
        NotImplementedMessage("codashopGetPendingTransactions");
    }

    @Override
    public void codashopSimulatePurchase(String gameKey, String userId, String sku, String price, String currency) {
        NotImplementedMessage("codashopSimulatePurchase");
    }

    @Override
    public void completePurchase(String purchaseToken, boolean consume) {
        NotImplementedMessage("completePurchase");
    }

    /**
     * [[ EOS Mobile Implementation ]]
     **/

    public boolean isLoggedIn() {
        // Returns false without calling native code until the initialise task has set the flag.
        if (!initialised) {
            return false;
        }

        return IsLoggedIn();
    }

    public void login() {
        if (!initialised) {
            Utils.LogError("[EOSBillingService] login: Cannot perform login, EOS not initialised");
            return;
        }

        eosThread.post(this::Login);
    }

    public void logout() {
        if (!initialised) {
            Utils.LogError("[EOSBillingService] logout: Cannot perform logout, EOS not initialised");
            return;
        }

        eosThread.post(this::Logout);
    }

    public void persistentLogin() {
        if (!initialised) {
            Utils.LogError("[EOSBillingService] persistentLogin: Cannot perform persistent login, EOS not initialised");
            return;
        }

        eosThread.post(this::PersistentLogin);
    }

    public void purchaseProduct(String productId, String offerId, String catalogNamespace, double price, String currencyCode) {
        if (!initialised) {
            Utils.LogError("[EOSBillingService] purchaseProduct: Cannot purchase product, EOS not initialised");
            return;
        }

        eosThread.post(() -> PurchaseProduct(productId, offerId, catalogNamespace, price, currencyCode));
    }

    public void resumeApplication() {
        // Unlike most request methods, resume and suspend post without checking initialised.
        eosThread.post(this::Resume);
    }

    public void startGameLoop(int tickDelayMs) {
        if (!initialised) {
            Utils.LogError("[EOSBillingService] startGameLoop: Cannot start game loop, EOS not initialised");
            return;
        }

        // The delay goes straight to eosThread.StartTick rather than being posted as a task.
        eosThread.StartTick(tickDelayMs);
    }

    public void suspendApplication() {
        eosThread.post(this::Suspend);
    }

    public void purchaseAndRedeemProduct(int productId, String offerId, String catalogNamespace, String catalogItemId, double price, String currencyCode, String gameId, String audienceId, String providerAudienceId) {
        if (!initialised) {
            Utils.LogError("[EOSBillingService] purchaseAndRedeemProduct: Cannot purchase and redeem product, EOS not initialised");
            return;
        }

        eosThread.post(() -> PurchaseAndRedeemProduct(productId, offerId, catalogNamespace, catalogItemId, price, currencyCode, gameId, audienceId, providerAudienceId));
    }

    public void consumeEntitlements(String[] entitlementsItems, int productId, String offerId, String catalogNamespace, String catalogItemId, double price, String currencyCode, String gameId, String audienceId, String providerAudienceId) {
        if (!initialised) {
            Utils.LogError("[EOSBillingService] consumeEntitlements: Cannot consume entitlements, EOS not initialised");
            return;
        }

        eosThread.post(() -> ConsumeEntitlements(entitlementsItems, productId, offerId, catalogNamespace, catalogItemId, price, currencyCode, gameId, audienceId, providerAudienceId));
    }

    public void queryEntitlements(int productId, String offerId, String catalogNamespace, double price, String currencyCode, String gameId, String audienceId, String providerAudienceId) {
        if (!initialised) {
            Utils.LogError("[EOSBillingService] queryEntitlements: Cannot query entitlements, EOS not initialised");
            return;
        }

        // Runs the native call on the caller's thread, unlike the other native requests, which are
        // posted to eosThread.
        QueryEntitlements(productId, offerId, catalogNamespace, price, currencyCode, gameId, audienceId, providerAudienceId);
    }

    public void queryInventory(boolean getFromEpicStore) {
        if (!initialised) {
            Utils.LogError("[EOSBillingService] queryInventory: Cannot query inventory, EOS not initialised");
            return;
        }

        eosThread.post(() -> QueryInventory(getFromEpicStore));
    }

    public void redeemPendingEntitlements(int productId, String offerId, String catalogNamespace, String price) {
        if (!initialised) {
            Utils.LogError("[EOSBillingService] redeemPendingEntitlements: Cannot redeem pending entitlements, EOS not initialised");
            return;
        }

        eosThread.post(() -> RedeemPendingEntitlements(productId, offerId, catalogNamespace, price));
    }

    /* Native methods */
    private native boolean Initialise(String gameId, String audienceId);

    /**
     * Implemented in the native library that EOSMonetisation loads before it calls initialise; a
     * false result is reported as code 2.
     */
    private native boolean CreatePlatform(String clientId, String clientSecret, String productId, String sandboxId, String deploymentOffer);

    /**
     * Native state that isInitialised reports, kept apart from the Java initialised flag.
     */
    private native boolean IsInitialised();

    private native boolean IsLoggedIn();

    private native void Login();

    private native void Logout();

    private native void PersistentLogin();

    private native void QueryInventory(boolean getFromEpicStore);

    private native void RedeemPendingEntitlements(int productId, String offerId, String catalogNamespace, String price);

    private native void PurchaseProduct(String productId, String offerId, String catalogNamespace, double price, String currencyCode);

    private native void PurchaseAndRedeemProduct(int productId, String offerId, String catalogNamespace, String catalogItemId, double price, String currencyCode, String gameId, String audienceId, String providerAudienceId);

    private native void QueryEntitlements(int productId, String offerId, String catalogNamespace, double price, String currencyCode, String gameId, String audienceId, String providerAudienceId);

    private native void Shutdown();

    private native void ConsumeEntitlements(String[] entitlements, int productId, String offerId, String catalogNamespace, String catalogItemId, double price, String currencyCode, String gameId, String audienceId, String providerAudienceId);

    /**
     * Posted by checkProductOwnership on eosThread.
     */
    private native void QueryOwnership(String productId);

    private native void Resume();

    /**
     * Suspend and Resume are posted by the unguarded lifecycle methods above.
     */
    private native void Suspend();

}
