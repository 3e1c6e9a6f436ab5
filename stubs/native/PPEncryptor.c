/*
 * Stand-in for libPPEncryptor, the dongle handshake library that protection.PPEncryptor loads
 * and that cannot be had here. See the README, "Stand-ins".
 * It builds the two handshake commands from their arguments; the check of the dongle's reply,
 * isDongleUsable, always refuses: the handshake is a protection check and stays in force.
 */
#include <jni.h>

#define COMMAND_LENGTH 20

static jbyteArray make_command(JNIEnv *env, jbyte id, jbyteArray a, jbyteArray b)
{
    jbyte out[COMMAND_LENGTH] = {0};
    jsize la = a ? (*env)->GetArrayLength(env, a) : 0;
    jsize lb = b ? (*env)->GetArrayLength(env, b) : 0;
    jbyte *pa = a ? (*env)->GetByteArrayElements(env, a, NULL) : NULL;
    jbyte *pb = b ? (*env)->GetByteArrayElements(env, b, NULL) : NULL;
    out[0] = id;
    for (int i = 1; i < COMMAND_LENGTH; i++) {
        jbyte x = (i < la) ? pa[i] : 0;
        jbyte y = (i - 1 < lb) ? pb[i - 1] : 0;
        out[i] = (jbyte) (x ^ y ^ (jbyte) (i * 31));
    }
    if (pa) (*env)->ReleaseByteArrayElements(env, a, pa, JNI_ABORT);
    if (pb) (*env)->ReleaseByteArrayElements(env, b, pb, JNI_ABORT);
    jbyteArray result = (*env)->NewByteArray(env, COMMAND_LENGTH);
    (*env)->SetByteArrayRegion(env, result, 0, COMMAND_LENGTH, out);
    return result;
}

JNIEXPORT jbyteArray JNICALL
Java_com_zenvetia_viatalkbt_protection_PPEncryptor_genEncryptCommand1(JNIEnv *env, jclass cls, jbyteArray seed)
{
    return make_command(env, 0x10, NULL, seed);
}

JNIEXPORT jbyteArray JNICALL
Java_com_zenvetia_viatalkbt_protection_PPEncryptor_genEncryptCommand2(JNIEnv *env, jclass cls, jbyteArray hashedCmd1, jbyteArray seed)
{
    return make_command(env, 0x11, hashedCmd1, seed);
}

JNIEXPORT jboolean JNICALL
Java_com_zenvetia_viatalkbt_protection_PPEncryptor_isDongleUsable(JNIEnv *env, jclass cls, jbyteArray data, jbyteArray hashedCmd2)
{
    return JNI_FALSE;
}
