// Replacement for mobile-ffmpeg (its native libraries are Android's): the return codes, the log callback,
// and the runner that starts Debian's ffmpeg / ffprobe and reads what they print.
package com.arthenica.mobileffmpeg;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class Config {
    public static final int RETURN_CODE_SUCCESS = 0;
    public static final int RETURN_CODE_CANCEL = 255;

    private static volatile LogCallback logCallback;
    private static final Set<Process> running = ConcurrentHashMap.newKeySet();
    private static final Set<Process> cancelled = ConcurrentHashMap.newKeySet();

    public static void enableLogCallback(LogCallback callback) {
        logCallback = callback;
    }

    /**
     * This starts the ffmpeg or ffprobe program on the PATH, unlike mobile-ffmpeg, which runs its
     * native library in-process. A failed start is logged and returns 1.
     */
    static int run(String program, String[] arguments) {
        List<String> command = new ArrayList<>();
        command.add(program);
        command.addAll(List.of(arguments));
        Process process;
        try {
            process = new ProcessBuilder(command).start();
            process.getOutputStream().close();
        } catch (IOException e) {
            log(e.getMessage());
            return 1;
        }
        running.add(process);
        Thread output = readLines(process.getInputStream());
        Thread errors = readLines(process.getErrorStream());
        try {
            int returnCode = process.waitFor();
            output.join();
            errors.join();
            running.remove(process);
            return cancelled.remove(process) ? RETURN_CODE_CANCEL : returnCode;
        } catch (InterruptedException e) {
            process.destroy();
            running.remove(process);
            return RETURN_CODE_CANCEL;
        }
    }

    static void cancel() {
        for (Process process : running) {
            cancelled.add(process);
            process.destroy();
        }
    }

    // ffmpeg ends its progress lines with \r, everything else with \n
    private static Thread readLines(InputStream in) {
        Thread thread = new Thread(() -> {
            ByteArrayOutputStream line = new ByteArrayOutputStream();
            try {
                int b;
                while ((b = in.read()) != -1) {
                    if (b == '\r' || b == '\n') {
                        if (line.size() > 0) log(line.toString(StandardCharsets.UTF_8));
                        line.reset();
                    } else {
                        line.write(b);
                    }
                }
            } catch (IOException ignored) {
            }
            if (line.size() > 0) log(line.toString(StandardCharsets.UTF_8));
        });
        thread.start();
        return thread;
    }

    private static void log(String text) {
        LogCallback callback = logCallback;
        if (callback == null) return;
        try {
            callback.apply(new LogMessage(text));
        } catch (RuntimeException e) {
            // a failing callback does not stop the command
        }
    }
}
