/*
 * Records the screen as an MP4 from a foreground service. It uses a MediaProjection mirrored onto
 * a MediaRecorder surface and, when playback audio is chosen, writes raw PCM on a separate thread.
 * onStartCommand copies the settings from the intent. startRecord then prepares the recorder,
 * creates the virtual display and starts a one-second timer; its handler updates the floating view
 * and stops the recording once maxTime is reached. stopRecord releases the capture objects, then
 * stopInfo post-processes with FFmpeg and turns FFmpeg log lines into progress broadcasts. Every
 * status broadcast uses the action "RecordSatat-" plus the package name, with a numeric code: 201
 * start, 202 tick, 203 float tap, 204 time up, 208 progress, 200 done, 209 failure.
 */
package com.quanovex.unirecord;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioPlaybackCaptureConfiguration;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;

import com.arthenica.mobileffmpeg.Config;
import com.arthenica.mobileffmpeg.ExecuteCallback;
import com.arthenica.mobileffmpeg.FFmpeg;
import com.arthenica.mobileffmpeg.LogCallback;
import com.arthenica.mobileffmpeg.LogMessage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Locale;

import static com.arthenica.mobileffmpeg.Config.RETURN_CODE_SUCCESS;

public class RecordService extends Service {
    /**
     * Placeholder size only; onStartCommand overwrites both from extras (1080 x 1920 when absent)
     * before initRecorder reads them.
     */
    private int width = 720;
    private int height = 1080;
    private String timeTextColor;
    private int dpi;
    private int bitRate;
    private int audioBitRate;
    private int audioSamplingRate;
    private int audioChannels;
    private int audioType;
    /**
     * Elapsed seconds. The handler increments it once per tick, and it is read for the "time"
     * extra of the final broadcasts.
     */
    private int mRecordSeconds = 0;
    /**
     * The `what` code for timer messages; the handler ignores any other code.
     */
    private final int MSG_TYPE_COUNT_DOWN = 10;
    private boolean hideFloat;
    private boolean mute;
    private int frameRate;
    private boolean enableFrameRate;
    private String savePath = "";
    /**
     * True from a successful startRecord until stopRecord. It blocks a second start or a second
     * stop and ends the timer thread's loop.
     */
    private boolean running;
    /**
     * Limit in seconds; 0 or less means no limit, and any positive value also changes
     * formatSeconds to the short format.
     */
    private static int maxTime;
    private int floatStyle;
    private MediaProjection mediaProjection;
    private MediaRecorder mediaRecorder;
    private VirtualDisplay virtualDisplay;
    private FloatingView floatingView;
    /**
     * Both audio fields are filled only on Android Q and later when audioType is 1; otherwise they
     * stay null and stopRecord skips them.
     */
    private AudioRecord audioRecord;
    private AudioPlaybackCaptureConfiguration audioPlaybackCaptureConfiguration;


    /**
     * Set by initRecorder to a fresh timestamped name; it is the MediaRecorder output and the
     * first FFmpeg input.
     */
    private String videoPath = "";
    /**
     * Set by the audio thread when it opens its file, so it stays null when playback capture never
     * started.
     */
    private String audioPath;

    /**
     * Used as the notification channel id, both when creating the channel and when building the
     * notification.
     */
    private String notificationId = "1001";
    private String notificationName = "录屏";

