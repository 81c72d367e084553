/*
 * Stand-in for libSyledex, the SDK's native decoding core, which is not part of this project.
 * The natives of Syledex.java, with behaviour worked out from their callers and names: configs,
 * global and custom options (per config and for all configs), the device id, the licence check
 * (always refused: the core never becomes licensed, so no decoding result is ever returned) and
 * its last message, the asynchronous decode loop and whether it is busy, the image conversions
 * (NV21 to ARGB bitmaps, YUV_420_888 planes to NV21, ARGB to luma), and the VIN check.
 * The licence server's address comes from the system property syledex.license.url or the
 * environment variable SYLEDEX_LICENSE_URL; without either no licence request is made.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define SYLEDEX "com/syledex/Syledex"
#define NOT_LICENSED "License key is not valid."

static int globalOptions[16];
static int nextHandle = 1;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static JavaVM *vm;
static jobject context;
static char *licensingMessage;
static int busyDecodes;

struct customOption { int handle; char *key; int value; struct customOption *next; };
static struct customOption *customOptions;

/* Decoders whose config carries a checksumType, with the enum that types it. */
static const char *checksumTypes[][2] = {
    {"Code39", "Code39ChecksumType"}, {"Code11", "Code11ChecksumType"}, {"Msi", "MsiChecksumType"},
    {"Datalogic25", "StandardChecksumType"}, {"COOP25", "StandardChecksumType"},
    {"IATA25", "StandardChecksumType"}, {"Interleaved25", "StandardChecksumType"},
    {"Code25", "StandardChecksumType"}, {"Matrix25", "StandardChecksumType"},
};

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *javaVm, void *reserved) {
    vm = javaVm;
    return JNI_VERSION_1_6;
}

/* Sets a static enum constant of Syledex$<enumName> on obj's field. */
static void setEnum(JNIEnv *env, jobject obj, const char *field, const char *enumName, const char *constant) {
    char cls[96], sig[100];
    snprintf(cls, sizeof cls, SYLEDEX "$%s", enumName);
    snprintf(sig, sizeof sig, "L%s;", cls);
    jclass enumClass = (*env)->FindClass(env, cls);
    jobject value = (*env)->GetStaticObjectField(env, enumClass, (*env)->GetStaticFieldID(env, enumClass, constant, sig));
    (*env)->SetObjectField(env, obj, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), field, sig), value);
}

