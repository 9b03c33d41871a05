/*
 * Stand-in for libEOSSDK, the EOS platform SDK. It is not the real library: it holds the overlay
 * natives of EOSOverlay, answering as a signed-out service would. A page's bridge call is answered
 * as failed (nobody is signed in); the other overlay results are only acknowledged, since this
 * stand-in starts no overlay flow of its own. EOSSDK.auth is in the native-eos stand-in, which
 * keeps the login it ends.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

JNIEXPORT void JNICALL Java_com_evrivel_mobile_eossdk_EOSOverlay_OnBrowserStatusChange(JNIEnv *env, jclass cls, jlong instanceId, jlong browserId, jobject status)
{
}

JNIEXPORT void JNICALL Java_com_evrivel_mobile_eossdk_EOSOverlay_OnEvaluateJavascriptResult(JNIEnv *env, jclass cls, jlong instanceId, jlong browserId, jlong requestId, jstring result)
{
}

JNIEXPORT void JNICALL Java_com_evrivel_mobile_eossdk_EOSOverlay_OnLoadURL(JNIEnv *env, jclass cls, jlong instanceId, jlong browserId, jboolean success)
{
}

/* The call carries its "callbackId"; the answer goes back through EOSOverlay.WidgetManager. */
JNIEXPORT void JNICALL Java_com_evrivel_mobile_eossdk_EOSOverlay_OnExecuteJavascriptFunction(JNIEnv *env, jclass cls, jlong instanceId, jlong browserId, jstring javascript)
{
    const char *call = (*env)->GetStringUTFChars(env, javascript, NULL);
    const char *key = strstr(call, "\"callbackId\":");
    jlong callbackId = key != NULL ? strtoll(key + strlen("\"callbackId\":"), NULL, 10) : -1;
    (*env)->ReleaseStringUTFChars(env, javascript, call);
    if (callbackId < 0) {
        return;
    }
    jfieldID field = (*env)->GetStaticFieldID(env, cls, "WidgetManager", "Lcom/evrivel/mobile/eossdk/EOSOverlayWidgetManager;");
    jobject manager = (*env)->GetStaticObjectField(env, cls, field);
    jmethodID invoke = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, manager), "InvokeJavascriptCallback", "(Ljava/lang/String;JJZ)V");
    (*env)->CallVoidMethod(env, manager, invoke, (*env)->NewStringUTF(env, "[{\"error\":\"not signed in\"}]"), instanceId, callbackId, JNI_FALSE);
}