    /**
     * Loop flag for the PCM writer thread. It is set before startRecord so the loop runs, and
     * cleared in stopRecord to end it.
     */
    private boolean isRecording = false;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Cleared in stopRecord. On Android S and later, openApp(int) relaunches the app only while
     * this is true.
     */
    public static boolean isBackground = false;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, such as a sticky restart, gives a null type; neither branch runs and the
        // service just stays started.
        String type = intent == null ? null : intent.getStringExtra("type");
        // Matched exactly, so a caller must send the type "statr" to begin recording.
        if ("statr".equals(type)) {
            Intent data = intent.getParcelableExtra("data");
            int resultCode = intent.getIntExtra("resultCode", -1);
            MediaProjectionManager mediaProjectionManager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
            // resultCode and data must be the screen-capture consent result; if no projection is
            // granted, nothing is configured or started.
            mediaProjection = mediaProjectionManager.getMediaProjection(resultCode, data);
            if (mediaProjection == null) {
                return Service.START_STICKY;
            }
            //设置屏幕
            width = intent.getIntExtra("width", 1080);
            height = intent.getIntExtra("height", 1920);
            dpi = intent.getIntExtra("dpi", 1);
            //视频码率
            bitRate = intent.getIntExtra("bitRate", 5242880);
            //视频帧率
            frameRate = intent.getIntExtra("frameRate", 25);
            //静音
            mute = intent.getBooleanExtra("mute", false);
            //隐藏悬浮窗
            hideFloat = intent.getBooleanExtra("hideFloat", false);
            //最大时长
            maxTime = intent.getIntExtra("maxTime", 0);
            //保存地址
            savePath = intent.getStringExtra("savePath");
            //时间文字颜色
            timeTextColor = intent.getStringExtra("timeTextColor");
            // Zero audio settings are later replaced by defaults in initRecorder.
            audioBitRate = intent.getIntExtra("audioBitRate", 0);
            audioChannels = intent.getIntExtra("audioChannels", 0);
            audioSamplingRate = intent.getIntExtra("audioSamplingRate", 0);
            audioType = intent.getIntExtra("audioType", 0);
            floatStyle = intent.getIntExtra("floatStyle", 0);
            enableFrameRate = intent.getBooleanExtra("enableFrameRate", false);
            // Must be true before startRecord, because startRecord may launch the PCM thread that
            // loops on it.
            isRecording = true;
            // The floating view gets the style and limit; a tap goes to openApp(0), which
            // broadcasts code 203.
            floatingView = new FloatingView(this, floatStyle, maxTime);

            floatingView.setOnClickListener(new FloatingView.onClickListener() {
                @Override
                public void onClick() {
                    openApp(0);
                }
            });

            // The boolean result is ignored, so a failed start leaves the service running with its
            // notification.
            startRecord();
        } else if ("stop".equals(type)) {
            // Stop path with delayed teardown; does nothing if no recording is running.
            stopRecord(0);
        }
        return Service.START_STICKY;
    }

    /**
     * Captures other apps' media, alarm and game playback as 44.1 kHz stereo 16-bit PCM into a
     * headerless .pcm file. The first FFmpeg command in stopInfo repeats these exact parameters to
     * decode it, so a change here must be mirrored there.
     */
    public void audioRecord() {
        int sampleRate = 44100; // 采样率
        int channelMask = AudioFormat.CHANNEL_IN_STEREO;// 频道
        int audioEncoding = AudioFormat.ENCODING_PCM_16BIT; // 指定音频量化位数 ,在AudioFormaat类中指定了以下各种可能的常数。通常我们选择ENCODING_PCM_16BIT和ENCODING_PCM_8BIT PCM代表的是脉冲编码调制，它实际上是原始音频样本。
        // 因此，可以设置每个样本的分辨率为16位或8位，16位将占用更多的空间和处理能力,表示的音频也更加接近真实。
        int minAudioBufSize = AudioRecord.getMinBufferSize(sampleRate, channelMask, audioEncoding);

        AudioFormat audioFormat = new AudioFormat.Builder()
                .setEncoding(audioEncoding)
                .setSampleRate(sampleRate)
                .setChannelMask(channelMask)
                .build();

        // Playback capture exists only from Q onward, so on older releases no audio thread starts
        // and audioPath stays null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            audioRecord = new AudioRecord.Builder()
                    .setAudioFormat(audioFormat)
                    .setBufferSizeInBytes(minAudioBufSize)
                    .setAudioPlaybackCaptureConfig(audioPlaybackCaptureConfiguration)
                    .build();
            if (audioRecord != null) {
                audioRecord.startRecording();
            }
            // Writer thread. Each read fills at most 320 bytes, which is 80 frames of 2 channels x
            // 2 bytes. Only positive counts are written, so error codes from read never reach the
            // file.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    byte[] audioData = new byte[320];
                    // The file name comes from the time when the thread starts, in the same
                    // directory as the video.
                    audioPath = getsaveDirectory() + System.currentTimeMillis() + ".pcm";
                    try {
                        FileOutputStream fos = new FileOutputStream(audioPath);
                        // Runs until stopRecord clears isRecording, then closes the stream so the
                        // file is complete for FFmpeg.
                        while (isRecording) {
                            int read = audioRecord.read(audioData, 0, audioData.length);
                            try {
                                if (read > 0) fos.write(audioData, 0, read);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        HandlerThread serviceThread = new HandlerThread("service_thread",
                android.os.Process.THREAD_PRIORITY_BACKGROUND);
        serviceThread.start();
        // The service goes to the foreground as soon as it is created, before any recording is
        // requested.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            showNotification();
        }

        running = false;
        // The single recorder that initRecorder configures and stopRecord releases.
        mediaRecorder = new MediaRecorder();
        // Registers a process-wide FFmpeg log hook: every log line from every FFmpeg run reaches
        // readDuration and then sendProgress.
        Config.enableLogCallback(new LogCallback() {
            @Override
            public void apply(LogMessage message) {
                readDuration(message.getText());
            }
        });
    }

    /**
     * Length in seconds of the current FFmpeg input, used as the progress denominator. The value
     * -1 means the next log line should hold the time parsed as the duration.
     */
    private int duration = 0;

    /**
     * Two-line protocol. A line containing "Duration" sets the -1 flag, and the following line is
     * split on ':' into hours, minutes and seconds. Each part is cast to int before scaling, so
     * "00:01:05.50" gives 0 + 60 + 5 = 65 seconds.
     */
    private void readDuration(String logLine) {
        if (duration == -1) {
            String[] tmp = logLine.split(":");//Duration: 00:00:04.82, start: 0.000000, bitrate: 412 kb/s
            duration = 0;
            if (!TextUtils.isEmpty(tmp[0])) {
                float hour = Float.valueOf(tmp[0]);
                duration = (int) hour * 3600;
            }
            if (!TextUtils.isEmpty(tmp[1])) {
                float minute = Float.valueOf(tmp[1]);
                duration += (int) minute * 60;
            }
            if (!TextUtils.isEmpty(tmp[2])) {
                float second = Float.valueOf(tmp[2]);
                duration += (int) second;
            }
        }
        // This check comes after the parse, so the "Duration" line itself is never parsed; only
        // the line after it is.
        if (logLine.indexOf("Duration") > -1) {
            duration = -1;
        }
        // Every line is also offered to sendProgress, including the one just parsed.
        sendProgress(logLine);
    }

    /**
     * Which FFmpeg pass is running: 0 for the first pass, nonzero for later ones, which moves
     * progress into the upper half.
     */
    private int mergeStep = 0;

    /**
     * Handles lines containing both "time" (after position 0) and "bitrate". It skips the 5
     * characters of "time=", reads up to the next space and parses H:M:S into seconds. Example:
     * time=00:00:02.41 with a duration of 4 gives 60.25%. When mergeStep is 0 this becomes 60.25 /
     * 200 * 100, so 30 is sent. With a nonzero mergeStep it becomes 160.25 / 2, so 80 is sent.
     */
    private int sendProgress(String logLine) {
        if (logLine.indexOf("time") > 0 && logLine.indexOf("bitrate") > 0) {
            String tmp = logLine.substring(logLine.indexOf("time") + 5);
            tmp = tmp.substring(0, tmp.indexOf(" "));
            String[] t = tmp.split(":");//time=00:00:04.02
            float curTime = 0;
            if (!TextUtils.isEmpty(t[0])) {
                float hour = Float.parseFloat(t[0]);
                curTime = hour * 3600;
            }
            if (!TextUtils.isEmpty(t[1])) {
                float minute = Float.parseFloat(t[1]);
                curTime += minute * 60;
            }
            if (!TextUtils.isEmpty(t[2])) {
                float second = Float.parseFloat(t[2]);
                curTime += second;
            }
            // With a duration of 0 or -1 the float division gives infinity, NaN or a negative
            // number. Infinity clamps to 100, a negative number clamps to 0, and NaN fails both
            // tests and becomes 0 in the int cast.
            float progress = curTime / duration * 100;
            if (progress >= 100) {
                progress = 100;
            }
            if (progress < 0) {
                progress = 0;
            }
            if (mergeStep != 0) {
                progress += 100;
            }
            progress = (progress / 200f) * 100;
            Intent intent = new Intent("RecordSatat-" + getPackageName());
            intent.putExtra("code", 208);
            intent.putExtra("progress", (int) progress);
            intent.putExtra("msg", "录制完成,音视频合成中...");
            sendBroadcast(intent);
        }
        return 0;
    }

    /**
     * Builds a launcher intent for a fixed activity class name in this app and fires it at once
     * through a PendingIntent. Android S requires an explicit mutability flag, so FLAG_MUTABLE is
     * used there and FLAG_ONE_SHOT below S.
     */
    private void openApp() {
        Intent it = new Intent();
        it.setClassName(getApplicationContext(), "io.dcloud.PandoraEntry");
        it.addCategory(Intent.CATEGORY_LAUNCHER);
        it.setAction(Intent.ACTION_MAIN);
        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntent = PendingIntent.getActivity(this, 0, it, PendingIntent.FLAG_MUTABLE);
        } else {
            pendingIntent = PendingIntent.getActivity(this, 0, it, PendingIntent.FLAG_ONE_SHOT);
        }
        try {
            pendingIntent.send();
        } catch (PendingIntent.CanceledException e) {
            e.printStackTrace();
        }
    }

    /**
     * Brings the app forward when it is not showing, then reports why. Below S it tests
     * isForeground; from S on it uses the isBackground flag. A type of 0 broadcasts 203 (float
     * tapped); any other type broadcasts 204 (time limit reached).
     */
    private void openApp(int type) {
        boolean isForeground = isForeground(this);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S){
            if (!isForeground) {
                openApp();
            }
        }else {
            if (isBackground) {
                openApp();
            }
        }

        if (type == 0) {
            Intent intent = new Intent("RecordSatat-" + getPackageName());
            intent.putExtra("code", 203);
            intent.putExtra("msg", "点击悬浮窗");
            sendBroadcast(intent);
        }else{
            Intent intent = new Intent("RecordSatat-" + getPackageName());
            intent.putExtra("code", 204);
            intent.putExtra("msg", "录制到时结束");
            sendBroadcast(intent);
        }
    }

    /**
     * Compares the package of the top activity in the most recent task with this app's package; a
     * null or empty task list gives false.
     */
    public boolean isForeground(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> taskList = activityManager.getRunningTasks(1);
        if (taskList != null && !taskList.isEmpty()) {
            ComponentName componentName = taskList.get(0).topActivity;
            if (componentName.getPackageName().equals(context.getPackageName())) {
                return true;
            }
        }
        return false;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Uses the delayed path; once a stop has already run, running is false and this does
        // nothing.
        stopRecord(0);
    }

    /**
     * Returns false when there is no projection, a recording is already running or prepare fails.
     * The order matters: initRecorder prepares the recorder, the virtual display then attaches to
     * its surface, and only then does start run.
     */
    public boolean startRecord() {
        if (mediaProjection == null || running) {
            return false;
        }
        if (!initRecorder()) {
            return false;
        }
        createVirtualDisplay();
        mediaRecorder.start();
        if (!hideFloat) {
            floatingView.show();
        }
        // The text colour is applied even when the floating view is hidden.
        floatingView.setTextColor(timeTextColor);
        running = true;
        // Playback audio is captured only for audioType 1 on Q and later; audioType 0 instead
        // records the microphone inside MediaRecorder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && audioType == 1) {
            AudioPlaybackCaptureConfiguration.Builder builder = new AudioPlaybackCaptureConfiguration.Builder(mediaProjection);
            builder.addMatchingUsage(AudioAttributes.USAGE_MEDIA);
            builder.addMatchingUsage(AudioAttributes.USAGE_ALARM);
            builder.addMatchingUsage(AudioAttributes.USAGE_GAME);
            audioPlaybackCaptureConfiguration = builder.build();
            audioRecord();
        }
        Intent intent = new Intent("RecordSatat-" + getPackageName());
        intent.putExtra("code", 201);
        intent.putExtra("msg", "开始录制");
        sendBroadcast(intent);
        // The timer starts last, after running is true, because its loop stops as soon as running
        // reads false.
        startTimer();
        return true;
    }

    /**
     * Creates a high-importance channel and runs the service in the foreground with notification
     * id 1 for the life of the capture.
     */
    private void showNotification() {
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(notificationId, notificationName, NotificationManager.IMPORTANCE_HIGH);
            mNotificationManager.createNotificationChannel(notificationChannel);
        }
        startForeground(1, getNotification());
    }

    /**
     * Tapping the notification opens the app's launcher activity; the PendingIntent is immutable
     * on S and later.
     */
    private Notification getNotification() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setClassName(this, "io.dcloud.PandoraEntry");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        PendingIntent pendingIntent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        } else {
            pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT);
        }
        Notification.Builder builder = new Notification.Builder(this)
                .setSmallIcon(R.drawable.icon)
                .setContentText("正在录屏中..")
                .setContentIntent(pendingIntent);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId(notificationId);
        }
        return builder.build();
    }

    private void closeNotification() {
        // Passing true also removes the notification when leaving the foreground.
        stopForeground(true);
    }

    /**
     * Returns false when no recording is running, so repeated stops are harmless. An isForce of 0
     * posts the teardown 500 ms later; any other value, as used by the time limit, tears down
     * immediately. Clearing both flags first ends the timer and PCM threads.
     */
    public boolean stopRecord(int isForce) {
        if (!running) {
            return false;
        }
        running = false;
        isRecording = false;
        isBackground = false;
        floatingView.dismiss();
        if (isForce == 0) {
            // new Handler() binds to the calling thread's looper; both callers, onStartCommand and
            // onDestroy, run on the main thread.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mediaRecorder != null) {
                        // stop must come while the recorder is still recording to finalize the
                        // MP4; reset and release then free it.
                        mediaRecorder.stop();
                        mediaRecorder.reset();
                        mediaRecorder.release();
                    }
                    // The display that feeds the recorder surface is released before the
                    // projection is stopped.
                    virtualDisplay.release();
                    mediaProjection.stop();
                    if (audioRecord != null) {
                        audioRecord.stop();
                        audioRecord.release();
                    }
                    // Runs only after every capture object is released, so the video file is
                    // finished before FFmpeg reads it.
                    stopInfo();
                }
            }, 500);
        } else {
            if (mediaRecorder != null) {
                mediaRecorder.stop();
                mediaRecorder.reset();
                mediaRecorder.release();
            }
            virtualDisplay.release();
            mediaProjection.stop();
            if (audioRecord != null) {
                audioRecord.stop();
                audioRecord.release();
            }
            stopInfo();
        }
        return true;

    }

    /**
     * Removes the notification, broadcasts 0% progress, then picks a post-processing path by
     * audioType and enableFrameRate. stopSelf runs while the FFmpeg passes may still be working
     * asynchronously.
     */
    private void stopInfo() {
        closeNotification();
        Intent intent1 = new Intent("RecordSatat-" + getPackageName());
        intent1.putExtra("code", 208);
        intent1.putExtra("progress", 0);
        intent1.putExtra("msg", "录制完成,音视频合成中...");
        sendBroadcast(intent1);
        // Playback-audio path, with up to three chained FFmpeg passes: PCM to AAC, mux with the
        // video, then an optional frame-rate pass. Each pass starts only from the previous pass's
        // success callback.
        if (audioType == 1) {
            new Thread(new Runnable() {
                public void run() {
                    // Both names are timestamped in the save directory and differ by extension.
                    final String outPath = getsaveDirectory() +System.currentTimeMillis()+".mp4";
                    final String outAacPath = getsaveDirectory() + System.currentTimeMillis() + ".aac";

                    mergeStep = 0;
                    // Reads raw signed 16-bit little-endian PCM at 44100 Hz with 2 channels,
                    // matching what audioRecord writes.
                    FFmpeg.executeAsync(new String[]{"-f", "s16le", "-ar", "44100", "-ac", "2", "-i", audioPath, outAacPath}, new ExecuteCallback() {
                        @Override
                        public void apply(final long executionId, final int returnCode) {
                            //合成音频
                            if (returnCode == RETURN_CODE_SUCCESS) {
                                // Resets the duration and moves to step 1 before the mux, so its
                                // progress fills the upper half of the bar.
                                duration = 0;
                                mergeStep = 1;
                                // The video stream is copied unchanged and only the audio is
                                // encoded as AAC into the new MP4.
                                FFmpeg.executeAsync(new String[]{"-i", videoPath, "-i", outAacPath, "-c:v", "copy", "-c:a", "aac", "-strict", "experimental", outPath}, new ExecuteCallback() {
                                    @Override
                                    public void apply(final long executionId, final int returnCode) {
                                        //合成视频
                                        if (returnCode == RETURN_CODE_SUCCESS) {
                                            if (enableFrameRate) {
                                                duration = 0;
                                                mergeStep = 2;
                                                final String outPath1 = getsaveDirectory() +System.currentTimeMillis()+".mp4";
                                                final int recordSeconds = mRecordSeconds; // mRecordSeconds 在合成回调中已被清零
                                                // Re-encodes the muxed file at frameRate into a new
                                                // name; the intermediate outPath is deleted
                                                // afterwards in either outcome.
                                                FFmpeg.executeAsync(new String[]{"-i", outPath, "-r", String.valueOf(frameRate), outPath1}, new ExecuteCallback() {
                                                    @Override
                                                    public void apply(final long executionId, final int returnCode) {
                                                        if (returnCode == RETURN_CODE_SUCCESS) {
                                                            Intent intent = new Intent("RecordSatat-" + getPackageName());
                                                            intent.putExtra("time", recordSeconds);
                                                            intent.putExtra("code", 200);
                                                            intent.putExtra("path", outPath1);
                                                            intent.putExtra("msg", "录制完成");
                                                            sendBroadcast(intent);
                                                        } else {
                                                            Intent intent = new Intent("RecordSatat-" + getPackageName());
                                                            intent.putExtra("code", 209);
                                                            sendBroadcast(intent);
                                                        }
                                                        delete(new String[]{outPath});
                                                    }
                                                });
                                            } else {
                                                Intent intent = new Intent("RecordSatat-" + getPackageName());
                                                // No frame-rate pass, so the muxed file is the
                                                // result; mRecordSeconds is still intact because it
                                                // is cleared only afterwards.
                                                intent.putExtra("time", mRecordSeconds);
                                                intent.putExtra("code", 200);
                                                intent.putExtra("path", outPath);
                                                intent.putExtra("msg", "录制完成");
                                                sendBroadcast(intent);
                                            }
                                        } else {
                                            Intent intent = new Intent("RecordSatat-" + getPackageName());
                                            intent.putExtra("code", 209);
                                            sendBroadcast(intent);
                                        }
                                        // The clear comes after both branches have read the count;
                                        // the frame-rate branch captured its own copy earlier.
                                        mRecordSeconds=0;
                                        // The raw video, PCM and AAC files are removed whether or
                                        // not the mux succeeded; delete waits 1.5 s first on this
                                        // callback thread.
                                        delete(new String[]{videoPath, audioPath, outAacPath});
                                    }
                                });
                            } else {
                                // AAC conversion failed, so 209 is sent and the inputs are
                                // removed; a missing AAC file is skipped by delete.
                                Intent intent = new Intent("RecordSatat-" + getPackageName());
                                intent.putExtra("code", 209);
                                sendBroadcast(intent);
                                mRecordSeconds=0;
                                delete(new String[]{videoPath, audioPath, outAacPath});
                            }
                        }
                    });
                }
            }).start();
        } else {
            // Not playback audio: the MP4 already holds microphone audio, or none when muted, so
            // at most a frame-rate pass follows.
            if (enableFrameRate) {
                final String outPath = getsaveDirectory() +System.currentTimeMillis()+ ".mp4";
                duration = 0;
                mergeStep = 0;
                // mergeStep 0 keeps this single pass in the 0–50% band of the progress bar.
                FFmpeg.executeAsync(new String[]{"-i", videoPath, "-r", String.valueOf(frameRate), outPath}, new ExecuteCallback() {
                    @Override
                    public void apply(final long executionId, final int returnCode) {
                        if (returnCode == RETURN_CODE_SUCCESS) {
                            Intent intent1 = new Intent("RecordSatat-" + getPackageName());
                            intent1.putExtra("time", mRecordSeconds);
                            intent1.putExtra("code", 200);
                            intent1.putExtra("path", outPath);
                            intent1.putExtra("msg", "录制完成");
                            sendBroadcast(intent1);
                        } else {
                            Intent intent1 = new Intent("RecordSatat-" + getPackageName());
                            intent1.putExtra("code", 209);
                            sendBroadcast(intent1);
                        }
                        // The unconverted recording is removed in both outcomes; on success only
                        // outPath remains.
                        delete(new String[]{videoPath});
                    }
                });
            } else {
                // No post-processing: the recorder's own file is reported directly as the result
                // with code 200.
                intent1 = new Intent("RecordSatat-" + getPackageName());
                intent1.putExtra("time", mRecordSeconds);
                intent1.putExtra("code", 200);
                intent1.putExtra("path", videoPath);
                intent1.putExtra("msg", "录制完成");
                sendBroadcast(intent1);
            }
        }
        stopSelf();
    }

    //删除录制的文件
    private void delete(String[] dels) {
        // Waits 1.5 s on the calling thread before deleting. Paths that do not exist are skipped,
        // and the delete result is ignored.
        try {
            Thread.sleep(1500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        for (String item : dels) {
            File file = new File(item);
            if (file.exists()) {
                file.delete();
            }
        }
    }


    /**
     * Copies track 0 of a video file and track 0 of an audio file into a new MP4 with MediaMuxer,
     * writing all the video samples and then the audio; it is synchronized on the service.
     */
    public synchronized void muxVideoAudio(String videoPath, String audioPath, String outPath) {
        try {
            MediaExtractor videoExtractor = new MediaExtractor();
            videoExtractor.setDataSource(videoPath);

            MediaExtractor audioExtractor = new MediaExtractor();
            audioExtractor.setDataSource(audioPath);

            MediaMuxer muxer = new MediaMuxer(outPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);

            // Assumes the wanted stream is track 0 in each input file.
            videoExtractor.selectTrack(0);
            MediaFormat videoFormat = videoExtractor.getTrackFormat(0);
            int videoTrack = muxer.addTrack(videoFormat);

            audioExtractor.selectTrack(0);
            MediaFormat audioFormat = audioExtractor.getTrackFormat(0);
            int audioTrack = muxer.addTrack(audioFormat);

            ByteBuffer videoByteBuffer = ByteBuffer.allocate(1024 * 256);
            ByteBuffer audioByteBuffer = ByteBuffer.allocate(1024 * 256);

            MediaCodec.BufferInfo videoBufferInfo = new MediaCodec.BufferInfo();
            MediaCodec.BufferInfo audioBufferInfo = new MediaCodec.BufferInfo();

            videoExtractor.seekTo(10, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
            audioExtractor.seekTo(10, MediaExtractor.SEEK_TO_CLOSEST_SYNC);

            // Every track must be added before start; MediaMuxer rejects addTrack after start.
            muxer.start();

            boolean sampleEnd = false;

            while (!sampleEnd) {
                videoBufferInfo.offset = 100;
                videoBufferInfo.size = videoExtractor.readSampleData(videoByteBuffer, 100);
                if (videoBufferInfo.size < 0 || audioBufferInfo.size < 0) {
                    sampleEnd = true;
                    videoBufferInfo.size = 0;
                } else {
                    videoBufferInfo.presentationTimeUs = videoExtractor.getSampleTime();
                    videoBufferInfo.flags = videoExtractor.getSampleFlags();
                    muxer.writeSampleData(videoTrack, videoByteBuffer, videoBufferInfo);
                    videoExtractor.advance();
                }
            }

            sampleEnd = false;

            while (!sampleEnd) {
                audioBufferInfo.offset = 100;
                audioBufferInfo.size = audioExtractor.readSampleData(audioByteBuffer, 100);
                if (videoBufferInfo.size < 0 || audioBufferInfo.size < 0) {
                    sampleEnd = true;
                    audioBufferInfo.size = 0;
                } else {
                    audioBufferInfo.presentationTimeUs = audioExtractor.getSampleTime();
                    audioBufferInfo.flags = audioExtractor.getSampleFlags();
                    muxer.writeSampleData(audioTrack, audioByteBuffer, audioBufferInfo);
                    audioExtractor.advance();
                }
            }

            muxer.stop();
            muxer.release();
            videoExtractor.release();
            audioExtractor.release();

        } catch (Exception e) {

        }
    }

    private void createVirtualDisplay() {
        // Mirrors the projection at width x height and dpi straight into the recorder's input
        // surface; this requires a prepared recorder.
        virtualDisplay = mediaProjection.createVirtualDisplay("MainScreen", width, height, dpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, mediaRecorder.getSurface(),
                null, null);
    }

    private boolean initRecorder() {
        // Each call picks a new timestamped output file in the save directory.
        videoPath = getsaveDirectory() +System.currentTimeMillis()+".mp4";
        // The audio source must be set before the output format; it is set only for microphone
        // recording that is not muted.
        if (!mute && audioType == 0) {
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        }
        mediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mediaRecorder.setOutputFile(videoPath);
        // Odd sizes are rejected by many encoders, so an odd height is raised by one (1081 becomes
        // 1082); width is left as given.
        if (height % 2 != 0) {
            height++;
        }
        mediaRecorder.setVideoSize(width, height);
        // Integer.MAX_VALUE milliseconds means the recorder never stops on its own; the time limit
        // is enforced by the timer handler.
        mediaRecorder.setMaxDuration(Integer.MAX_VALUE);
        mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        if (!mute && audioType == 0) {
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            // Zero extras fall back to 16000 bit/s, 16000 Hz and 1 channel.
            mediaRecorder.setAudioEncodingBitRate((audioBitRate != 0) ? audioBitRate : 16000);
            mediaRecorder.setAudioSamplingRate((audioSamplingRate != 0) ? audioSamplingRate : 16000);
            mediaRecorder.setAudioChannels((audioChannels != 0) ? audioChannels : 1);
        }
        if (bitRate <= 0) {
            // 5 * 1024 * 1024 = 5242880, the same default onStartCommand uses for missing bitRate.
            mediaRecorder.setVideoEncodingBitRate(5 * 1024 * 1024);
        } else {
            mediaRecorder.setVideoEncodingBitRate(bitRate);
        }
        // A non-positive frame rate falls back to 25 for both the capture rate and the encoded
        // rate.
        if (frameRate <= 0) {
            mediaRecorder.setCaptureRate(25);
            mediaRecorder.setVideoFrameRate(25);
        } else {
            mediaRecorder.setCaptureRate(frameRate);
            mediaRecorder.setVideoFrameRate(frameRate);
        }
        try {
            // If prepare fails, false is returned and startRecord then returns false without
            // starting or showing anything.
            mediaRecorder.prepare();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Returns a directory path that always ends in '/'. The default is the app-specific external
     * folder "ScreenRecord". A non-empty savePath is used if it exists; otherwise mkdir creates
     * one level, and if that fails the default is used.
     */
    public String getsaveDirectory() {
        String rootDir = getExternalFilesDir("ScreenRecord").getPath() + '/';
        if (!TextUtils.isEmpty(savePath)) {
            File records = new File(savePath);
            if (!records.exists()) {
                return records.mkdir() ? records.getPath() + '/' : rootDir;
            }
            rootDir = records.getPath() + '/';
        }
        return rootDir;
    }

    private void startTimer() {
        // Posts one tick immediately and then one after each 1 s sleep while running is true, so
        // the first display already shows one second.
        new Thread() {
            @Override
            public void run() {
                super.run();
                while (running) {
                    Message message = handler.obtainMessage();
                    message.what = MSG_TYPE_COUNT_DOWN;
                    handler.sendMessage(message);
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }.start();
    }

    /**
     * Created with the service, so it handles ticks on the main thread. Each tick shows
     * mRecordSeconds + 1 and then increments it. With maxTime 10, ticks show 1 to 10; on the 11th
     * tick the count is 10, so openApp(1) sends 204 and stopRecord(1) tears down at once.
     */
    final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == MSG_TYPE_COUNT_DOWN) {
                String curTime = formatSeconds(mRecordSeconds + 1);
                if (maxTime > 0) {
                    curTime = formatSeconds(mRecordSeconds + 1) + "/" + formatSeconds(maxTime);
                    // The check comes before the display update, so the stopping tick neither
                    // updates the view nor sends 202.
                    if (mRecordSeconds >= maxTime) {
                        openApp(1);
                        stopRecord(1);
                        return;
                    }
                }
                floatingView.setUpdateTime(curTime);

                Intent intent = new Intent("RecordSatat-" + getPackageName());
                intent.putExtra("time", mRecordSeconds + 1);
                intent.putExtra("code", 202);
                intent.putExtra("msg", "录制中");
                sendBroadcast(intent);
                mRecordSeconds++;
            }
        }
    };

    /**
     * Uses the short form when floatStyle is 0 or a limit is set, and always H:M:S otherwise. For
     * example, 75 seconds becomes "01:15" or "00:01:15", and 3725 becomes "01:02:05" in both. Zero
     * or less gives "00:00" or "00:00:00".
     */
    public String formatSeconds(long second) {
        if (floatStyle == 0 || maxTime > 0) {
            //秒转分
            if (second <= 0) {
                return "00:00";
            }
            if (second < 60) {
                return String.format(Locale.getDefault(), "00:%02d", second % 60);
            } else if (second < 3600) {
                return String.format(Locale.getDefault(), "%02d:%02d", second / 60, second % 60);
            } else {
                return String.format(Locale.getDefault(), "%02d:%02d:%02d", second / 3600, second % 3600 / 60, second % 60);
            }
        } else {
            //秒转时分秒
            if (second <= 0) {
                return "00:00:00";
            }
            if (second < 60) {
                return String.format(Locale.getDefault(), "00:00:%02d", second % 60);
            } else if (second < 3600) {
                return String.format(Locale.getDefault(), "00:%02d:%02d", second / 60, second % 60);
            } else {
                return String.format(Locale.getDefault(), "%02d:%02d:%02d", second / 3600, second % 3600 / 60, second % 60);
            }
        }

    }
}