static jstring licenseUrl(JNIEnv *env) {
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jmethodID getProperty = (*env)->GetStaticMethodID(env, system, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
    jstring url = (*env)->CallStaticObjectMethod(env, system, getProperty, (*env)->NewStringUTF(env, "syledex.license.url"));
    if (url == NULL && getenv("SYLEDEX_LICENSE_URL") != NULL) {
        url = (*env)->NewStringUTF(env, getenv("SYLEDEX_LICENSE_URL"));
    }
    return url;
}

JNIEXPORT jobject JNICALL Java_com_syledex_Syledex_InitializeWithLicenseKeyNoCallback(JNIEnv *env, jclass syledex, jobject ctx, jstring key) {
    jclass configClass = (*env)->FindClass(env, SYLEDEX "$Config");
    jobject config = (*env)->AllocObject(env, configClass);
    (*env)->CallNonvirtualVoidMethod(env, config, configClass, (*env)->GetMethodID(env, configClass, "<init>", "()V"));
    pthread_mutex_lock(&lock);
    (*env)->SetIntField(env, config, (*env)->GetFieldID(env, configClass, "handle", "I"), nextHandle++);
    if (context != NULL) (*env)->DeleteGlobalRef(env, context);
    context = (*env)->NewGlobalRef(env, ctx);
    pthread_mutex_unlock(&lock);

    jclass decoderTypeClass = (*env)->FindClass(env, SYLEDEX "$DecoderType");
    jobjectArray types = (*env)->CallStaticObjectMethod(env, decoderTypeClass,
            (*env)->GetStaticMethodID(env, decoderTypeClass, "values", "()[L" SYLEDEX "$DecoderType;"));
    jmethodID nameOf = (*env)->GetMethodID(env, decoderTypeClass, "name", "()Ljava/lang/String;");
    for (jsize i = 0; i < (*env)->GetArrayLength(env, types); i++) {
        jobject type = (*env)->GetObjectArrayElement(env, types, i);
        jstring name = (*env)->CallObjectMethod(env, type, nameOf);
        const char *n = (*env)->GetStringUTFChars(env, name, NULL);
        char cls[96], sig[100];
        snprintf(cls, sizeof cls, SYLEDEX "$%sConfig", n);
        snprintf(sig, sizeof sig, "L%s;", cls);
        jclass specificClass = (*env)->FindClass(env, cls);
        jobject specific = (*env)->NewObject(env, specificClass, (*env)->GetMethodID(env, specificClass, "<init>", "()V"));

        const char *typeName = !strcmp(n, "PostalIMB") ? "Intelligent Mail" : !strcmp(n, "KIX") ? "PostNL KIX" : n;
        (*env)->SetObjectField(env, specific, (*env)->GetFieldID(env, specificClass, "typeName", "Ljava/lang/String;"), (*env)->NewStringUTF(env, typeName));
        (*env)->SetObjectField(env, specific, (*env)->GetFieldID(env, specificClass, "decoderType", "L" SYLEDEX "$DecoderType;"), type);
        (*env)->SetBooleanField(env, specific, (*env)->GetFieldID(env, specificClass, "enabled", "Z"), JNI_TRUE);
        (*env)->SetBooleanField(env, specific, (*env)->GetFieldID(env, specificClass, "licensed", "Z"), JNI_FALSE);
        (*env)->SetIntField(env, specific, (*env)->GetFieldID(env, specificClass, "expectedCount", "I"), 0);
        (*env)->SetIntField(env, specific, (*env)->GetFieldID(env, specificClass, "minimumLength", "I"), 0);
        (*env)->SetIntField(env, specific, (*env)->GetFieldID(env, specificClass, "maximumLength", "I"), 0);
        for (size_t c = 0; c < sizeof checksumTypes / sizeof checksumTypes[0]; c++) {
            if (!strcmp(n, checksumTypes[c][0])) {
                setEnum(env, specific, "checksumType", checksumTypes[c][1], "Disabled");
            }
        }
        if (!strcmp(n, "IDDocument")) {
            setEnum(env, specific, "masterChecksumType", "StandardChecksumType", "Disabled");
        }
        (*env)->SetObjectField(env, config, (*env)->GetFieldID(env, configClass, n, sig), specific);
        (*env)->ReleaseStringUTFChars(env, name, n);
    }

    (*env)->SetIntField(env, config, (*env)->GetFieldID(env, configClass, "maximumResultsCount", "I"), 200);
    (*env)->SetObjectField(env, config, (*env)->GetFieldID(env, configClass, "encodingCharacterSet", "Ljava/lang/String;"), (*env)->NewStringUTF(env, ""));
    setEnum(env, config, "decodingSpeed", "DecodingSpeed", "Normal");
    setEnum(env, config, "formattingType", "FormattingType", "Automatic");

    jstring url = licenseUrl(env);
    if (url != NULL) {
        (*env)->CallStaticVoidMethod(env, syledex, (*env)->GetStaticMethodID(env, syledex, "CallServer", "(Ljava/lang/String;)V"), url);
    }
    return config;
}

/* The server's answer is a JSON object with "code" and "message"; the core stays unlicensed. */
JNIEXPORT jobject JNICALL Java_com_syledex_Syledex_ProccessServerResponse(JNIEnv *env, jclass syledex, jstring response) {
    jclass resultClass = (*env)->FindClass(env, SYLEDEX "$LicenseCheckResult");
    jobject result = (*env)->NewObject(env, resultClass, (*env)->GetMethodID(env, resultClass, "<init>", "()V"));
    jint code = -1;
    jstring message = (*env)->NewStringUTF(env, "Error communicating with server.");
    if (response != NULL) {
        jclass jsonClass = (*env)->FindClass(env, "org/json/JSONObject");
        jobject json = (*env)->NewObject(env, jsonClass, (*env)->GetMethodID(env, jsonClass, "<init>", "(Ljava/lang/String;)V"), response);
        if ((*env)->ExceptionCheck(env)) {
            (*env)->ExceptionClear(env);
            message = (*env)->NewStringUTF(env, "Invalid server response.");
        } else {
            code = (*env)->CallIntMethod(env, json, (*env)->GetMethodID(env, jsonClass, "optInt", "(Ljava/lang/String;I)I"),
                    (*env)->NewStringUTF(env, "code"), -1);
            message = (*env)->CallObjectMethod(env, json, (*env)->GetMethodID(env, jsonClass, "optString", "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;"),
                    (*env)->NewStringUTF(env, "message"), (*env)->NewStringUTF(env, NOT_LICENSED));
        }
    }
    (*env)->SetIntField(env, result, (*env)->GetFieldID(env, resultClass, "code", "I"), code);
    (*env)->SetObjectField(env, result, (*env)->GetFieldID(env, resultClass, "message", "Ljava/lang/String;"), message);
    const char *m = (*env)->GetStringUTFChars(env, message, NULL);
    pthread_mutex_lock(&lock);
    free(licensingMessage);
    licensingMessage = strdup(m);
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseStringUTFChars(env, message, m);
    return result;
}

/* The message of the last licence answer processed, or the core's own while none has come. */
JNIEXPORT jstring JNICALL Java_com_syledex_Syledex_GetLicensingErrorMessage(JNIEnv *env, jclass syledex) {
    pthread_mutex_lock(&lock);
    jstring message = (*env)->NewStringUTF(env, licensingMessage != NULL ? licensingMessage : NOT_LICENSED);
    pthread_mutex_unlock(&lock);
    return message;
}

/* The device's ANDROID_ID, read through the context the last config was made with (null before). */
JNIEXPORT jstring JNICALL Java_com_syledex_Syledex_GetDeviceId(JNIEnv *env, jclass syledex) {
    if (context == NULL) return NULL;
    jobject resolver = (*env)->CallObjectMethod(env, context, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, context),
            "getContentResolver", "()Landroid/content/ContentResolver;"));
    jclass secure = (*env)->FindClass(env, "android/provider/Settings$Secure");
    return (*env)->CallStaticObjectMethod(env, secure, (*env)->GetStaticMethodID(env, secure, "getString",
            "(Landroid/content/ContentResolver;Ljava/lang/String;)Ljava/lang/String;"), resolver, (*env)->NewStringUTF(env, "android_id"));
}

