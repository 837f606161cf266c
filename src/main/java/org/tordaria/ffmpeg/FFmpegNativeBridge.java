/*
 * Loads the native library when the class initializes and exposes one JNI call that runs FFmpeg
 * with an argument array.
 */
package org.tordaria.ffmpeg;

public class FFmpegNativeBridge {

    static {
        // Runs once at class initialization; if loading fails, the class cannot be used.
        System.loadLibrary("ffmpeg-lib");
    }

    /**
     * JNI execute FFmpeg.
     *
     * @param args FFmpeg command
     * @return execute result code
     */
    public static native int runCommand(String[] args);

}
