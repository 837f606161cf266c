/*
 * Stand-in for the SDK's native library "garsadex_bugreport" (libgarsadex_bugreport.so), which
 * holds the log writer and the native crash reporter. Only the native methods the Java side
 * declares are here:
 *   com.garsadex.bugreport.easyapp.logger.Log.initLogFile(String path, int cleanThreadNum):
 *     opens the log file for appending (its directories are made first) and returns whether it
 *     could; cleanThreadNum (threads for cleaning old logs) has nothing to do here.
 *   Log.setLogLevel(int level): lines below this android.util.Log level are dropped.
 *   Log.nativeLog(int level, String tag, String msg): appends "time level/tag(pid): msg" to the
 *     log file, or to stderr while no file is open.
 *   com.garsadex.bugreport.easyapp.breakpad.BreakpadUtils.init(String path, String processName):
 *     remembers where crash dumps go. No native crash handler is installed: in a JVM host the
 *     fatal signals belong to the JVM.
 */
#include <jni.h>
#include <errno.h>
#include <pthread.h>
#include <stdio.h>
#include <string.h>
#include <sys/stat.h>
#include <sys/types.h>
#include <time.h>
#include <unistd.h>

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static FILE *log_file = NULL;
static int log_level = 2; /* android.util.Log.VERBOSE */
static char dump_dir[1024];
static char dump_process[256];

static void make_parent_dirs(const char *path) {
    char buf[1024];
    size_t n = strlen(path);
    if (n >= sizeof(buf)) return;
    memcpy(buf, path, n + 1);
    for (char *p = buf + 1; *p; p++) {
        if (*p == '/') {
            *p = '\0';
            mkdir(buf, 0700);
            *p = '/';
        }
    }
}

JNIEXPORT jboolean JNICALL
Java_com_garsadex_bugreport_easyapp_logger_Log_initLogFile(JNIEnv *env, jclass cls, jstring path, jint cleanThreadNum) {
    if (path == NULL) return JNI_FALSE;
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    if (p == NULL) return JNI_FALSE;
    make_parent_dirs(p);
    FILE *f = fopen(p, "a");
    (*env)->ReleaseStringUTFChars(env, path, p);
    if (f == NULL) return JNI_FALSE;
    pthread_mutex_lock(&lock);
    if (log_file != NULL) fclose(log_file);
    log_file = f;
    pthread_mutex_unlock(&lock);
    return JNI_TRUE;
}

JNIEXPORT void JNICALL
Java_com_garsadex_bugreport_easyapp_logger_Log_setLogLevel(JNIEnv *env, jclass cls, jint level) {
    log_level = level;
}

JNIEXPORT void JNICALL
Java_com_garsadex_bugreport_easyapp_logger_Log_nativeLog(JNIEnv *env, jclass cls, jint level, jstring tag, jstring msg) {
    static const char LEVELS[] = "??VDIWEA";
    if (level < log_level) return;
    const char *t = tag ? (*env)->GetStringUTFChars(env, tag, NULL) : NULL;
    const char *m = msg ? (*env)->GetStringUTFChars(env, msg, NULL) : NULL;
    char when[32];
    time_t now = time(NULL);
    struct tm tmv;
    localtime_r(&now, &tmv);
    strftime(when, sizeof(when), "%Y-%m-%d %H:%M:%S", &tmv);
    char lv = (level >= 0 && level < 8) ? LEVELS[level] : '?';

    pthread_mutex_lock(&lock);
    FILE *out = log_file ? log_file : stderr;
    fprintf(out, "%s %c/%s(%d): %s\n", when, lv, t ? t : "", (int) getpid(), m ? m : "null");
    fflush(out);
    pthread_mutex_unlock(&lock);

    if (t) (*env)->ReleaseStringUTFChars(env, tag, t);
    if (m) (*env)->ReleaseStringUTFChars(env, msg, m);
}

JNIEXPORT void JNICALL
Java_com_garsadex_bugreport_easyapp_breakpad_BreakpadUtils_init(JNIEnv *env, jclass cls, jstring path, jstring processName) {
    const char *p = path ? (*env)->GetStringUTFChars(env, path, NULL) : NULL;
    const char *n = processName ? (*env)->GetStringUTFChars(env, processName, NULL) : NULL;
    pthread_mutex_lock(&lock);
    snprintf(dump_dir, sizeof(dump_dir), "%s", p ? p : "");
    snprintf(dump_process, sizeof(dump_process), "%s", n ? n : "");
    pthread_mutex_unlock(&lock);
    if (p) (*env)->ReleaseStringUTFChars(env, path, p);
    if (n) (*env)->ReleaseStringUTFChars(env, processName, n);
}