JNIEXPORT jstring JNICALL Java_com_syledex_Syledex_GetLibVersion(JNIEnv *env, jclass syledex) {
    return (*env)->NewStringUTF(env, "0.0.0-standin");
}

JNIEXPORT jint JNICALL Java_com_syledex_Syledex_SetGlobalOption(JNIEnv *env, jclass syledex, jint option, jint value) {
    if (option < 0 || option >= 16) return -1;
    globalOptions[option] = value;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_syledex_Syledex_GetGlobalOption(JNIEnv *env, jclass syledex, jint option) {
    return option < 0 || option >= 16 ? -1 : globalOptions[option];
}

static int configHandle(JNIEnv *env, jobject config) {
    return (*env)->GetIntField(env, config, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, config), "handle", "I"));
}

static struct customOption *findCustomOption(int handle, const char *key) {
    for (struct customOption *o = customOptions; o != NULL; o = o->next) {
        if (o->handle == handle && !strcmp(o->key, key)) return o;
    }
    return NULL;
}

/* Handle 0, which no config has, holds the options set for every config. */
static void setCustomOption(JNIEnv *env, int handle, jstring key, jint value) {
    const char *k = (*env)->GetStringUTFChars(env, key, NULL);
    pthread_mutex_lock(&lock);
    struct customOption *o = findCustomOption(handle, k);
    if (o == NULL) {
        o = calloc(1, sizeof *o);
        o->handle = handle;
        o->key = strdup(k);
        o->next = customOptions;
        customOptions = o;
    }
    o->value = value;
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseStringUTFChars(env, key, k);
}

