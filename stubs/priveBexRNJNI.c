/*
 * Stand-in for libpriveBexRNJNI, the device's native pose engine and camera, which this project
 * does not hold. It keeps engines and their settings in memory, answers from what it was given,
 * shows a camera as one frame of one solid colour and plays raw RGB565 files as video. It
 * estimates no poses. The build compiles it with gcc for the machine that runs the tests.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define FN(name) JNIEXPORT void JNICALL Java_com_privebex_PrivebexModule_##name
/* Declares e, the engine named id; when there is none, the promise is rejected and the call ends. */
#define ENGINE Engine *e = engine(env, id, promise); if (!e) return
#define STR "Ljava/lang/String;"
#define MAP "com/facebook/react/bridge/JavaOnlyMap"
#define PUT(map, setter, type, key, value) call(env, map, setter, "(" STR type ")V", str(env, key), value)
#define CAMERA_COLOR 0x07E0 /* green in RGB565 */

typedef struct Engine {
  struct Engine *next;
  char *id, *exercise;
  jobject pose; /* global reference to the pose processing options, or NULL */
  jboolean paused, open;
} Engine;

typedef struct { jobject target; jmethodID method; } Callback;

static Engine *engines;
static Callback emitter, broadcaster;
static jint angle = -1;

static jstring str(JNIEnv *env, const char *s) { return (*env)->NewStringUTF(env, s); }

static char *dup(JNIEnv *env, jstring s) {
  const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
  char *copy = strdup(chars);
  (*env)->ReleaseStringUTFChars(env, s, chars);
  return copy;
}

static jmethodID method(JNIEnv *env, jobject o, const char *name, const char *sig) {
  return (*env)->GetMethodID(env, (*env)->GetObjectClass(env, o), name, sig);
}

static void call(JNIEnv *env, jobject o, const char *name, const char *sig, ...) {
  va_list args;
  va_start(args, sig);
  (*env)->CallVoidMethodV(env, o, method(env, o, name, sig), args);
  va_end(args);
}

static jobject newObject(JNIEnv *env, const char *className) {
  jclass c = (*env)->FindClass(env, className);
  return (*env)->NewObject(env, c, (*env)->GetMethodID(env, c, "<init>", "()V"));
}

static void resolve(JNIEnv *env, jobject promise, jobject value) {
  call(env, promise, "resolve", "(Ljava/lang/Object;)V", value);
}

static void reject(JNIEnv *env, jobject promise, const char *code, const char *what, const char *name) {
  char message[512];
  snprintf(message, sizeof message, "%s '%s'", what, name);
  call(env, promise, "reject", "(" STR STR ")V", str(env, code), str(env, message));
}

/* The engine named id, or NULL. When there is none and a promise is given, rejects it. */
static Engine *engine(JNIEnv *env, jstring id, jobject promise) {
  char *name = dup(env, id);
  Engine *e = engines;
  while (e && strcmp(e->id, name)) e = e->next;
  if (!e && promise) reject(env, promise, "E_NO_ENGINE", "No engine with id", name);
  free(name);
  return e;
}

static jboolean has(JNIEnv *env, jobject map, const char *key) {
  return map && (*env)->CallBooleanMethod(env, map, method(env, map, "hasKey", "(" STR ")Z"), str(env, key));
}

static jint optInt(JNIEnv *env, jobject map, const char *key, jint otherwise) {
  return has(env, map, key) ? (*env)->CallIntMethod(env, map, method(env, map, "getInt", "(" STR ")I"), str(env, key)) : otherwise;
}

static void keep(JNIEnv *env, Callback *callback, jobject target, jstring name, const char *sig) {
  char *methodName = dup(env, name);
  (*env)->DeleteGlobalRef(env, callback->target);
  callback->target = (*env)->NewGlobalRef(env, target);
  callback->method = method(env, target, methodName, sig);
  free(methodName);
}

static void clear(JNIEnv *env, Engine *e) {
  free(e->exercise);
  e->exercise = NULL;
  (*env)->DeleteGlobalRef(env, e->pose);
  e->pose = NULL;
  e->paused = e->open = JNI_FALSE;
}

static void broadcast(JNIEnv *env, jstring id, const jbyte *pixels, jint width, jint height) {
  jbyteArray frame = (*env)->NewByteArray(env, width * height * 2);
  (*env)->SetByteArrayRegion(env, frame, 0, width * height * 2, pixels);
  (*env)->CallVoidMethod(env, broadcaster.target, broadcaster.method, id, frame, width, height);
  (*env)->DeleteLocalRef(env, frame);
}

static void sendExerciseState(JNIEnv *env, jstring id, Engine *e, jobject promise) {
  jobject state = newObject(env, MAP);
  PUT(state, "putString", STR, "engineId", id);
  PUT(state, "putString", STR, "exerciseName", str(env, e->exercise));
  PUT(state, "putBoolean", "Z", "isPaused", e->paused);
  (*env)->CallVoidMethod(env, emitter.target, emitter.method, str(env, "PrivebexExerciseStateChanged"), state);
  resolve(env, promise, NULL);
}

/* The stand-in needs no context. */
FN(initContext)(JNIEnv *env, jclass c, jobject ctx) {}

FN(addEventEmitter)(JNIEnv *env, jclass c, jobject module, jstring name) {
  keep(env, &emitter, module, name, "(" STR "Ljava/lang/Object;)V");
}

