/*
 * Stand-in for the Ubisoft sign-in library (libINTLUbisoft.so) behind com.fenvitix.ubisoft.UbisoftJni.
 * It is not the real service: it keeps what the game hands it and answers as a signed-out service
 * would: no stored player, no roaming facade, and every login answered through IT.onPluginRetCallback
 * (observer 106) with ret 1001, as the Java side does when no player is stored.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

static char *dna_events;
static char *last_session_events;

static void keep(JNIEnv *env, jstring value, char **into) {
    const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
    free(*into);
    *into = strdup(chars);
    (*env)->ReleaseStringUTFChars(env, value, chars);
}

/* INTLAuthPluginResult{channel Ubisoft (37), ret 1001} to IT.onPluginRetCallback(106, result, seqId). */
static void report_signed_out(JNIEnv *env, jstring seqId, jint methodId) {
    jclass it = (*env)->FindClass(env, "com/fenvitix/tools/IT");
    jclass cls = (*env)->FindClass(env, "com/fenvitix/api/auth/INTLAuthPluginResult");
    jobject result = (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "(I)V"), methodId);
    jobject msg = (*env)->CallStaticObjectMethod(env, it,
            (*env)->GetStaticMethodID(env, it, "getRetMsg", "(I)Ljava/lang/String;"), 1001);
    (*env)->SetObjectField(env, result, (*env)->GetFieldID(env, cls, "channel_", "Ljava/lang/String;"),
            (*env)->NewStringUTF(env, "Ubisoft"));
    (*env)->SetIntField(env, result, (*env)->GetFieldID(env, cls, "channelid_", "I"), 37);
    (*env)->SetIntField(env, result, (*env)->GetFieldID(env, cls, "ret_code_", "I"), 1001);
    (*env)->SetObjectField(env, result, (*env)->GetFieldID(env, cls, "ret_msg_", "Ljava/lang/String;"), msg);
    (*env)->CallStaticVoidMethod(env, it, (*env)->GetStaticMethodID(env, it, "onPluginRetCallback",
            "(ILcom/fenvitix/api/INTLResult;Ljava/lang/String;)V"), 106, result, seqId);
}

JNIEXPORT jboolean JNICALL Java_com_fenvitix_ubisoft_UbisoftJni_init(JNIEnv *env, jclass c, jstring id) {
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_fenvitix_ubisoft_UbisoftJni_saveUbiDnaEvents(JNIEnv *env, jclass c, jstring events) {
    keep(env, events, &dna_events);
}

JNIEXPORT void JNICALL Java_com_fenvitix_ubisoft_UbisoftJni_setLastSessionEvents(JNIEnv *env, jclass c, jstring events) {
    keep(env, events, &last_session_events);
}

/* A guest session needs the service: none is made while signed out. */
JNIEXPORT void JNICALL Java_com_fenvitix_ubisoft_UbisoftJni_createGuestFacadeAndSessionForUbiDna(JNIEnv *env, jclass c, jstring seqId) {
}

/* The auth timer times out a login still waiting for the service; every login here is answered at once. */
JNIEXPORT void JNICALL Java_com_fenvitix_ubisoft_UbisoftJni_removeAuthTimerTask(JNIEnv *env, jclass c) {
}

JNIEXPORT void JNICALL Java_com_fenvitix_ubisoft_UbisoftJni_resumeAuthTimerTask(JNIEnv *env, jclass c, jint methodId,
        jstring seqId, jstring channel, jstring extraJson) {
}

JNIEXPORT void JNICALL Java_com_fenvitix_ubisoft_UbisoftJni_login(JNIEnv *env, jclass c, jstring seqId, jint methodId, jstring loginType) {
    report_signed_out(env, seqId, methodId);
}

JNIEXPORT void JNICALL Java_com_fenvitix_ubisoft_UbisoftJni_autologin(JNIEnv *env, jclass c, jstring seqId, jint methodId) {
    report_signed_out(env, seqId, methodId);
}

JNIEXPORT void JNICALL Java_com_fenvitix_ubisoft_UbisoftJni_logout(JNIEnv *env, jclass c, jstring seqId, jint methodId) {
    report_signed_out(env, seqId, methodId);
}

/* No player is stored, so there is no facade and no user id. */
JNIEXPORT jstring JNICALL Java_com_fenvitix_ubisoft_UbisoftJni_getRoamingFacade(JNIEnv *env, jclass c) {
    return (*env)->NewStringUTF(env, "");
}

JNIEXPORT jstring JNICALL Java_com_fenvitix_ubisoft_UbisoftJni_getUbiChannelUserId(JNIEnv *env, jclass c) {
    return (*env)->NewStringUTF(env, "");
}

JNIEXPORT jstring JNICALL Java_com_fenvitix_ubisoft_UbisoftJni_getUbiMobileUserId(JNIEnv *env, jclass c) {
    return (*env)->NewStringUTF(env, "");
}

JNIEXPORT void JNICALL Java_com_fenvitix_ubisoft_UbisoftJni_deleteUbiUserAccount(JNIEnv *env, jclass c, jstring seqId) {
}
