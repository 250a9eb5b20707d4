/*
 * Plays the video named by the "url" extra in a looping preview and lets the user pick a time
 * range and a frame area, then runs FFmpeg to write the cut to "outVideoPath". Portrait or square
 * sources preview inside the vertical scroll view and landscape sources inside the horizontal one.
 * Fill mode shows the whole frame and cropping pads it with black, while pan mode lets the user
 * scroll the frame and cropping uses that scroll offset. The cropping flag is set while FFmpeg
 * runs: it blocks taps, touches and mode changes, and onDestroy cancels FFmpeg only while it is
 * true. Success and cancel both return result code 10023, with the output path or an empty string
 * in "outpath".
 */
package com.quanovex.videocrop;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Display;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.arthenica.mobileffmpeg.Config;
import com.arthenica.mobileffmpeg.ExecuteCallback;
import com.arthenica.mobileffmpeg.FFmpeg;
import com.arthenica.mobileffmpeg.LogCallback;
import com.arthenica.mobileffmpeg.LogMessage;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VideoCropActivity extends AppCompatActivity {

    private TextureView mTextureView;
    private TextureView mTextureView2;
    private MediaPlayer mediaPlayer;
    /**
     * Recognised ratios are "1/1", "3/4", "9/16", "4/3" and "16/9". Any other value makes the
     * preview frame follow the source aspect.
     */
    private String ratio = "1/1",   resolution="720p";
    private int originalHeight;
    /**
     * A modeType of 0 means fill, which scales and pads; 1 means pan, which scales and crops at
     * the scroll offset.
     */
    private int modeType = 0,displayWidth, displayHeight,originalWidth  ;
    private String uri;
    private HorizontalScrollView horizontalscrollView;
    private ScrollView scrollView;
    private VideoSliceSeekBar videoSliceSeekBar;
    /**
     * Source width divided by height; values above 1 pick the horizontal scroller and its texture
     * views.
     */
    private float videoScale=0;
    private TextureView video_view2, video_view3;
    private TextView durationText;
    private Handler handler;
    private Runnable updateProgressRunnable;

    private HorizontalListView progressHorizontal;
    private CircularProgressView progressView;
    /**
     * True from the moment FFmpeg is started until it reports success or an error.
     */
    private boolean cropping = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().getDecorView().setSystemUiVisibility(  View.SYSTEM_UI_FLAG_HIDE_NAVIGATION| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            getWindow().setStatusBarColor(Color.parseColor("#00000000"));
        }
        setContentView(R.layout.activity_video_crop);
        mTextureView = findViewById(R.id.video_view);
        mTextureView2 = findViewById(R.id.video_view4);
        scrollView = findViewById(R.id.scrollView);
        horizontalscrollView = findViewById(R.id.horizontalscrollView);
        videoSliceSeekBar = findViewById(R.id.videoSliceSeekBar);
        video_view2 = findViewById(R.id.video_view2);
        video_view3 = findViewById(R.id.video_view3);
        durationText = findViewById(R.id.durationText);
        progressHorizontal = findViewById(R.id.progress_horizontal);
        progressView = findViewById(R.id.progressView);


        originalHeight = getIntent().getIntExtra("originalHeight",0);
        originalWidth = getIntent().getIntExtra("originalWidth",0);
        // For example, a 1920x1080 source gives about 1.78 and is treated as landscape.
        videoScale = (float) originalWidth/originalHeight;
        ratio = getIntent().getStringExtra("ratio");
        if( videoScale> 1){
            horizontalscrollView.setVisibility(View.VISIBLE);
            // The fields are repointed so that all later layout and playback code acts on the
            // views inside the horizontal scroller.
            mTextureView = mTextureView2;
            video_view2 = video_view3;
        }else scrollView.setVisibility(View.VISIBLE);
        mediaPlayer = new MediaPlayer();
        mTextureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                // The player has no output until this surface exists, so frames decoded before
                // this callback are not shown.
                Surface s = new Surface(surface);
                mediaPlayer.setSurface(s);
            }
            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {}
            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                // Returning true lets the TextureView release the SurfaceTexture itself.
                return true;
            }
            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {}
        });

        // 控制播放和暂停
        mTextureView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!cropping)
                    if (mediaPlayer.isPlaying()) mediaPlayer.pause();
                    else mediaPlayer.start();
            }
        });

        // The display size must be read before fillMode or cropMode run below, because both size
        // the layouts from displayWidth.
        Display display = getWindowManager().getDefaultDisplay();
        displayWidth=display.getWidth();
        displayHeight = display.getHeight();


        uri = getIntent().getStringExtra("url");
        Uri parsedUri = Uri.parse(uri);
        try {
            // prepare blocks until the source is ready; an IOException is only printed and setup
            // carries on.
            mediaPlayer.setDataSource(this, parsedUri );
            mediaPlayer.prepare();
        } catch (IOException e) {
            e.printStackTrace();
        }


        //显示视频总时长
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // The text is filled only once, so a second preparation does not overwrite it; for
                // example, 12340 ms is shown as "12.34s".
                if(TextUtils.isEmpty(durationText.getText())) {
                    DecimalFormat df = new DecimalFormat("#.##");
                    float timeLength = mp.getDuration() / 1000f;
                    String seconds = df.format(timeLength);
                    durationText.setText(seconds + "s");
                }
                mp.start(); //开始播放
            }
        });

        // 视频播放完毕，重新循环播放
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Restarting on completion makes the preview loop.
                mp.start();
            }
        });
        progressHorizontal.setIntentData(getIntent());
        // The seek bar detaches video_view2 from its parent and loads the thumbnail strip from the
        // same uri.
        videoSliceSeekBar.setVideoPath(uri, video_view2);


        // The mode toggle stays visible unless the caller passes false; the default is true.
        if(!getIntent().getBooleanExtra("showModeButton",true)){
            (findViewById(R.id.tabMode)).setVisibility(View.INVISIBLE);
            findViewById(R.id.tabModeText).setVisibility(View.INVISIBLE);
        }
        // Starting mode: "scale" in any letter case opens pan mode, while a missing or any other
        // value opens fill mode.
        String mode = getIntent().getStringExtra("mode");
        if(TextUtils.isEmpty(mode)) {
            fillMode();
        }else{
            ImageView cutMode= findViewById(R.id.tabMode);
            if(mode.toLowerCase().equals("scale")){
                //横移模式
                cutMode.setImageDrawable(getResources().getDrawable(R.drawable.cut_ratio));
                modeType = 1;
                cropMode();
            }else {
                //缩放模式
                cutMode.setImageDrawable(getResources().getDrawable(R.drawable.cut_normal));
                modeType = 0;
                fillMode();
            }
        }
        // 更新进度逻辑
        handler = new Handler(Looper.getMainLooper());
        // Every 10 ms on the main looper the player and duration label are handed to
        // progressHorizontal; onDestroy removes this callback.
        updateProgressRunnable = new Runnable() {
            @Override
            public void run() {
                updateProgress();
                // 通过Handler延迟调用自身，使进度定期更新
                handler.postDelayed(this, 10);
            }
        };
        // 启动更新进度
        handler.post(updateProgressRunnable);


        //屏蔽touch动作

        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Consuming the touch while cropping freezes the scroll position during the FFmpeg
                // run.
                return cropping;
            }
        });
        horizontalscrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return cropping;
            }
        });
    }

    private void updateProgress() {
        progressHorizontal.setMediaPlayer(mediaPlayer, durationText);
    }


    /**
     * Sizes the scroll container to the display width and the chosen ratio, then fits the whole
     * video inside it. For example, with a 1080 px display and ratio "9/16" the container is
     * 1080x1920. A 720x1280 source then gets a texture of 1920 high and 0.5625 × 1920 = 1080 wide.
     */
    private void fillMode() {
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.MATCH_PARENT,  RelativeLayout.LayoutParams.MATCH_PARENT);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        lp.width = displayWidth;

        // lp2 is the texture's own params object, and the same instance is later set on
        // video_view2.
        RelativeLayout.LayoutParams lp2 = (RelativeLayout.LayoutParams) mTextureView.getLayoutParams();
        lp2.addRule(RelativeLayout.CENTER_IN_PARENT);
        // A null ratio falls through to the last branch, which uses the source aspect.
        if (ratio == null) ratio = "";

        if(ratio.equals("1/1")) lp.height= displayWidth;
        else if(ratio.equals("3/4"))  lp.height= (int) ( displayWidth * 4f / 3f) ;
        else if(ratio.equals("9/16")) lp.height= (int) ( displayWidth * 16f / 9f) ;
         else if(ratio.equals("4/3"))    lp.height= (int) ( displayWidth * 3f / 4f);
        else if(ratio.equals("16/9"))  lp.height= (int) ( displayWidth * 9f / 16f ) ;
         else    lp.height= (int) ( originalHeight/ (float)originalWidth  * displayWidth) ;


        if( videoScale> 1){
            horizontalscrollView.setLayoutParams(lp);
            // For a wide source the texture spans the display width and its height follows the
            // aspect; 1920x1080 on 1080 px gives 607 px.
            lp2.height= (int) (originalHeight / (float) originalWidth * displayWidth );
            lp2.width =    displayWidth;
        }else {
            scrollView.setLayoutParams(lp);
            float scaledWidth = ((float)originalWidth / (float)originalHeight)*lp.height;
            lp2.height =  lp.height;
            lp2.width =  (int)scaledWidth ;
        }
        mTextureView.setLayoutParams(lp2);
        video_view2.setLayoutParams(lp2);
    }
    /**
     * Time of the last check tap that passed the debounce, used together with CLICK_DELAY to drop
     * taps less than 1000 ms apart.
     */
    private long lastClickTime=0;
    private static final long CLICK_DELAY = 1000;
    /**
     * Dispatches by view id. Cancel returns an empty "outpath" with the same result code that
     * success uses, so the caller tells them apart by that path.
     */
    public void onClick(View view) {
        if (view.getId() == R.id.cancel) {
            Intent intent = new Intent();
            intent.putExtra("outpath", "");
            setResult(10023, intent);
            finish();

        } else if (view.getId() == R.id.tabMode) {
            // Mode changes are refused while FFmpeg runs; otherwise the icon, modeType and layout
            // switch together.
            if(!cropping) {
                ImageView imgView = (ImageView) view;
                if (modeType == 0) {
                    //横移模式
                    imgView.setImageDrawable(getResources().getDrawable(R.drawable.cut_ratio));
                    modeType = 1;
                    cropMode();
                } else {
                    //缩放模式
                    imgView.setImageDrawable(getResources().getDrawable(R.drawable.cut_normal));
                    modeType = 0;
                    fillMode();
                }
            }
        }else if(view.getId() == R.id.check) {
            if(!cropping)cropVideo(view);
        }
    }

    private void cropVideo(View view){
        long currentTime = System.currentTimeMillis();
        // 如果当前时间与上次点击时间之间的间隔小于延迟时间，则直接返回，忽略点击事件
        if (currentTime - lastClickTime < CLICK_DELAY) {
            return;
        }
        long startTime= progressHorizontal.getStartTime();
        long duration = (progressHorizontal.getEndTime() - startTime);
        // "maxtime" is in seconds and defaults to 0, in which case any positive selection is
        // rejected. With 15, a 16000 ms range is over 15000 and is refused.
        long maxTimeLength = getIntent().getIntExtra("maxtime",0);
        String maxTimeTip = getIntent().getStringExtra("maxTimeTip");
        if(TextUtils.isEmpty(maxTimeTip))   maxTimeTip = "裁剪视频时间最大不能超过" + maxTimeLength + "秒";
        lastClickTime = currentTime;
        if(duration > maxTimeLength*1000) {
            Toast.makeText(this,maxTimeTip, Toast.LENGTH_SHORT).show();
            return;
        }

        // Pausing keeps the preview still while the encoder runs.
        mediaPlayer.pause();
        int outHeight= getIntent().getIntExtra("outHeight",0);
        int outWidth = getIntent().getIntExtra("outWidth",0);
        int framerate = getIntent().getIntExtra("framerate",25);
        int gop = getIntent().getIntExtra("gop",5);
        int codecs= getIntent().getIntExtra("codecs",1);
        int crf= getIntent().getIntExtra("crf",23);
        String quality= getIntent().getStringExtra("quality");
        String outVideoPath =  getIntent().getStringExtra("outVideoPath");
        String codecString="";
        // Codec 1 maps to libx264 and 2 to libx265. Any other value leaves codecString empty,
        // which selects the argument arrays without -c:v and -c:a.
        if(codecs==1)codecString="libx264";
        else if(codecs==2)codecString="libx265";

        int qualityCrf;
        // The quality tier only matters when the crf extra is outside 1..99; the crf default of 23
        // is otherwise used as is.
        switch (quality == null ? "" : quality) {
            case "ssd":
                qualityCrf = 15;
                break;
            case "hd":
                qualityCrf = 18;
                break;
            case "sd":
                qualityCrf = 23;
                break;
            case "ld":
                qualityCrf = 28;
                break;
            default:
                qualityCrf = 23;
                break;
        }

        // crf 不在有效范围内时使用画质对应的值
        if (crf <= 0 || crf >= 100) crf = qualityCrf;
        //裁剪逻辑
        int width=0,height= 0,offsetX=0,offsetY=0;
        final String[] ffmpegArgs;
        // In fill mode one side is scaled to the output size and -1 lets FFmpeg keep the aspect,
        // then pad centres the picture on black. For example, 1920x1080 into 720x1280 scales to
        // 720x405 and pads about 437 px above and below.
        if(modeType==0){
            // 缩放裁剪模式，黑色边距补充
            if(videoScale>1){
                //宽视频
                width=outWidth;
                height = -1;
            }else if(videoScale<1){
                width=-1;
                height=outHeight;
            }else{
                width=outWidth;
                height=outHeight;
            }
            String filter = String.format("scale=%d:%d, pad=%d:%d:(ow-iw)/2:(oh-ih)/2:black", width, height, outWidth, outHeight);
            if(TextUtils.isEmpty(codecString)){
                // With -ss placed after -i, FFmpeg decodes and drops input up to the start point.
                // -t is the selected length in seconds and -y overwrites an existing output file.
                ffmpegArgs = new String[]{"-i", uri, "-ss", String.format("%f", startTime/1000f), "-t", String.format("%f", duration/1000f),
                        "-vf", filter, "-r", String.valueOf(framerate), "-g", String.valueOf(gop), "-crf", String.valueOf(crf), "-y", outVideoPath};
            }else{
                ffmpegArgs = new String[]{"-i", uri, "-ss", String.format("%f", startTime/1000f), "-t", String.format("%f", duration/1000f),
                        "-vf", filter, "-r", String.valueOf(framerate), "-g", String.valueOf(gop), "-c:v", codecString, "-crf", String.valueOf(crf),
                        "-c:a", "copy", "-y", outVideoPath};
            }
        } else {
            // 横移裁剪模式
            if(videoScale>1){
                //宽视频
                width=-1;
                height=outHeight;
                offsetX = horizontalscrollView.getScrollX() * outHeight / mTextureView.getLayoutParams().height;
            }else if(videoScale<1){
                //高视频
                width=outWidth;
                height=-1;
                // A tall source is scaled to the output width and scrollY is mapped by outWidth
                // over the texture width.
                offsetY = scrollView.getScrollY() * outWidth / mTextureView.getLayoutParams().width;
            }else{
                // A square source is scaled straight to the output size and cropped from 0,0.
                width=outWidth;
                height=outHeight;
            }


            String filter = String.format("scale=%d:%d,crop=%d:%d:%d:%d", width, height, outWidth, outHeight, offsetX, offsetY);
            if(TextUtils.isEmpty(codecString)){
                ffmpegArgs = new String[]{"-i", uri, "-ss", String.format("%f", startTime/1000f), "-t", String.format("%f", duration/1000f),
                        "-vf", filter, "-r", String.valueOf(framerate), "-g", String.valueOf(gop), "-crf", String.valueOf(crf), "-y", outVideoPath};
            }else{
                ffmpegArgs = new String[]{"-i", uri, "-ss", String.format("%f", startTime/1000f), "-t", String.format("%f", duration/1000f),
                        "-vf", filter, "-r", String.valueOf(framerate), "-g", String.valueOf(gop), "-c:v", codecString, "-crf", String.valueOf(crf),
                        "-c:a", "copy", "-y", outVideoPath};

            }
        }

        // The log callback is global to FFmpeg. Each log line is turned into a progress value
        // against the selected duration until the activity is finishing.
        Config.enableLogCallback(new LogCallback() {
            @Override
            public void apply(LogMessage message) {
                if (isFinishing()) return;
                showProgress(message.getText(), duration);
            }
        });
        progressView.setVisibility(View.VISIBLE);
        // The bar starts at 5 so that it shows movement before the first progress line is parsed.
        progressView.setProgress(5);
        // cropping is set before the run starts, so onDestroy cancels FFmpeg if the screen closes
        // mid-run.
        cropping=true;
        progressHorizontal.setCropState(cropping);
        new Thread(new Runnable() {
            @Override
            public void run() {
                FFmpeg.executeAsync(ffmpegArgs,new ExecuteCallback() {
                @Override
                public void apply(long executionId, int returnCode) {

                    //FFmpeg执行完成时执行的逻辑
                    if (returnCode == Config.RETURN_CODE_SUCCESS) {
                        // UI updates from the completion callback are posted with runOnUiThread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressView.setProgress(100);
                            }
                        });
                        Intent intent = new Intent();
                        intent.putExtra("outpath", outVideoPath);
                        intent.putExtra("duration", duration);
                        cropping = false; // 已完成，onDestroy 不再取消后续的 FFmpeg 任务
                        setResult(10023, intent);
                        finish();

                    } else if (returnCode == Config.RETURN_CODE_CANCEL) {

                    } else {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(VideoCropActivity.this, "裁剪视频出错~", Toast.LENGTH_SHORT).show();
                            }
                        });
                        // Clearing the flag after an error lets the user tap, scroll, change mode
                        // and retry.
                        cropping=false;
                        progressHorizontal.setCropState(cropping);
                    }
                }
            });
        }
        }).start();
    }

    /**
     * Only FFmpeg status lines are used: they contain "frame=" and "time=" and no "N/A". Progress
     * is the encoded time divided by (duration + 1000 ms), clamped at 100. For example,
     * time=00:00:05.00 with a 9000 ms selection gives 5000 / 10000 = 50%. The extra second keeps
     * the divisor above zero and leaves the final 100 to the success callback.
     */
    private void showProgress( String msg,long duration){
        if(msg.indexOf("frame=")>=0&&msg.indexOf("time=")>0&&msg.indexOf("N/A")<0){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String time =  extractTime(msg);
                    if (time == null) return;
                    double total = convertTimeToSeconds(time);
                    int progress = (int)((total*1000)/(duration+1000) *100);
                    progress =progress > 100 ?100:progress;
                    progressView.setProgress(progress);
                }
            });

        }
    }

    /**
     * Returns the first run of digits, colons and dots after "time=", or null when the line has
     * none.
     */
    private static String extractTime(String output) {
        String timePattern = "time=([0-9:.]+)";
        Pattern pattern = Pattern.compile(timePattern);
        Matcher matcher = pattern.matcher(output);

        if (matcher.find()) {
            return matcher.group(1);
        }
        return null;
    }
    /**
     * Expects hh:mm:ss with optional fractional seconds, so "00:01:02.50" gives 62.5. A string
     * with fewer than three colon-separated parts throws ArrayIndexOutOfBoundsException.
     */
    private static double convertTimeToSeconds(String time) {
        String[] parts = time.split(":");
        int hours = Integer.parseInt(parts[0]);
        int minutes = Integer.parseInt(parts[1]);
        double seconds = Double.parseDouble(parts[2]);

        return hours * 3600 + minutes * 60 + seconds;
    }

    /**
     * Sizes the container like fillMode but makes the texture fill it across the scroll axis, so
     * the video overflows and can be panned. An empty ratio defaults to "9/16" here. For example,
     * a 1920x1080 source in a 1080x1920 container gets a texture 1920 high and about 3413 wide to
     * scroll through horizontally.
     */
    private void cropMode() {
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.MATCH_PARENT,  RelativeLayout.LayoutParams.MATCH_PARENT);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        lp.width = displayWidth;

        RelativeLayout.LayoutParams lp2 = (RelativeLayout.LayoutParams) mTextureView.getLayoutParams();
        lp2.addRule(RelativeLayout.CENTER_IN_PARENT);

        if (TextUtils.isEmpty(ratio))  ratio = "9/16";
            if(ratio.equals("1/1")) lp.height= displayWidth;
            else if(ratio.equals("3/4"))  lp.height= (int) ( displayWidth * 4f / 3f) ;
            else if(ratio.equals("9/16")) lp.height= (int) ( displayWidth * 16f / 9f) ;
            else if(ratio.equals("4/3"))    lp.height= (int) ( displayWidth * 3f / 4f);
            else if(ratio.equals("16/9"))  lp.height= (int) ( displayWidth * 9f / 16f ) ;
            else    lp.height= (int) ( originalHeight/ (float)originalWidth  * displayWidth) ;

            if( videoScale> 1){
                horizontalscrollView.setLayoutParams(lp);
                float scaledWidth = ((float)originalWidth / (float)originalHeight)*lp.height ;
                lp2.height = lp.height;
                lp2.width = (int)scaledWidth  ;
            }else {
                scrollView.setLayoutParams(lp);
                lp2.height = (int) (originalHeight / (float) originalWidth * displayWidth );
                lp2.width =    displayWidth;
            }

        mTextureView.setLayoutParams(lp2);
        video_view2.setLayoutParams(lp2);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resuming restarts playback only when no crop is running.
        if(!cropping)mediaPlayer.start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mediaPlayer.pause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling FFmpeg comes first. The 10 ms tick is then removed before the player is
        // released, so it does not hand a released player on, and the thumbnails are recycled
        // last.
        if(cropping) FFmpeg.cancel();

        handler.removeCallbacks(updateProgressRunnable);
        mediaPlayer.pause();
        mediaPlayer.release();
        videoSliceSeekBar.onDestroy();
    }
}
