/*
 * libopvpnutil: the natives of com.alroro.lib.stat.util.NativeUtils.
 *
 * getCipherKey derives each key from the app itself: the lowercase hex SHA-256 of the UTF-8 text
 * "<kind>:<package name>", where kind is "plain", "signed" or "double_signed"; the two signed
 * kinds append ":<signature>" when NativeUtils.verifyAppSignature gives one.
 */
#include <jni.h>
#include <arpa/inet.h>
#include <errno.h>
#include <ifaddrs.h>
#include <netinet/in.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

JNIEXPORT void JNICALL
Java_com_alroro_lib_stat_util_NativeUtils_jniclose(JNIEnv *env, jclass clazz, jint fd) {
  close(fd);
}

JNIEXPORT jstring JNICALL
Java_com_alroro_lib_stat_util_NativeUtils_getNativeAPI(JNIEnv *env, jclass clazz) {
#if defined(__x86_64__)
  return (*env)->NewStringUTF(env, "x86_64");
#elif defined(__aarch64__)
  return (*env)->NewStringUTF(env, "arm64-v8a");
#elif defined(__arm__)
  return (*env)->NewStringUTF(env, "armeabi-v7a");
#elif defined(__i386__)
  return (*env)->NewStringUTF(env, "x86");
#else
#error "unsupported ABI"
#endif
}

static jstring ipv4String(JNIEnv *env, struct sockaddr *sa) {
  char text[INET_ADDRSTRLEN];
  if (sa == NULL || sa->sa_family != AF_INET) {
    return NULL;
  }
  inet_ntop(AF_INET, &((struct sockaddr_in *) sa)->sin_addr, text, sizeof(text));
  return (*env)->NewStringUTF(env, text);
}

/* Each IPv4 interface as the triple (name, address, netmask). */
JNIEXPORT jobjectArray JNICALL
Java_com_alroro_lib_stat_util_NativeUtils_getIfconfig(JNIEnv *env, jclass clazz) {
  struct ifaddrs *list, *ifa;
  if (getifaddrs(&list) != 0) {
    (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IllegalArgumentException"),
                     strerror(errno));
    return NULL;
  }
  int count = 0;
  for (ifa = list; ifa != NULL; ifa = ifa->ifa_next) {
    if (ifa->ifa_addr != NULL && ifa->ifa_addr->sa_family == AF_INET) {
      count++;
    }
  }
  jobjectArray result = (*env)->NewObjectArray(env, count * 3,
                                               (*env)->FindClass(env, "java/lang/String"), NULL);
  int i = 0;
  for (ifa = list; ifa != NULL && result != NULL; ifa = ifa->ifa_next) {
    if (ifa->ifa_addr == NULL || ifa->ifa_addr->sa_family != AF_INET) {
      continue;
    }
    (*env)->SetObjectArrayElement(env, result, i++, (*env)->NewStringUTF(env, ifa->ifa_name));
    (*env)->SetObjectArrayElement(env, result, i++, ipv4String(env, ifa->ifa_addr));
    (*env)->SetObjectArrayElement(env, result, i++, ipv4String(env, ifa->ifa_netmask));
  }
  freeifaddrs(list);
  return result;
}

JNIEXPORT jstring JNICALL
Java_com_alroro_lib_stat_util_NativeUtils_getCipherKey(JNIEnv *env, jclass clazz, jobject context,
                                                       jboolean isSigned, jboolean doubleSigned) {
  const char *kind = !isSigned ? "plain" : (doubleSigned ? "double_signed" : "signed");
  /* No context (e.g. a config read before the app has set one up): no key. */
  if (context == NULL) {
    return NULL;
  }

  jmethodID getPackageName = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, context),
                                                 "getPackageName", "()Ljava/lang/String;");
  jstring pkg = (*env)->CallObjectMethod(env, context, getPackageName);
  jstring signature = NULL;
  if (isSigned) {
    jmethodID verify = (*env)->GetStaticMethodID(env, clazz, "verifyAppSignature",
                                                 "(Landroid/content/Context;)Ljava/lang/String;");
    signature = (*env)->CallStaticObjectMethod(env, clazz, verify, context);
  }
  if ((*env)->ExceptionCheck(env) || pkg == NULL) {
    return NULL;
  }

  const char *pkgChars = (*env)->GetStringUTFChars(env, pkg, NULL);
  const char *sigChars = signature != NULL ? (*env)->GetStringUTFChars(env, signature, NULL) : NULL;
  size_t size = strlen(kind) + strlen(pkgChars) + (sigChars != NULL ? strlen(sigChars) : 0) + 3;
  char *message = malloc(size);
  snprintf(message, size, "%s:%s%s%s", kind, pkgChars, sigChars != NULL ? ":" : "",
           sigChars != NULL ? sigChars : "");
  (*env)->ReleaseStringUTFChars(env, pkg, pkgChars);
  if (sigChars != NULL) {
    (*env)->ReleaseStringUTFChars(env, signature, sigChars);
  }

  jsize length = (jsize) strlen(message);
  jbyteArray input = (*env)->NewByteArray(env, length);
  (*env)->SetByteArrayRegion(env, input, 0, length, (const jbyte *) message);
  free(message);

  jclass digestClass = (*env)->FindClass(env, "java/security/MessageDigest");
  jmethodID getInstance = (*env)->GetStaticMethodID(env, digestClass, "getInstance",
                                                    "(Ljava/lang/String;)Ljava/security/MessageDigest;");
  jmethodID digestMethod = (*env)->GetMethodID(env, digestClass, "digest", "([B)[B");
  jobject digest = (*env)->CallStaticObjectMethod(env, digestClass, getInstance,
                                                  (*env)->NewStringUTF(env, "SHA-256"));
  if ((*env)->ExceptionCheck(env)) {
    return NULL;
  }
  jbyteArray hash = (*env)->CallObjectMethod(env, digest, digestMethod, input);
  if ((*env)->ExceptionCheck(env)) {
    return NULL;
  }

  /* A SHA-256 digest is 32 bytes, which give 64 hex characters. */
  jbyte *bytes = (*env)->GetByteArrayElements(env, hash, NULL);
  char hex[2 * 32 + 1];
  for (int i = 0; i < 32; i++) {
    snprintf(hex + 2 * i, 3, "%02x", (unsigned char) bytes[i]);
  }
  (*env)->ReleaseByteArrayElements(env, hash, bytes, JNI_ABORT);
  return (*env)->NewStringUTF(env, hex);
}