FN(addFrameBroadcaster)(JNIEnv *env, jclass c, jobject module, jstring name) {
  keep(env, &broadcaster, module, name, "(" STR "[BII)V");
}

FN(updateDeviceAngleDegrees)(JNIEnv *env, jclass c, jint angleInDegrees) {
  angle = angleInDegrees;
}

FN(getVersion)(JNIEnv *env, jclass c, jobject promise) {
  resolve(env, promise, str(env, "0.1.0-stand-in"));
}

FN(createEngine)(JNIEnv *env, jclass c, jstring id, jobject options, jobject promise) {
  Engine *e = engine(env, id, NULL);
  if (e) {
    reject(env, promise, "E_ENGINE_EXISTS", "There is already an engine with id", e->id);
    return;
  }
  e = calloc(1, sizeof *e);
  e->id = dup(env, id);
  e->next = engines;
  engines = e;
  resolve(env, promise, NULL);
}

FN(destroyEngine)(JNIEnv *env, jclass c, jstring id, jobject promise) {
  ENGINE;
  Engine **link = &engines;
  while (*link != e) link = &(*link)->next;
  *link = e->next;
  clear(env, e);
  free(e->id);
  free(e);
  resolve(env, promise, NULL);
}

FN(reset)(JNIEnv *env, jclass c, jstring id, jobject promise) {
  ENGINE;
  clear(env, e);
  resolve(env, promise, NULL);
}

FN(setPoseProcessingOptions)(JNIEnv *env, jclass c, jstring id, jobject options, jobject promise) {
  ENGINE;
  (*env)->DeleteGlobalRef(env, e->pose);
  e->pose = (*env)->NewGlobalRef(env, options);
  resolve(env, promise, NULL);
}

FN(getPoseProcessingOptions)(JNIEnv *env, jclass c, jstring id, jobject promise) {
  ENGINE;
  resolve(env, promise, e->pose ? e->pose : newObject(env, MAP));
}

FN(getPoseEstimatorInfo)(JNIEnv *env, jclass c, jstring id, jobject promise) {
  ENGINE;
  jobject info = newObject(env, MAP);
  PUT(info, "putString", STR, "name", str(env, "stand-in pose estimator"));
  PUT(info, "putInt", "I", "deviceAngleDegrees", angle);
  resolve(env, promise, info);
}

FN(listCameras)(JNIEnv *env, jclass c, jobject promise) {
  jobject camera = newObject(env, MAP), cameras = newObject(env, "com/facebook/react/bridge/JavaOnlyArray");
  PUT(camera, "putString", STR, "id", str(env, "0"));
  PUT(camera, "putString", STR, "name", str(env, "stand-in camera"));
  call(env, cameras, "pushMap", "(Lcom/facebook/react/bridge/ReadableMap;)V", camera);
  resolve(env, promise, cameras);
}

FN(startExercise)(JNIEnv *env, jclass c, jstring id, jstring name, jobject options, jobject promise) {
  ENGINE;
  free(e->exercise);
  e->exercise = dup(env, name);
  e->paused = JNI_FALSE;
  sendExerciseState(env, id, e, promise);
}

FN(setExerciseIsPaused)(JNIEnv *env, jclass c, jstring id, jboolean isPaused, jobject promise) {
  ENGINE;
  if (!e->exercise) {
    reject(env, promise, "E_NO_EXERCISE", "No exercise started on engine", e->id);
  } else {
    e->paused = isPaused;
    sendExerciseState(env, id, e, promise);
  }
}

FN(openCamera)(JNIEnv *env, jclass c, jstring id, jobject options, jobject promise) {
  ENGINE;
  jint width = optInt(env, options, "width", 640), height = optInt(env, options, "height", 480);
  jshort *pixels = malloc(width * height * 2);
  for (jint i = 0; i < width * height; i++) pixels[i] = CAMERA_COLOR;
  e->open = JNI_TRUE;
  broadcast(env, id, (jbyte *) pixels, width, height);
  free(pixels);
  resolve(env, promise, NULL);
}

FN(openVideoFile)(JNIEnv *env, jclass c, jstring id, jobject options, jobject promise) {
  ENGINE;
  jint width = optInt(env, options, "width", 640), height = optInt(env, options, "height", 480), frames = 0;
  size_t size = width * height * 2;
  char *path = has(env, options, "path")
      ? dup(env, (*env)->CallObjectMethod(env, options, method(env, options, "getString", "(" STR ")" STR), str(env, "path")))
      : strdup("");
  FILE *file = fopen(path, "rb");
  jbyte *pixels = malloc(size);
  for (; file && fread(pixels, 1, size, file) == size; frames++) broadcast(env, id, pixels, width, height);
  if (file) fclose(file);
  free(pixels);
  if (frames) {
    e->open = JNI_TRUE;
    resolve(env, promise, NULL);
  } else {
    reject(env, promise, "E_VIDEO_FILE", "No whole RGB565 frame could be read from", path);
  }
  free(path);
}

FN(closeVideo)(JNIEnv *env, jclass c, jstring id, jobject promise) {
  ENGINE;
  if (!e->open) {
    reject(env, promise, "E_NO_VIDEO", "No video open on engine", e->id);
  } else {
    e->open = JNI_FALSE;
    resolve(env, promise, NULL);
  }
}
