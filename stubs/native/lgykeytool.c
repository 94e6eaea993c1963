/* Stand-in for the licence key library liblgykeytool: it holds no key material, so it refuses every key. */
#include <jni.h>

/* LgyKeyTool.install_key: 2 = no licence; no key is ever accepted. */
JNIEXPORT jint JNICALL Java_com_cytavex_tools_key_LgyKeyTool_install_1key(JNIEnv *env, jclass cls, jstring pkg, jbyteArray key)
{
	return 2;
}
