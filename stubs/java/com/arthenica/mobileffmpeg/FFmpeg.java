// Replacement for mobile-ffmpeg (its native libraries are Android's): runs Debian's ffmpeg with the given
// arguments on a thread of its own and hands the return code to the callback on that thread.
package com.arthenica.mobileffmpeg;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public class FFmpeg {
    private static final AtomicLong executionIds = new AtomicLong(3000);

    public static long executeAsync(String command, ExecuteCallback callback) {
        return executeAsync(parseArguments(command), callback);
    }

    public static long executeAsync(String[] arguments, ExecuteCallback callback) {
        long executionId = executionIds.incrementAndGet();
        new Thread(() -> callback.apply(executionId, Config.run("ffmpeg", arguments))).start();
        return executionId;
    }

    // ends every running command; their callbacks get RETURN_CODE_CANCEL
    public static void cancel() {
        // This also ends any ffprobe run through Config, unlike mobile-ffmpeg, whose FFmpeg.cancel
        // stops ffmpeg only.
        Config.cancel();
    }

    // splits a command line as a shell would: white space separates, quotes group
    static String[] parseArguments(String command) {
        List<String> arguments = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        boolean inArgument = false;
        char quote = 0;
        for (char c : command.toCharArray()) {
            if (quote != 0) {
                if (c == quote) quote = 0;
                else current.append(c);
            } else if (c == '"' || c == '\'') {
                quote = c;
                inArgument = true;
            } else if (Character.isWhitespace(c)) {
                if (inArgument) arguments.add(current.toString());
                current.setLength(0);
                inArgument = false;
            } else {
                current.append(c);
                inArgument = true;
            }
        }
        if (inArgument) arguments.add(current.toString());
        return arguments.toArray(new String[0]);
    }
}
