/*
 * Stand-in for the game's native engine (libverde). The real engine is a C++ library that is not
 * part of this project. This one implements every native method that the Java side declares and
 * does nothing but write one line per call to android.util.Log under the tag "engine": the
 * method's name and its arguments, objects through their toString(). It answers nothing and
 * starts nothing.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <string.h>

static void append(char *msg, size_t size, const char *text) {
  size_t used = strlen(msg);
  if (used + 1 < size) snprintf(msg + used, size - used, "%s", text);
}

/* Logs name(args); spec gives each argument's kind: 'i' for a jint, 'o' for an object. */
static void report(JNIEnv *env, const char *name, const char *spec, ...) {
  char msg[4096], num[16];
  va_list ap;
  snprintf(msg, sizeof msg, "%s(", name);
  va_start(ap, spec);
  for (const char *k = spec; *k; k++) {
    if (k != spec) append(msg, sizeof msg, ", ");
    if (*k == 'i') {
      snprintf(num, sizeof num, "%d", (int) va_arg(ap, jint));
      append(msg, sizeof msg, num);
    } else {
      jobject o = va_arg(ap, jobject);
      jclass string = (*env)->FindClass(env, "java/lang/String");
      jmethodID valueOf = (*env)->GetStaticMethodID(env, string, "valueOf", "(Ljava/lang/Object;)Ljava/lang/String;");
      jstring s = (jstring) (*env)->CallStaticObjectMethod(env, string, valueOf, o);
      if (s == NULL) { va_end(ap); return; } /* exception pending */
      const char *c = (*env)->GetStringUTFChars(env, s, NULL);
      append(msg, sizeof msg, c);
      (*env)->ReleaseStringUTFChars(env, s, c);
    }
  }
  va_end(ap);
  append(msg, sizeof msg, ")");
  jclass log = (*env)->FindClass(env, "android/util/Log");
  if (log == NULL) return; /* NoClassDefFoundError pending */
  jmethodID i = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
  if (i == NULL) return;
  (*env)->CallStaticIntMethod(env, log, i, (*env)->NewStringUTF(env, "engine"), (*env)->NewStringUTF(env, msg));
}

#define CALL(cls, name) JNIEXPORT void JNICALL Java_##cls##_##name

/* com.drarovex.gms.Client */
CALL(com_drarovex_gms_Client, connectionDidEstablish)(JNIEnv *env, jobject self, jstring name) {
  report(env, "connectionDidEstablish", "o", name);
}
CALL(com_drarovex_gms_Client, onDisconnected)(JNIEnv *env, jobject self) {
  report(env, "onDisconnected", "");
}
CALL(com_drarovex_gms_Client, connectionDidFail)(JNIEnv *env, jobject self, jint errorCode) {
  report(env, "connectionDidFail", "i", errorCode);
}

/* the listeners of com.drarovex.gms.Client: each (int, object) callback */
#define LISTENER(cls, name) \
  CALL(com_drarovex_gms_Client_00024##cls, name)(JNIEnv *env, jobject self, jint code, jobject o) { \
    report(env, #cls "." #name, "io", code, o); \
  }
LISTENER(AchievementUnlockListener, onAchievementUpdated)
LISTENER(AchievementUnlockListener, onError)
LISTENER(AchievementRevealListener, onAchievementUpdated)
LISTENER(AchievementRevealListener, onError)
LISTENER(AchievementIncrementListener, onAchievementUpdated)
LISTENER(AchievementIncrementListener, onError)
LISTENER(ScoreListener, onScoreSubmitted)
LISTENER(ScoreListener, onError)
LISTENER(ScoresLoadedListener, onError)
CALL(com_drarovex_gms_Client_00024ScoresLoadedListener, onLeaderboardScoresLoaded)(JNIEnv *env, jobject self,
    jint code, jobject leaderboard, jobject scores) {
  report(env, "ScoresLoadedListener.onLeaderboardScoresLoaded", "ioo", code, leaderboard, scores);
}

/* com.drarovex.gms.gcm.GCMManager */
CALL(com_drarovex_gms_gcm_GCMManager, nativeMessageReceived)(JNIEnv *env, jobject self, jstring message) {
  report(env, "nativeMessageReceived", "o", message);
}
CALL(com_drarovex_gms_gcm_GCMManager, nativeRegistrationId)(JNIEnv *env, jobject self, jstring regId) {
  report(env, "nativeRegistrationId", "o", regId);
}
CALL(com_drarovex_gms_gcm_GCMManager, nativeRegistrationError)(JNIEnv *env, jobject self, jstring msg) {
  report(env, "nativeRegistrationError", "o", msg);
}

/* com.vallalix.android.pgcommon.PGDHttpServiceBridge */
CALL(com_vallalix_android_pgcommon_PGDHttpServiceBridge, notifyResponsesAvailable)(JNIEnv *env, jclass cls) {
  report(env, "notifyResponsesAvailable", "");
}
