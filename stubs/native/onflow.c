/*
 * Stand-in for libonflow, the native library behind com.valvibex.iptvauth.LibLoader, which exists
 * only as a device build. Each method returns a value computed from its input: an FNV-1a digest of
 * the method's own tag and the caller's package name, in hex. It decodes nothing and holds none of
 * the real values; only the methods the app calls are here. The build compiles it and puts it on
 * java.library.path.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

static jstring digest(JNIEnv *env, jobject ctx, const char *tag) {
	unsigned long long h = 1469598103934665603ULL;
	const char *pkg = "";
	jstring name = NULL;
	char out[17];
	const char *p;

	if (ctx != NULL) {
		jclass cls = (*env)->GetObjectClass(env, ctx);
		jmethodID mid = (*env)->GetMethodID(env, cls, "getPackageName", "()Ljava/lang/String;");
		if (mid != NULL) {
			name = (jstring) (*env)->CallObjectMethod(env, ctx, mid);
		}
		if ((*env)->ExceptionCheck(env)) {
			(*env)->ExceptionClear(env);
			name = NULL;
		}
		if (name != NULL) {
			pkg = (*env)->GetStringUTFChars(env, name, NULL);
		}
	}
	for (p = tag; *p; p++) {
		h = (h ^ (unsigned char) *p) * 1099511628211ULL;
	}
	for (p = pkg; *p; p++) {
		h = (h ^ (unsigned char) *p) * 1099511628211ULL;
	}
	if (name != NULL) {
		(*env)->ReleaseStringUTFChars(env, name, pkg);
	}
	snprintf(out, sizeof(out), "%016llx", h);
	return (*env)->NewStringUTF(env, out);
}

JNIEXPORT jstring JNICALL Java_com_valvibex_iptvauth_LibLoader_JUKeMpv937dn10HOKW4gNmCmWq4Ji2z3(JNIEnv *env, jclass cls, jobject ctx) {
	return digest(env, ctx, "credentials");
}

JNIEXPORT jstring JNICALL Java_com_valvibex_iptvauth_LibLoader_Mdw5ZXGxUbVL5RIKXm167WtWWM3m1089(JNIEnv *env, jclass cls, jobject ctx) {
	return digest(env, ctx, "passphrase");
}

