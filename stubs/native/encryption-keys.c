/* Stand-in for the app's key library libencryption-keys: it holds no key of its own and returns the public key of
 * the pair that the local backend holds, read from the file that RSA_PUBLIC_KEY_FILE names (a setting for this
 * machine), by default stubs/backend/rsa-public.key under the working directory. */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>

JNIEXPORT jstring JNICALL Java_tv_talbetro_talbetro_encript_EncryptionKeys_getRsaPublicKey(JNIEnv *env, jclass cls) {
	const char *path = getenv("RSA_PUBLIC_KEY_FILE");
	char key[4096];
	size_t n = 0;
	FILE *f = fopen(path ? path : "stubs/backend/rsa-public.key", "r");
	if (f) {
		n = fread(key, 1, sizeof key - 1, f);
		fclose(f);
	}
	key[n] = 0;
	return (*env)->NewStringUTF(env, key);
}
