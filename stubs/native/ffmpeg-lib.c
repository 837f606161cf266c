/*
 * Stand-in for the app's native library "ffmpeg-lib" (libffmpeg-lib.so), which bundles FFmpeg on
 * the device. Here the JNI call org.tordaria.ffmpeg.FFmpegNativeBridge.runCommand(String[]) runs the
 * system's ffmpeg program instead: the array (its leading "ffmpeg" element dropped) becomes the
 * program's arguments, and the call returns ffmpeg's exit code (-1 if it could not be run or died
 * from a signal).
 */
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <stdlib.h>
#include <string.h>
#include <sys/wait.h>
#include <unistd.h>

JNIEXPORT jint JNICALL
Java_org_tordaria_ffmpeg_FFmpegNativeBridge_runCommand(JNIEnv *env, jclass cls, jobjectArray args) {
    jsize n = args ? (*env)->GetArrayLength(env, args) : 0;
    jsize first = 0;
    char **argv = calloc(n + 2, sizeof(char *));
    if (!argv) return -1;

    if (n > 0) {
        jstring s = (*env)->GetObjectArrayElement(env, args, 0);
        const char *c = s ? (*env)->GetStringUTFChars(env, s, NULL) : NULL;
        if (c && strcmp(c, "ffmpeg") == 0) first = 1;
        if (c) (*env)->ReleaseStringUTFChars(env, s, c);
    }

    int argc = 0;
    argv[argc++] = strdup("ffmpeg");
    for (jsize i = first; i < n; i++) {
        jstring s = (*env)->GetObjectArrayElement(env, args, i);
        const char *c = s ? (*env)->GetStringUTFChars(env, s, NULL) : NULL;
        argv[argc++] = strdup(c ? c : "");
        if (c) (*env)->ReleaseStringUTFChars(env, s, c);
        if (s) (*env)->DeleteLocalRef(env, s);
    }

    int result = -1;
    pid_t pid = fork();
    if (pid == 0) {
        int devnull = open("/dev/null", O_RDONLY);  /* ffmpeg must not read the JVM's stdin */
        if (devnull >= 0) dup2(devnull, STDIN_FILENO);
        execvp("ffmpeg", argv);
        _exit(127);
    } else if (pid > 0) {
        int status = 0;
        pid_t done;
        while ((done = waitpid(pid, &status, 0)) < 0 && errno == EINTR) {
        }
        if (done == pid && WIFEXITED(status)) result = WEXITSTATUS(status);
    }

    for (int i = 0; i < argc; i++) free(argv[i]);
    free(argv);
    return result;
}
