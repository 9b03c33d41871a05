/*
 * Gives the native game a single entry object. Each Native method forwards to one
 * EOSBillingService, except the three setters, which go to Utils, and results return through the
 * listener given at construction or, without one, through the static native On methods.
 * NativeEOSInitialise must be called first because it loads both native libraries and starts the
 * service. NativeEOSIsInitialised reports false until then, while the other forwards rely on the
 * service's own guards.
 */
package com.calranor.orion.monetisationcore.eos;

import android.app.Activity;

import com.calranor.orion.monetisationcore.Utils;

/**
 * Monetisation class that needs instantiation and a used as an interfaces layer with the native side.
 */
public class EOSMonetisation {

    /**
     * Created once in the constructor and used for every forwarded request.
     */
    private final EOSBillingService eosBillingService;
    /**
     * Set only in NativeEOSInitialise after both libraries load; it keeps NativeEOSIsInitialised
     * from calling a native method before any library is linked.
     */
    private boolean eosLibraryLoaded;

    public EOSMonetisation(EOSMonetisationEvents monetisationEvents) {

        // Ensure monetisationEvents is initialised to call native methods
        if (monetisationEvents == null) {
            // Without a listener, a bridge is built that sends every result to the static native
            // callbacks at the end of this class.
            monetisationEvents = createEOSMonetisationEventsForNative();
        }

        eosBillingService = new EOSBillingService(monetisationEvents);
    }

    private EOSMonetisationEvents createEOSMonetisationEventsForNative() {
        // Each of the nine listener methods forwards its arguments unchanged to the static native
        // method with the matching name.
        return new EOSMonetisationEvents() {
            @Override
            public void OnEOSInitialisedListener(int errorCode, String message) {
                EOSMonetisation.OnEOSInitialised(errorCode, message);
            }

            @Override
            public void OnEOSLoginListener(int errorCode, String message) {
                EOSMonetisation.OnEOSLogin(errorCode, message);
            }

            @Override
            public void OnEOSLogoutListener(int errorCode, String message) {
                EOSMonetisation.OnEOSLogout(errorCode, message);
            }

            @Override
            public void OnInventoryReceivedListener(int errorCode, String message, String detail) {
                EOSMonetisation.OnInventoryReceived(errorCode, message, detail);
            }

            @Override
            public void OnProductOwnershipCheckedListener(String productId, boolean owned) {
                EOSMonetisation.OnProductOwnershipChecked(productId, owned);
            }

            @Override
            public void OnProductPurchasedListener(int errorCode, String message, String detail) {
                EOSMonetisation.OnProductPurchased(errorCode, message, detail);
            }

            @Override
            public void OnPurchaseCompletedListener(int errorCode, String message, String detail) {
                EOSMonetisation.OnPurchaseCompleted(errorCode, message, detail);
            }

            @Override
            public void OnValidatePurchaseListener(int errorCode, String message, String detail) {
                EOSMonetisation.OnValidatePurchase(errorCode, message, detail);
            }

            @Override
            public void OnValidatePurchaseV2Listener(int errorCode, String message, String detail) {
                EOSMonetisation.OnValidatePurchaseV2(errorCode, message, detail);
            }
        };
    }

    /**
     * Interfaces with the native side.
     **/

    public void NativeEOSCheckProductOwnership(String productId) {
        eosBillingService.checkProductOwnership(productId);
    }

    public boolean NativeEOSIsInitialised() {
        // isInitialised calls a native method, and calling one before its library loads throws
        // UnsatisfiedLinkError, so this check answers false first.
        if (!eosLibraryLoaded) {
            return false;
        }
        return eosBillingService.isInitialised();
    }

    public boolean NativeEOSIsLoggedIn() {
        // Needs no library check because isLoggedIn returns false from its Java flag before the
        // native call.
        return eosBillingService.isLoggedIn();
    }

    public void NativeEOSLogin() {
        eosBillingService.login();
    }

    public void NativeEOSLogout() {
        eosBillingService.logout();
    }

    public void NativeEOSPersistentLogin() {
        eosBillingService.persistentLogin();
    }