JNIEXPORT void JNICALL Java_com_syledex_Syledex_SetCustomOption(JNIEnv *env, jclass syledex, jobject config, jstring key, jint value) {
    setCustomOption(env, configHandle(env, config), key, value);
}

JNIEXPORT void JNICALL Java_com_syledex_Syledex_SetCustomOptionGlobal(JNIEnv *env, jclass syledex, jstring key, jint value) {
    setCustomOption(env, 0, key, value);
}

JNIEXPORT jint JNICALL Java_com_syledex_Syledex_GetCustomOption(JNIEnv *env, jclass syledex, jobject config, jstring key) {
    int handle = configHandle(env, config);
    const char *k = (*env)->GetStringUTFChars(env, key, NULL);
    pthread_mutex_lock(&lock);
    struct customOption *o = findCustomOption(handle, k);
    if (o == NULL) o = findCustomOption(0, k);
    int value = o != NULL ? o->value : 0;
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseStringUTFChars(env, key, k);
    return value;
}

static jobjectArray noResults(JNIEnv *env) {
    return (*env)->NewObjectArray(env, 0, (*env)->FindClass(env, SYLEDEX "$Result"), NULL);
}

/* Unlicensed, the core decodes nothing. */
JNIEXPORT jobjectArray JNICALL Java_com_syledex_Syledex_DecodeImage(JNIEnv *env, jclass syledex, jobject config, jobject image) {
    return noResults(env);
}

struct decodeTask { jobject listener, image, results; jmethodID onDecoded; };

static void *decodeAsync(void *arg) {
    struct decodeTask *task = arg;
    JNIEnv *env;
    (*vm)->AttachCurrentThread(vm, (void **) &env, NULL);
    (*env)->CallVoidMethod(env, task->listener, task->onDecoded, task->results, task->image);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
    }
    pthread_mutex_lock(&lock);
    busyDecodes--;
    pthread_mutex_unlock(&lock);
    (*env)->DeleteGlobalRef(env, task->listener);
    (*env)->DeleteGlobalRef(env, task->image);
    (*env)->DeleteGlobalRef(env, task->results);
    free(task);
    (*vm)->DetachCurrentThread(vm);
    return NULL;
}

/* Hands the (empty) results and the same image to the listener from a worker thread. */
static jint startDecode(JNIEnv *env, jobject image, jobject listener, const char *imageSig) {
    static int nextTask;
    struct decodeTask *task = malloc(sizeof *task);
    char sig[128];
    snprintf(sig, sizeof sig, "([L" SYLEDEX "$Result;%s)V", imageSig);
    task->onDecoded = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, listener), "onDecoded", sig);
    task->listener = (*env)->NewGlobalRef(env, listener);
    task->image = (*env)->NewGlobalRef(env, image);
    task->results = (*env)->NewGlobalRef(env, noResults(env));
    pthread_mutex_lock(&lock);
    int id = nextTask++;
    busyDecodes++;
    pthread_mutex_unlock(&lock);
    pthread_t thread;
    pthread_create(&thread, NULL, decodeAsync, task);
    pthread_detach(thread);
    return id;
}

/* True while a decode has not yet handed its results to its listener. */
JNIEXPORT jboolean JNICALL Java_com_syledex_Syledex_IsDecoderBusy(JNIEnv *env, jclass syledex) {
    pthread_mutex_lock(&lock);
    jboolean busy = busyDecodes > 0;
    pthread_mutex_unlock(&lock);
    return busy;
}

JNIEXPORT jint JNICALL Java_com_syledex_Syledex_DecodeImageAsync__Lcom_syledex_Syledex_00024Config_2Landroid_media_Image_2Lcom_syledex_Syledex_00024DecodingImageResultListener_2(
        JNIEnv *env, jclass syledex, jobject config, jobject image, jobject listener) {
    return startDecode(env, image, listener, "Landroid/media/Image;");
}

JNIEXPORT jint JNICALL Java_com_syledex_Syledex_DecodeImageAsync__Lcom_syledex_Syledex_00024Config_2Lcom_syledex_Syledex_00024BKImage_2Lcom_syledex_Syledex_00024DecodingBKImageResultListener_2(
        JNIEnv *env, jclass syledex, jobject config, jobject image, jobject listener) {
    return startDecode(env, image, listener, "L" SYLEDEX "$BKImage;");
}

