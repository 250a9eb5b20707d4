// Replacement for mobile-ffmpeg (its native libraries are Android's): runs Debian's ffprobe with the given
// arguments and waits for it; its output goes line by line to the log callback.
package com.arthenica.mobileffmpeg;

public class FFprobe {
    public static int execute(String command) {
        return Config.run("ffprobe", FFmpeg.parseArguments(command));
    }
}
