// Replacement for mobile-ffmpeg (its native libraries are Android's): one line that ffmpeg / ffprobe printed.
package com.arthenica.mobileffmpeg;

public class LogMessage {
    private final String text;

    public LogMessage(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