/* Bytes of an NV21 frame: the luma, then a V and U pair per 2x2 block. */
static jsize nv21Size(jint width, jint height) {
    return width * height + 2 * ((width + 1) / 2) * ((height + 1) / 2);
}

static jobject argb8888(JNIEnv *env) {
    jclass configClass = (*env)->FindClass(env, "android/graphics/Bitmap$Config");
    return (*env)->GetStaticObjectField(env, configClass, (*env)->GetStaticFieldID(env, configClass, "ARGB_8888", "Landroid/graphics/Bitmap$Config;"));
}

static int clamp(int v) {
    return v < 0 ? 0 : v > 255 ? 255 : v;
}

/* Fills the ARGB bitmap from NV21 bytes; luma alone (grey) where no chroma follows. */
static jint nv21ToBitmap(JNIEnv *env, jint width, jint height, jbyteArray nv21, jobject bitmap) {
    jsize length = (*env)->GetArrayLength(env, nv21);
    if (width <= 0 || height <= 0 || length < width * height) return -1;
    jbyte *yuv = (*env)->GetByteArrayElements(env, nv21, NULL);
    int hasChroma = length >= nv21Size(width, height);
    jint *argb = malloc(sizeof(jint) * width * height);
    for (int y = 0; y < height; y++) {
        for (int x = 0; x < width; x++) {
            int l = yuv[y * width + x] & 255, r = l, g = l, b = l;
            if (hasChroma) {
                int uv = width * height + (y / 2) * ((width + 1) / 2) * 2 + (x / 2) * 2;
                int v = (yuv[uv] & 255) - 128, u = (yuv[uv + 1] & 255) - 128;
                r = clamp(l + (1402 * v) / 1000);
                g = clamp(l - (344 * u + 714 * v) / 1000);
                b = clamp(l + (1772 * u) / 1000);
            }
            argb[y * width + x] = (jint) (0xFF000000u | (r << 16) | (g << 8) | b);
        }
    }
    (*env)->ReleaseByteArrayElements(env, nv21, yuv, JNI_ABORT);
    jintArray pixels = (*env)->NewIntArray(env, width * height);
    (*env)->SetIntArrayRegion(env, pixels, 0, width * height, argb);
    free(argb);
    (*env)->CallVoidMethod(env, bitmap, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, bitmap), "setPixels", "([IIIIIII)V"),
            pixels, 0, width, 0, 0, width, height);
    if ((*env)->ExceptionCheck(env)) return -1;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_syledex_Syledex_NV21ToBitmapFast(JNIEnv *env, jclass syledex, jint width, jint height, jbyteArray nv21, jobject bitmap) {
    return nv21ToBitmap(env, width, height, nv21, bitmap);
}

/* The NV21 frame in bitmap, or in a new ARGB_8888 bitmap of its size when none is given. */
JNIEXPORT jobject JNICALL Java_com_syledex_Syledex_Nv21ToRGBABitmap(JNIEnv *env, jclass syledex, jint width, jint height, jbyteArray nv21, jobject bitmap) {
    if (width <= 0 || height <= 0 || (*env)->GetArrayLength(env, nv21) < width * height) return NULL;
    if (bitmap == NULL) {
        jclass bitmapClass = (*env)->FindClass(env, "android/graphics/Bitmap");
        bitmap = (*env)->CallStaticObjectMethod(env, bitmapClass, (*env)->GetStaticMethodID(env, bitmapClass, "createBitmap",
                "(IILandroid/graphics/Bitmap$Config;)Landroid/graphics/Bitmap;"), width, height, argb8888(env));
    }
    return nv21ToBitmap(env, width, height, nv21, bitmap) == 0 ? bitmap : NULL;
}

/* Reads one byte of a plane's buffer at an absolute index, or 0 past its end. */
static jbyte planeByte(JNIEnv *env, jobject buffer, jmethodID get, jint limit, jint index) {
    return index < limit ? (*env)->CallByteMethod(env, buffer, get, index) : 0;
}

