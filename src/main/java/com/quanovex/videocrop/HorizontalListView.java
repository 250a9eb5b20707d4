package com.quanovex.videocrop;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.text.DecimalFormat;

public class HorizontalListView extends View {
    private float initialX;
    private Paint bgPaint;
    private Bitmap lefticon, righticon,progressicon;
    private float leftX = 0, rightX = 0, progressX = 0, progressMin, progressMax;
    private int maxtime, mintime;
    private MediaPlayer mediaPlayer;
    private int widthPixels;
    private long duration;

    private TextView mDurationText;
    private boolean isprogressShow = true, cropping = false, isLeftMove = false, isRightMove = false;
    private long startTime, endTime;


    public HorizontalListView(Context context) {
        super(context);
        init();
    }

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public HorizontalListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        widthPixels = getResources().getDisplayMetrics().widthPixels;

        lefticon = DensityUtil.setBitmapHeightSize(BitmapFactory
                .decodeResource(getResources(), R.drawable.cut_sweep_left), DensityUtil.dpToPx(getContext(), 50));
        righticon = DensityUtil.setBitmapHeightSize(BitmapFactory
                .decodeResource(getResources(), R.drawable.cut_sweep_right), DensityUtil.dpToPx(getContext(), 50));
        progressicon = DensityUtil.setBitmapHeightSize(BitmapFactory
                .decodeResource(getResources(), R.drawable.cut_progress), DensityUtil.dpToPx(getContext(), 50));

        // Calculate the range for the progress icon's movement
        progressMin = lefticon.getWidth()- progressicon.getWidth()/2 ;
        // progressicon.getWidth()/2 is integer division. For example, a 40 px handle and a 10 px
        // playhead give progressMin = 35 and progressMax = widthPixels - 45.
        progressMax = widthPixels - (lefticon.getWidth()+progressicon.getWidth()/2);

        // Initialize progressX to start at leftX position
        progressX = progressMin;

        // Initialize rightX at the far right edge of the screen
        rightX = widthPixels - righticon.getWidth();

        bgPaint = new Paint();
        bgPaint.setColor(Color.BLACK);
        // 153 of 255 is about 60% opacity, dimming the area outside the selection.
        bgPaint.setAlpha(153);

        endTime = 0;
        startTime = 0;
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        // Draw background rectangles
        canvas.drawRect(0, 0, leftX, getHeight(), bgPaint);
        canvas.drawRect(rightX, 0, rightX + getWidth(), getHeight(), bgPaint);

        // Draw progress icon if visible
        if (isprogressShow) {
            canvas.drawBitmap(progressicon, progressX, 0, null);
        }

