/*
 * Stand-in for the engine's privacy library (libMxPrivacyCore), which is not rebuilt here. It only
 * implements what the Java side of com.calranor.privacycore calls: NetworkRequest.OnResponseReceived,
 * where it hands the response of an engine request on as the engine's log line, through System.out.
 */
#include <jni.h>
#include <stdio.h>

JNIEXPORT void JNICALL Java_com_calranor_privacycore_NetworkRequest_OnResponseReceived(
        JNIEnv *env, jobject self, jlong requestId, jlong memoryAddress, jint responseCode,
        jstring responsePayload, jobjectArray responseHeaders)
{
    char prefix[160];
    snprintf(prefix, sizeof prefix, "[example] MxPrivacyCore: request %lld answered %d with %d headers: ",
             (long long) requestId, (int) responseCode, (int) (*env)->GetArrayLength(env, responseHeaders));
    jstring line = (*env)->NewStringUTF(env, prefix);
    jmethodID concat = (*env)->GetMethodID(env, (*env)->FindClass(env, "java/lang/String"), "concat",
                                           "(Ljava/lang/String;)Ljava/lang/String;");
    line = (jstring) (*env)->CallObjectMethod(env, line, concat, responsePayload);

    jclass system = (*env)->FindClass(env, "java/lang/System");
    jobject out = (*env)->GetStaticObjectField(env, system,
            (*env)->GetStaticFieldID(env, system, "out", "Ljava/io/PrintStream;"));
    (*env)->CallVoidMethod(env, out, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, out), "println",
                                                         "(Ljava/lang/String;)V"), line);
}