/* NV21 bytes at the frame's size from its Y, U and V plane buffers with their strides. */
static jbyteArray planesToNv21(JNIEnv *env, jint width, jint height, jobject buffers[3], jint rowStrides[3], jint pixelStrides[3]) {
    jclass bufferClass = (*env)->FindClass(env, "java/nio/ByteBuffer");
    jmethodID get = (*env)->GetMethodID(env, bufferClass, "get", "(I)B");
    jmethodID limitOf = (*env)->GetMethodID(env, bufferClass, "limit", "()I");
    jint limits[3];
    for (int p = 0; p < 3; p++) {
        limits[p] = (*env)->CallIntMethod(env, buffers[p], limitOf);
    }
    int chromaWidth = (width + 1) / 2, chromaHeight = (height + 1) / 2;
    jsize size = nv21Size(width, height);
    jbyte *nv21 = calloc(size, 1);
    for (int y = 0; y < height; y++) {
        for (int x = 0; x < width; x++) {
            nv21[y * width + x] = planeByte(env, buffers[0], get, limits[0], y * rowStrides[0] + x * pixelStrides[0]);
        }
    }
    for (int y = 0; y < chromaHeight; y++) {
        for (int x = 0; x < chromaWidth; x++) {
            jbyte *uv = nv21 + width * height + (y * chromaWidth + x) * 2;
            uv[0] = planeByte(env, buffers[2], get, limits[2], y * rowStrides[2] + x * pixelStrides[2]);
            uv[1] = planeByte(env, buffers[1], get, limits[1], y * rowStrides[1] + x * pixelStrides[1]);
        }
    }
    jbyteArray pixels = (*env)->NewByteArray(env, size);
    (*env)->SetByteArrayRegion(env, pixels, 0, size, nv21);
    free(nv21);
    return pixels;
}

/* The frame's NV21 bytes at its size, from its planes (Y, U, V); zeros where it has none. */
JNIEXPORT jobject JNICALL Java_com_syledex_Syledex_YUV420888toBKImage(JNIEnv *env, jclass syledex, jobject image) {
    jclass imageClass = (*env)->GetObjectClass(env, image);
    jint width = (*env)->CallIntMethod(env, image, (*env)->GetMethodID(env, imageClass, "getWidth", "()I"));
    jint height = (*env)->CallIntMethod(env, image, (*env)->GetMethodID(env, imageClass, "getHeight", "()I"));
    jobjectArray planes = (*env)->CallObjectMethod(env, image, (*env)->GetMethodID(env, imageClass, "getPlanes", "()[Landroid/media/Image$Plane;"));
    if ((*env)->ExceptionCheck(env)) return NULL;
    jbyteArray pixels;
    if (planes != NULL && (*env)->GetArrayLength(env, planes) >= 3) {
        jobject buffers[3];
        jint rowStrides[3], pixelStrides[3];
        jclass planeClass = (*env)->FindClass(env, "android/media/Image$Plane");
        jmethodID getBuffer = (*env)->GetMethodID(env, planeClass, "getBuffer", "()Ljava/nio/ByteBuffer;");
        jmethodID getRowStride = (*env)->GetMethodID(env, planeClass, "getRowStride", "()I");
        jmethodID getPixelStride = (*env)->GetMethodID(env, planeClass, "getPixelStride", "()I");
        for (int p = 0; p < 3; p++) {
            jobject plane = (*env)->GetObjectArrayElement(env, planes, p);
            buffers[p] = (*env)->CallObjectMethod(env, plane, getBuffer);
            rowStrides[p] = (*env)->CallIntMethod(env, plane, getRowStride);
            pixelStrides[p] = (*env)->CallIntMethod(env, plane, getPixelStride);
        }
        pixels = planesToNv21(env, width, height, buffers, rowStrides, pixelStrides);
    } else {
        pixels = (*env)->NewByteArray(env, nv21Size(width, height));
    }
    jclass bkImageClass = (*env)->FindClass(env, SYLEDEX "$BKImage");
    return (*env)->NewObject(env, bkImageClass, (*env)->GetMethodID(env, bkImageClass, "<init>", "([BIII)V"), pixels, width, height, 1);
}

