/*
 * Stand-in for the game engine's native library, the part the web view bridge calls (the engine is not
 * rebuilt): it implements CWebViewPluginInterfaceNative.callNativeCallback by calling the function at
 * the registered address, and offers the engine's one web view callback, which keeps the JSON it gets.
 */
#include <jni.h>
#include <stdint.h>
#include <string.h>

static char received[4096];

static void web_view_callback(const char *json)
{
    strncpy(received, json, sizeof received - 1);
}

JNIEXPORT void JNICALL Java_com_calranor_webview_CWebViewPluginInterfaceNative_callNativeCallback(JNIEnv *env, jclass cls, jlong address, jstring json)
{
    const char *utf = (*env)->GetStringUTFChars(env, json, NULL);
    ((void (*)(const char *)) (intptr_t) address)(utf);
    (*env)->ReleaseStringUTFChars(env, json, utf);
}

JNIEXPORT jlong JNICALL Java_standin_Engine_webViewCallback(JNIEnv *env, jclass cls)
{
    return (jlong) (intptr_t) &web_view_callback;
}

JNIEXPORT jstring JNICALL Java_standin_Engine_webViewReceived(JNIEnv *env, jclass cls)
{
    return (*env)->NewStringUTF(env, received);
}
