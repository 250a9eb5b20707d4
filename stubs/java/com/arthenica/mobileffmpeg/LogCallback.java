// Replacement for mobile-ffmpeg (its native libraries are Android's): receives each line that ffmpeg / ffprobe prints.
package com.arthenica.mobileffmpeg;

public interface LogCallback {
    void apply(LogMessage message);
}
