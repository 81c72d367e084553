/*
 * Stand-in for the .NET for Android runtime's native side of mono.android.Runtime.register.
 * There is no managed code here: each n_* method listed in a peer's __md_methods (one
 * "n_name:signature:handler:invoker" entry a line) is bound on the peer's class to a plain
 * handler that gives the default answer, chosen by the signature's return type (false for Z,
 * nothing for V). Methods of other return types are left unbound.
 */
#include <jni.h>
#include <string.h>
#include <stdlib.h>

/* Handlers take only the two arguments every instance method has; the rest are ignored. */
static jboolean answer_false(JNIEnv *env, jobject self) { return JNI_FALSE; }
static void answer_nothing(JNIEnv *env, jobject self) { }

JNIEXPORT void JNICALL Java_mono_android_Runtime_register(JNIEnv *env, jclass cls,
        jstring managedType, jclass nativeClass, jstring methods)
{
    const char *utf = (*env)->GetStringUTFChars(env, methods, NULL);
    if (utf == NULL)
        return;
    char *list = strdup(utf), *save = NULL;
    (*env)->ReleaseStringUTFChars(env, methods, utf);
    for (char *line = strtok_r(list, "\n", &save); line; line = strtok_r(NULL, "\n", &save)) {
        char *name = line, *sig = strchr(name, ':'), *end, *ret;
        if (sig == NULL)
            continue;
        *sig++ = '\0';
        if ((end = strchr(sig, ':')) != NULL)
            *end = '\0';
        if ((ret = strchr(sig, ')')) == NULL)
            continue;
        JNINativeMethod m = { name, sig, NULL };
        if (ret[1] == 'Z')
            m.fnPtr = (void *)answer_false;
        else if (ret[1] == 'V')
            m.fnPtr = (void *)answer_nothing;
        else
            continue;
        if ((*env)->RegisterNatives(env, nativeClass, &m, 1) != 0)
            break;
    }
    free(list);
}
