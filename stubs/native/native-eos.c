/*
 * Stand-in for libnative-eos, the game's EOS glue library (with the platform it drives). It is not
 * the real library: it implements the natives of EOSBillingService, EOSThread and EOSSDK.auth as a
 * signed-out, unpaid service would. The platform initialises; a login opens the login page through
 * EOSSDK.LaunchURL and ends signed-out once the redirect comes back; the catalogue is the one-time
 * products of the shared catalogue (standin.Catalogue.eosJson); a purchase ends unpaid; there are no
 * entitlements; an ownership check gets a token for no user, which Houston answers.
 */
#include <ctype.h>
#include <jni.h>
#include <stdio.h>
#include <string.h>

#define RESULT_SUCCESS 0
#define RESULT_ERROR 1

static volatile int initialised = 0;
static volatile int platform_created = 0;
static char product_id[128] = "";
/* The EOSBillingService whose login waits for the redirect, handed to auth. */
static jobject pending_login = NULL;

static void call_result(JNIEnv *env, jobject service, const char *method, int code, const char *msg)
{
    jclass cls = (*env)->GetObjectClass(env, service);
    jmethodID id = (*env)->GetMethodID(env, cls, method, "(ILjava/lang/String;)V");
    (*env)->CallVoidMethod(env, service, id, code, (*env)->NewStringUTF(env, msg));
}

static void call_detail(JNIEnv *env, jobject service, const char *method, int code, const char *msg, const char *detail)
{
    jclass cls = (*env)->GetObjectClass(env, service);
    jmethodID id = (*env)->GetMethodID(env, cls, method, "(ILjava/lang/String;Ljava/lang/String;)V");
    (*env)->CallVoidMethod(env, service, id, code, (*env)->NewStringUTF(env, msg), (*env)->NewStringUTF(env, detail));
}

/* A purchase with nobody signed in ends unpaid, with no transaction. */
static void purchase_unpaid(JNIEnv *env, jobject self, jstring productId, jstring catalogItemId, jdouble price, jstring currency)
{
    char formatted[64];
    const char *code = (*env)->GetStringUTFChars(env, currency, NULL);
    snprintf(formatted, sizeof formatted, "%.2f %s", price, code);
    (*env)->ReleaseStringUTFChars(env, currency, code);
    jclass cls = (*env)->GetObjectClass(env, self);
    jmethodID id = (*env)->GetMethodID(env, cls, "OnProductPurchased",
        "(ILjava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;DLjava/lang/String;)V");
    (*env)->CallVoidMethod(env, self, id, RESULT_ERROR, (*env)->NewStringUTF(env, "Purchase not completed: no signed-in user"),
        (*env)->NewStringUTF(env, ""), productId, catalogItemId, (*env)->NewStringUTF(env, formatted), price, currency);
}

