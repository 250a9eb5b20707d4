// Replacement for mobile-ffmpeg (its native libraries are Android's): told the return code when a command ends.
package com.arthenica.mobileffmpeg;

public interface ExecuteCallback {
    void apply(long executionId, int returnCode);
}