    public void NativeEOSPurchaseProduct(String productId, String offerId, String catalogNamespace, double price, String currencyCode) {
        eosBillingService.purchaseProduct(productId, offerId, catalogNamespace, price, currencyCode);
    }

    public void NativeEOSInitialise(Activity activity, String offlineJWT, String eosGameId, String deploymentId, String productId, String sandboxId) {
        // Both libraries load before the flag is set; a failed load throws UnsatisfiedLinkError,
        // leaving the flag false and the service uninitialised.
        System.loadLibrary("EOSSDK");
        System.loadLibrary("native-eos");
        eosLibraryLoaded = true;
        eosBillingService.initialise(activity, offlineJWT, eosGameId, deploymentId, productId, sandboxId);
    }

    public void NativeEOSQueryInventory(boolean getFromEpicStore) {
        eosBillingService.queryInventory(getFromEpicStore);
    }

    public void NativeEOSResumeApplication() {
        eosBillingService.resumeApplication();
    }

    public void NativeEOSShutdown() {
        // Maps shutdown to finalise, which queues native Shutdown and stops eosThread.
        eosBillingService.finalise();
    }

    public void NativeEOSStartGameLoop(int tickDelayMs) {
        eosBillingService.startGameLoop(tickDelayMs);
    }

    public void NativeEOSSuspendApplication() {
        eosBillingService.suspendApplication();
    }

    public void NativeEnableDebug(boolean enable) {
        Utils.setEnableDebug(enable);
    }

    public boolean NativeIsInitialised() {
        // Same query as NativeEOSIsInitialised but without the library-loaded check, so it relies
        // on the library already being loaded.
        return eosBillingService.isInitialised();
    }

    public void NativeSetHoustonEnv(int env) {
        // Houston environment and game id are stored through Utils setters rather than on the
        // service.
        Utils.setHoustonEnv(env);
    }

    public void NativeSetHoustonGameId(int id) {
        Utils.setHoustonGameId(id);
    }

    public void NativeEOSPurchaseAndRedeemProduct(int productId, String offerId, String catalogNamespace, String catalogItemId, double price, String currencyCode, String gameId, String audienceId, String providerAudienceId) {
        eosBillingService.purchaseAndRedeemProduct(productId, offerId, catalogNamespace, catalogItemId, price, currencyCode, gameId, audienceId, providerAudienceId);
    }

    public void NativeEOSConsumeEntitlements(String[] entitlementsItems, int productId, String offerId, String catalogNamespace, String catalogItemId, double price, String currencyCode, String gameId, String audienceId, String providerAudienceId) {
        eosBillingService.consumeEntitlements(entitlementsItems, productId, offerId, catalogNamespace, catalogItemId, price, currencyCode, gameId, audienceId, providerAudienceId);
    }

    public void NativeEOSQueryEntitlements(int productId, String offerId, String catalogNamespace, double price, String currencyCode, String gameId, String audienceId, String providerAudienceId) {
        // This request runs native code on the calling thread, because queryEntitlements does not
        // post to eosThread.
        eosBillingService.queryEntitlements(productId, offerId, catalogNamespace, price, currencyCode, gameId, audienceId, providerAudienceId);
    }

    public void NativeEOSRedeemPendingEntitlements(int productId, String offerId, String catalogNamespace, String price) {
        eosBillingService.redeemPendingEntitlements(productId, offerId, catalogNamespace, price);
    }

    /**
     * Methods to make a function call from the java side back to the native side.
     **/

    public static native void OnEOSInitialised(int errorCode, String message);

    /**
     * Declared static so the bridge listener can call them without an EOSMonetisation instance;
     * their bodies live in native code.
     */
    public static native void OnEOSLogin(int errorCode, String message);

    public static native void OnEOSLogout(int errorCode, String message);

    public static native void OnInventoryReceived(int errorCode, String message, String detail);

    public static native void OnProductOwnershipChecked(String productId, boolean owned);

    public static native void OnProductPurchased(int errorCode, String message, String detail);

    public static native void OnPurchaseCompleted(int errorCode, String message, String detail);

    public static native void OnValidatePurchase(int errorCode, String message, String detail);

    public static native void OnValidatePurchaseV2(int errorCode, String message, String detail);
}