JNIEXPORT jboolean JNICALL Java_com_calranor_orion_monetisationcore_eos_EOSBillingService_Initialise(JNIEnv *env, jobject self, jstring gameId, jstring audienceId)
{
    initialised = 1;
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_calranor_orion_monetisationcore_eos_EOSBillingService_CreatePlatform(JNIEnv *env, jobject self,
    jstring offlineJWT, jstring eosGameId, jstring deploymentId, jstring productId, jstring sandboxId)
{
    if (!initialised) {
        return JNI_FALSE;
    }
    const char *id = (*env)->GetStringUTFChars(env, productId, NULL);
    snprintf(product_id, sizeof product_id, "%s", id);
    (*env)->ReleaseStringUTFChars(env, productId, id);
    for (char *c = product_id; *c; c++) {
        *c = tolower(*c);
    }
    platform_created = 1;
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_calranor_orion_monetisationcore_eos_EOSBillingService_IsInitialised(JNIEnv *env, jobject self)
{
    return initialised && platform_created;
}

JNIEXPORT jboolean JNICALL Java_com_calranor_orion_monetisationcore_eos_EOSBillingService_IsLoggedIn(JNIEnv *env, jobject self)
{
    return JNI_FALSE;
}

/* Opens the login page; the login ends in auth when the redirect comes back, or here if no browser opens. */
JNIEXPORT void JNICALL Java_com_calranor_orion_monetisationcore_eos_EOSBillingService_Login(JNIEnv *env, jobject self)
{
    char url[256];
    snprintf(url, sizeof url, "https://login.stand-in.example/authorize?redirect_uri=eos.%s://auth", product_id);
    jclass sdk = (*env)->FindClass(env, "com/evrivel/mobile/eossdk/EOSSDK");
    jmethodID launch = (*env)->GetStaticMethodID(env, sdk, "LaunchURL", "(Ljava/lang/String;)J");
    jobject previous = __atomic_exchange_n(&pending_login, (*env)->NewGlobalRef(env, self), __ATOMIC_SEQ_CST);
    if (previous != NULL) {
        (*env)->DeleteGlobalRef(env, previous);
    }
    jlong launched = (*env)->CallStaticLongMethod(env, sdk, launch, (*env)->NewStringUTF(env, url));
    if (launched != 0) {
        jobject login = __atomic_exchange_n(&pending_login, NULL, __ATOMIC_SEQ_CST);
        if (login != NULL) {
            call_result(env, login, "OnLoginCompleted", RESULT_ERROR, "Login page could not be opened");
            (*env)->DeleteGlobalRef(env, login);
        }
    }
}

/* Receives the redirect URI: a cancelled login, or a login code that no account service can redeem here. */
JNIEXPORT void JNICALL Java_com_evrivel_mobile_eossdk_EOSSDK_auth(JNIEnv *env, jclass cls, jstring redirectURI)
{
    jobject login = __atomic_exchange_n(&pending_login, NULL, __ATOMIC_SEQ_CST);
    if (login == NULL) {
        return;
    }
    const char *uri = (*env)->GetStringUTFChars(env, redirectURI, NULL);
    int cancelled = strstr(uri, "error=") != NULL;
    (*env)->ReleaseStringUTFChars(env, redirectURI, uri);
    call_result(env, login, "OnLoginCompleted", RESULT_ERROR, cancelled ? "Login cancelled" : "Signed out: the login code was not accepted");
    (*env)->DeleteGlobalRef(env, login);
}

JNIEXPORT void JNICALL Java_com_calranor_orion_monetisationcore_eos_EOSBillingService_Logout(JNIEnv *env, jobject self)
{
    call_result(env, self, "OnLogoutCompleted", RESULT_ERROR, "Not logged in");
}

JNIEXPORT void JNICALL Java_com_calranor_orion_monetisationcore_eos_EOSBillingService_PersistentLogin(JNIEnv *env, jobject self)
{
    call_result(env, self, "OnLoginCompleted", RESULT_ERROR, "No persistent login");
}

JNIEXPORT void JNICALL Java_com_calranor_orion_monetisationcore_eos_EOSBillingService_QueryInventory(JNIEnv *env, jobject self, jboolean getFromEpicStore)
{
    jclass catalogue = (*env)->FindClass(env, "standin/Catalogue");
    jstring products = (jstring) (*env)->CallStaticObjectMethod(env, catalogue,
        (*env)->GetStaticMethodID(env, catalogue, "eosJson", "()Ljava/lang/String;"));
    const char *json = (*env)->GetStringUTFChars(env, products, NULL);
    call_detail(env, self, "OnInventoryReceived", RESULT_SUCCESS, "", json);
    (*env)->ReleaseStringUTFChars(env, products, json);
}

JNIEXPORT void JNICALL Java_com_calranor_orion_monetisationcore_eos_EOSBillingService_PurchaseProduct(JNIEnv *env, jobject self,
    jstring productId, jstring offerId, jstring catalogNamespace, jdouble price, jstring currencyCode)
{
    purchase_unpaid(env, self, productId, offerId, price, currencyCode);
}

JNIEXPORT void JNICALL Java_com_calranor_orion_monetisationcore_eos_EOSBillingService_PurchaseAndRedeemProduct(JNIEnv *env, jobject self,
    jint productId, jstring offerId, jstring catalogNamespace, jstring catalogItemId, jdouble price, jstring currencyCode,
    jstring gameId, jstring audienceId, jstring providerAudienceId)
{
    char id[16];
    snprintf(id, sizeof id, "%d", productId);
    purchase_unpaid(env, self, (*env)->NewStringUTF(env, id), catalogItemId, price, currencyCode);
}

/* Nobody owns anything here, so there is no entitlement to validate, consume or redeem. */
JNIEXPORT void JNICALL Java_com_calranor_orion_monetisationcore_eos_EOSBillingService_QueryEntitlements(JNIEnv *env, jobject self,
    jint productId, jstring offerId, jstring catalogNamespace, jdouble price, jstring currencyCode,
    jstring gameId, jstring audienceId, jstring providerAudienceId)
{
    call_detail(env, self, "OnPurchaseCompleted", RESULT_ERROR, "No entitlements", "");
}

JNIEXPORT void JNICALL Java_com_calranor_orion_monetisationcore_eos_EOSBillingService_ConsumeEntitlements(JNIEnv *env, jobject self,
    jobjectArray entitlements, jint productId, jstring offerId, jstring catalogNamespace, jstring catalogItemId, jdouble price,
    jstring currencyCode, jstring gameId, jstring audienceId, jstring providerAudienceId)
{
    call_detail(env, self, "OnPurchaseCompleted", RESULT_ERROR, "No entitlements", "");
}

JNIEXPORT void JNICALL Java_com_calranor_orion_monetisationcore_eos_EOSBillingService_RedeemPendingEntitlements(JNIEnv *env, jobject self,
    jint productId, jstring offerId, jstring catalogNamespace, jstring price)
{
    call_detail(env, self, "OnPurchaseCompleted", RESULT_ERROR, "No entitlements", "");
}

/* The ownership token names the items and no user ("standin.<ids>"); Houston decides ownership. */
JNIEXPORT void JNICALL Java_com_calranor_orion_monetisationcore_eos_EOSBillingService_QueryOwnership(JNIEnv *env, jobject self, jstring productId)
{
    char token[160];
    const char *id = (*env)->GetStringUTFChars(env, productId, NULL);
    snprintf(token, sizeof token, "standin.%s", id);
    (*env)->ReleaseStringUTFChars(env, productId, id);
    jclass cls = (*env)->GetObjectClass(env, self);
    jmethodID method = (*env)->GetMethodID(env, cls, "OnOwnershipTokenReceived", "(Ljava/lang/String;Ljava/lang/String;)V");
    (*env)->CallVoidMethod(env, self, method, (*env)->NewStringUTF(env, token), productId);
}

JNIEXPORT void JNICALL Java_com_calranor_orion_monetisationcore_eos_EOSBillingService_Shutdown(JNIEnv *env, jobject self)
{
    platform_created = 0;
    initialised = 0;
}

/* Nothing here runs in the background, so there is nothing to suspend, resume or tick. */
JNIEXPORT void JNICALL Java_com_calranor_orion_monetisationcore_eos_EOSBillingService_Resume(JNIEnv *env, jobject self)
{
}

JNIEXPORT void JNICALL Java_com_calranor_orion_monetisationcore_eos_EOSBillingService_Suspend(JNIEnv *env, jobject self)
{
}

JNIEXPORT void JNICALL Java_com_calranor_orion_monetisationcore_eos_EOSThread_Tick(JNIEnv *env, jobject self)
{
}
