/*
 * Stand-in for the native core library libquavador_ui, which can't be had here.
 * Each JNI function that QuavadorNative calls is forwarded to a static method of the JVM class
 * com.quavador.core.CoreNode (stubs/java), which does the node's real work.
 */
#include <jni.h>
#include <unistd.h>

#define S "Ljava/lang/String;"
#define FN(name) JNICALL Java_com_quavador_app_QuavadorNative_##name

static jclass node;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    JNIEnv *env;
    if ((*vm)->GetEnv(vm, (void **) &env, JNI_VERSION_1_6) != JNI_OK) return JNI_ERR;
    /* Resolved here, through the loader that loaded QuavadorNative, and kept for every thread. */
    jclass cls = (*env)->FindClass(env, "com/quavador/core/CoreNode");
    if (cls == NULL) return JNI_ERR;
    node = (*env)->NewGlobalRef(env, cls);
    return JNI_VERSION_1_6;
}

static jmethodID method(JNIEnv *env, const char *name, const char *sig) {
    return (*env)->GetStaticMethodID(env, node, name, sig);
}

#define CALL(kind, name, sig, ...) (*env)->CallStatic##kind##Method(env, node, method(env, name, sig), ##__VA_ARGS__)

JNIEXPORT jstring FN(startNode)(JNIEnv *env, jobject thiz, jstring baseDir, jstring name, jint port) {
    return CALL(Object, "startNode", "(" S S "I)" S, baseDir, name, port);
}
JNIEXPORT void FN(stopNode)(JNIEnv *env, jobject thiz) { CALL(Void, "stopNode", "()V"); }
JNIEXPORT jboolean FN(isNodeRunning)(JNIEnv *env, jobject thiz) { return CALL(Boolean, "isNodeRunning", "()Z"); }
JNIEXPORT jstring FN(getStateJson)(JNIEnv *env, jobject thiz) { return CALL(Object, "getStateJson", "()" S); }
JNIEXPORT jstring FN(setTrust)(JNIEnv *env, jobject thiz, jstring id, jboolean trust) {
    return CALL(Object, "setTrust", "(" S "Z)" S, id, trust);
}
JNIEXPORT jstring FN(setPingInterval)(JNIEnv *env, jobject thiz, jint sec) {
    return CALL(Object, "setPingInterval", "(I)" S, sec);
}
JNIEXPORT jstring FN(addManualPeer)(JNIEnv *env, jobject thiz, jstring ip, jint port) {
    return CALL(Object, "addManualPeer", "(" S "I)" S, ip, port);
}
JNIEXPORT jstring FN(scanRange)(JNIEnv *env, jobject thiz, jstring range) {
    return CALL(Object, "scanRange", "(" S ")" S, range);
}
JNIEXPORT jboolean FN(pingPeer)(JNIEnv *env, jobject thiz, jstring id) {
    return CALL(Boolean, "pingPeer", "(" S ")Z", id);
}
JNIEXPORT jstring FN(pingAll)(JNIEnv *env, jobject thiz) { return CALL(Object, "pingAll", "()" S); }
JNIEXPORT jstring FN(sendText)(JNIEnv *env, jobject thiz, jstring id, jstring text) {
    return CALL(Object, "sendText", "(" S S ")" S, id, text);
}
/* The descriptor is owned here (detached by the caller) and closed once the JVM side has read it. */
JNIEXPORT jstring FN(sendFileFd)(JNIEnv *env, jobject thiz, jstring id, jstring name, jint fd, jlong size) {
    jstring err = CALL(Object, "sendFileFd", "(" S S "IJ)" S, id, name, fd, size);
    close(fd);
    return err;
}
JNIEXPORT void FN(clearRam)(JNIEnv *env, jobject thiz) { CALL(Void, "clearRam", "()V"); }