        // Draw left and right icons
        canvas.drawBitmap(lefticon, leftX, 0, null);
        canvas.drawBitmap(righticon, rightX, 0, null);
    }


    public void setIntentData(Intent intent) {
        // Missing extras default to 0, so with mintime 0 the handles only need a positive gap.
        mintime = intent.getIntExtra("mintime", 0);
        maxtime = intent.getIntExtra("maxtime", 0);
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setMediaPlayer(MediaPlayer mediaPlayer,TextView mDurationText) {
        this.mediaPlayer = mediaPlayer;
        this.mDurationText = mDurationText;
        duration = mediaPlayer.getDuration();
        long currentPosition = mediaPlayer.getCurrentPosition();

        // Calculate progressX based on the current position relative to the total duration
        float progressPercentage = (float) mediaPlayer.getCurrentPosition() / duration; // 0 to 1

        // Set progressX to move between progressMin and progressMax based on the progress
        // Anchor the icon to move on the video slider track
        progressX = progressPercentage * (widthPixels - lefticon.getWidth() * 2);

        // Loop back to the start time once the end time is reached, unless a handle is being dragged
        if (endTime <= 0) {
            // With no end set yet, the whole clip is the range, so the loop check below cannot
            // fire at position 0.
            endTime = mediaPlayer.getDuration();
        }
        // Only loops while no handle is held, so dragging the right handle past the playhead does
        // not restart playback mid-drag.
        if (currentPosition >= endTime && !isLeftMove && !isRightMove) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                this.mediaPlayer.seekTo(startTime, MediaPlayer.SEEK_CLOSEST);
            } else {
                mediaPlayer.seekTo((int) startTime);
            }
            mediaPlayer.start();
        }

        // Add the minimum offset to position the icon properly on the slider track
        progressX += progressMin;

        invalidate(); // Force a redraw of the view
    }



    /**
     * While cropping, handles cannot be grabbed and releasing a touch does not resume playback.
     */
    public void setCropState(boolean cropping) {
        // Set the cropping state, which prevents interaction with the slider
        this.cropping = cropping;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Capture the initial touch position
                initialX = event.getX();

                // Check if the user is touching near the left icon (leftX)
                if (initialX < leftX + lefticon.getWidth() + 20 && initialX > leftX - 20) {
                    if(!cropping) {
                        isLeftMove = true;
                    }
                }

                // Check if the user is touching near the right icon (rightX)
                if (initialX < rightX + righticon.getWidth() + 20 && initialX > rightX - 20) {

                    if(!cropping) {
                        isRightMove = true;
                    }
                }
                // Returning true on ACTION_DOWN is what keeps the MOVE and UP events for this
                // gesture coming to this view.
                return true;

            case MotionEvent.ACTION_MOVE:
                float currentX = event.getX();
                float delta = currentX - initialX;

                // Handle left handle movement if it's being dragged
                if (Math.abs(delta) > 0 && isLeftMove) {
                    float lastX = leftX;
                    leftX += delta;

                    // Constrain left handle within bounds
                    if (leftX < 0) {
                        leftX = 0;
                    } else if (leftX >= widthPixels - lefticon.getWidth()) {
                        leftX = widthPixels - lefticon.getWidth();
                    }
                    // Maps the handle's pixel offset to milliseconds over its travel range. For
                    // example, with a 1080 px screen and an 80 px icon the range is 1000 px, so
                    // leftX = 250 is 25% of duration.
                    seekTo(0, (long) ((leftX / (widthPixels - lefticon.getWidth())) * duration));
                    // Check for minimum gap between left and right handles
                    if (endTime - startTime <= mintime) {
                        // seekTo has already stored the new startTime, so a gap at or below
                        // mintime is undone by restoring the old position and seeking again. That
                        // second call also replaces the pending delayed seek.
                        leftX = lastX;
                        seekTo(0, (long) ((leftX / (widthPixels - lefticon.getWidth())) * duration));
                    }


                    invalidate();

                }
                // Handle right handle movement if it's being dragged
                else if (Math.abs(delta) > 0 && isRightMove) {
                    float lastX = rightX;
                    rightX += delta;

                    // Constrain right handle within bounds
                    if (rightX >= widthPixels - righticon.getWidth()) {
                        rightX = widthPixels - righticon.getWidth();
                    } else if (rightX < 0) {
                        rightX = 0;
                    }
                    seekTo(1, (long) ((rightX / (widthPixels - lefticon.getWidth())) * duration));

                    // Check for minimum gap between left and right handles
                    if (endTime - startTime <= mintime) {
                        rightX = lastX;
                        seekTo(1, (long) ((rightX / (widthPixels - lefticon.getWidth())) * duration));
                    }


                    invalidate();
                }

                // Update the initialX touch position to track continuous movement
                initialX = event.getX();
                return true;

            case MotionEvent.ACTION_UP:
                // Stop moving the handles when touch is released
                isLeftMove = false;
                isRightMove = false;
                isprogressShow = true;
                if (!cropping) {
                    // Resume playback if not cropping
                    play();
                }
                return true;
        }

        return super.onTouchEvent(event);
    }




    private void pause() {
        if (mediaPlayer != null)
            mediaPlayer.pause();
    }

    private void play() {
        if (mediaPlayer != null)
            mediaPlayer.start();
    }

    private Handler seekHandler;
    private Runnable seekRunnable;

    private void seekTo(final int side, final long seek) {
        // Playback stays paused while a handle is dragged; ACTION_UP resumes it through play()
        // unless cropping.
        mediaPlayer.pause();
        // Hides the playhead while seeking; ACTION_UP shows it again.
        isprogressShow = false;

        // Initialize the handler if it's null
        if (seekHandler == null) {
            seekHandler = new Handler(Looper.getMainLooper());
        } else {
            // Cancelling the pending seek means a fast drag triggers only the last requested
            // position, 100 ms after the finger stops producing moves.
            seekHandler.removeCallbacks(seekRunnable);  // Remove previous runnable
        }

        // Define the seeking logic in a Runnable
        seekRunnable = new Runnable() {
            @Override
            public void run() {
                // Seek the video to the specified time using MediaPlayer
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    mediaPlayer.seekTo(seek, MediaPlayer.SEEK_CLOSEST);
                } else {
                    mediaPlayer.seekTo((int) seek);
                }
            }
        };

        // Post the Runnable with a 100ms delay
        seekHandler.postDelayed(seekRunnable, 100);

        // Update start or end time depending on which side (left or right) is moving
        if (side == 0) {
            startTime = seek;
        } else {
            endTime = seek;
        }

        // Update the duration text display
        if (mDurationText != null) {
            DecimalFormat decimalFormat = new DecimalFormat("#.##");
            // Shows the selected length in seconds with up to two decimals. For example, 2500 ms
            // gives "2.5s".
            String formattedTime = decimalFormat.format((endTime - startTime) / 1000f);
            mDurationText.setText(formattedTime + "s");
        }
    }
}
