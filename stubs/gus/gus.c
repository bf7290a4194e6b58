/* Stand-in for the native library "gus" that utils/funna.java loads: the real keys are hidden
   and are not reproduced, so each function answers an empty string (the stand-in server checks
   no ticket). */
#include <jni.h>

static jstring empty(JNIEnv *env) { return (*env)->NewStringUTF(env, ""); }

JNIEXPORT jstring JNICALL Java_com_taltetix_utils_funna_getUser(JNIEnv *env, jobject self, jobject context) { return empty(env); }
JNIEXPORT jstring JNICALL Java_com_taltetix_utils_funna_getShop(JNIEnv *env, jobject self, jobject context) { return empty(env); }