/* The NV21 bytes of a frame given as its three plane buffers (luma one byte per pixel). */
JNIEXPORT jbyteArray JNICALL Java_com_syledex_Syledex_yuv420888ToNv21(JNIEnv *env, jclass syledex, jint width, jint height,
        jobject yBuffer, jint yRowStride, jobject uBuffer, jint uRowStride, jint uPixelStride,
        jobject vBuffer, jint vRowStride, jint vPixelStride) {
    jobject buffers[3] = {yBuffer, uBuffer, vBuffer};
    jint rowStrides[3] = {yRowStride, uRowStride, vRowStride}, pixelStrides[3] = {1, uPixelStride, vPixelStride};
    return planesToNv21(env, width, height, buffers, rowStrides, pixelStrides);
}

/* The bitmap's luma (BT.601) into pixels; 1 on success, 0 when the bitmap is not ARGB_8888. */
JNIEXPORT jint JNICALL Java_com_syledex_Syledex_BitmapARGBToGrayscaleArray(JNIEnv *env, jclass syledex, jobject bitmap, jbyteArray pixels) {
    jclass bitmapClass = (*env)->GetObjectClass(env, bitmap);
    jobject config = (*env)->CallObjectMethod(env, bitmap, (*env)->GetMethodID(env, bitmapClass, "getConfig", "()Landroid/graphics/Bitmap$Config;"));
    jint width = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, bitmapClass, "getWidth", "()I"));
    jint height = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, bitmapClass, "getHeight", "()I"));
    if (!(*env)->IsSameObject(env, config, argb8888(env)) || (*env)->GetArrayLength(env, pixels) < width * height) return 0;
    jintArray argb = (*env)->NewIntArray(env, width * height);
    (*env)->CallVoidMethod(env, bitmap, (*env)->GetMethodID(env, bitmapClass, "getPixels", "([IIIIIII)V"), argb, 0, width, 0, 0, width, height);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        return 0;
    }
    jint *colors = (*env)->GetIntArrayElements(env, argb, NULL);
    jbyte *luma = (*env)->GetByteArrayElements(env, pixels, NULL);
    for (jsize i = 0; i < width * height; i++) {
        int c = colors[i];
        luma[i] = (jbyte) ((299 * ((c >> 16) & 255) + 587 * ((c >> 8) & 255) + 114 * (c & 255)) / 1000);
    }
    (*env)->ReleaseByteArrayElements(env, pixels, luma, 0);
    (*env)->ReleaseIntArrayElements(env, argb, colors, JNI_ABORT);
    return 1;
}

/* The ISO 3779 value of a VIN character: digits as themselves, letters transliterated. */
static int vinValue(char c) {
    static const char *letters = "ABCDEFGHJKLMNPRSTUVWXYZ";
    static const int values[] = {1, 2, 3, 4, 5, 6, 7, 8, 1, 2, 3, 4, 5, 7, 9, 2, 3, 4, 5, 6, 7, 8, 9};
    if (c >= '0' && c <= '9') return c - '0';
    const char *letter = c != 0 ? strchr(letters, c) : NULL;
    return letter != NULL ? values[letter - letters] : -1;
}

/* 17 digits or capitals other than I, O and Q; with checkDigit set, the 9th is the check digit. */
JNIEXPORT jboolean JNICALL Java_com_syledex_Syledex_IsStringVINCompliant(JNIEnv *env, jclass syledex, jstring source, jint checkDigit) {
    static const int weights[] = {8, 7, 6, 5, 4, 3, 2, 10, 0, 9, 8, 7, 6, 5, 4, 3, 2};
    const char *vin = (*env)->GetStringUTFChars(env, source, NULL);
    jboolean compliant = strlen(vin) == 17;
    int sum = 0;
    for (int i = 0; compliant && i < 17; i++) {
        int value = vinValue(vin[i]);
        compliant = value >= 0;
        sum += value * weights[i];
    }
    if (compliant && checkDigit != 0) {
        int check = sum % 11;
        compliant = vin[8] == (check == 10 ? 'X' : '0' + check);
    }
    (*env)->ReleaseStringUTFChars(env, source, vin);
    return compliant;
}
