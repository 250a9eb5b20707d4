/*
 * Shows a small overlay window, built from one of two layouts, holding a time text and a blinking
 * box, and lets the user drag it across the screen. In onTouchEvent, a press starts a polling
 * thread that reports a click if the finger lifts quickly, and moves shift the window's layout
 * params. For style 0, a release snaps the window to the nearer side edge through handleDirection.
 * show adds the view to the WindowManager and dismiss removes it, with mIsShow keeping the two
 * paired. mDirection and the cached screen size are shared by the touch, show and update paths.
 */
package com.quanovex.unirecord;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.TextView;

public class FloatingView extends FrameLayout {
    /**
     * right is the untouched start state that show checks for; move is set during a drag and
     * replaced when handleDirection snaps to an edge.
     */
    public enum Direction {left, right, move}

    private final String TAG = FloatingView.class.getSimpleName();
    private WindowManager mWindowManager;
    private WindowManager.LayoutParams mLayoutParams;
    private Direction mDirection = Direction.right;
    private Paint mPaint;
    private Bitmap mBitmap;
    private PorterDuffXfermode mPorterDuffXfermode;
    private int mWidth;
    private int mHeight;
    private int mDefaultWidth;
    private int mDefaultHeight;
    /**
     * Orientation at the last screen measurement; when it differs, onTouchEvent remeasures.
     */
    private int mOrientation;
    private int mWidthPixels;
    private int mHeightPixels;
    private boolean mIsShow;
    /**
     * Last raw touch position, so each move event adds only the change since the previous event.
     */
    private int x;
    private int y;

    private FrameLayout frameLayout;
    private View viewbox;

    public FloatingView(Context context, int floatStyle, int maxTime) {
        super(context);
        this.floatStyle = floatStyle;
        // Both are assigned before init because init reads them to pick the layout and the text
        // size.
        this.maxTime = maxTime;
        init();
    }

    private int moveCount = 0;
    /**
     * Public, reset on every press, and true only after more than three move events.
     */
    public boolean isMoved = false;
    /**
     * Volatile because the UI thread writes it and the click-polling thread reads it.
     */
    private volatile boolean isTouching = true;
    private int floatStyle = 0;
    private int maxTime =0;

    private void init() {
        //初始化 WindowManager，LayoutParams
        mWindowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        // Starts from the params RecorderFakeUtils supplies, then overrides type, format, gravity,
        // flags and size.
        mLayoutParams = RecorderFakeUtils.getFakeRecorderWindowLayoutParams();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mLayoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            mLayoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        }
        mLayoutParams.format = PixelFormat.RGBA_8888;
        // Top-left gravity makes x and y plain offsets from the screen's top-left corner, which
        // the drag and snap arithmetic relies on.
        mLayoutParams.gravity = Gravity.START | Gravity.TOP;
        // Not focusable and not touch modal, so touches outside the window reach the windows
        // behind it and key input stays with the app below.
        mLayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        mLayoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        mLayoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        //反锯齿
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPorterDuffXfermode = new PorterDuffXfermode(PorterDuff.Mode.DST_ATOP);
        //初始化视图
        mDefaultWidth=mDefaultHeight=180;
        // Inflates floatview2 for style 1 and floatview otherwise, attaching it to this
        // FrameLayout.
        View view= LayoutInflater.from(getContext()).inflate(floatStyle==1?R.layout.floatview2:R.layout.floatview, this);
        frameLayout= view.findViewById(R.id.float_frameLayout);
        update_time=view.findViewById(R.id.update_time);
        if(maxTime==0)update_time.setTextSize(14);
        viewbox= view.findViewById(R.id.viewbox);
        recordScreenWidth();
    }

    private TextView update_time;



    public void setTextColor(String color){
        // Color.parseColor throws IllegalArgumentException for a string it does not recognise.
        if( update_time!=null)update_time.setTextColor(Color.parseColor(color));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mWindowManager == null) {
            return super.onTouchEvent(event);
        }
        // Width and height swap on rotation, so they are remeasured before any snap uses them.
        if (getResources().getConfiguration().orientation != mOrientation) {
            //因为横竖屏折叠后宽高会变化，需要重新计算
            recordScreenWidth();
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                x = (int) event.getRawX();
                y = (int) event.getRawY();
                isMoved = false;
                moveCount = 0;
                isTouching=true;
                detectClick();
                break;
            case MotionEvent.ACTION_MOVE:
                int nowX = (int) event.getRawX();
                int nowY = (int) event.getRawY();
                int movedX = nowX - x;
                int movedY = nowY - y;
                x = nowX;
                y = nowY;
                // The window moves by the finger's delta and is held at or above 0 on both axes: x
                // 10 with a delta of -25 becomes 0.
                mLayoutParams.x = mLayoutParams.x + movedX;
                mLayoutParams.y = mLayoutParams.y + movedY;
                if (mLayoutParams.x < 0) mLayoutParams.x = 0;
                if (mLayoutParams.y < 0) mLayoutParams.y = 0;
                // Only the first move of a drag changes the direction and invalidates.
                if (mDirection != Direction.move) {
                    mDirection = Direction.move;
                    invalidate();
                }
                moveCount++;
                if (moveCount > 3){
                    isMoved = true;
                }
                // Style 0 switches to the drag background here; its release then sets the left or
                // right edge background.
                if (floatStyle == 0){
                    frameLayout.setBackgroundResource(R.drawable.shape_corner_4);
                }
                mWindowManager.updateViewLayout(this, mLayoutParams);
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                isTouching=false;
                // Only style 0 snaps on release; other styles stay where they were dropped, with
                // mDirection left as move.
                if (floatStyle == 0){
                    int rawX = (int) event.getRawX();
                    int rawY = (int) event.getRawY();
                    handleDirection(rawX, rawY);
                    invalidate();
                    mWindowManager.updateViewLayout(this, mLayoutParams);
                }
                break;
        }
        return super.onTouchEvent(event);
    }


    /**
     * Polls every 50 ms, checking before each sleep. A lift seen on ticks 1 to 4, at most about
     * 150 ms after the press, fires the listener; a later lift just ends the thread. The listener
     * is called on this background thread, not the UI thread.
     */
    private void detectClick(){
        new  Thread(new Runnable(){
            @Override
            public void run() {
                boolean waiting= true;
                int ticks =0;
                while (waiting){
                    ticks++;
                    if(!isTouching){
                        if (ticks<=4)  clickListener.onClick();
                        waiting=false;
                    }
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    /**
     * Called from the polling thread on a quick tap, so it must be set before touches arrive.
     */
    private FloatingView.onClickListener clickListener;
    public interface onClickListener {

        public void onClick();
    }

    public void setOnClickListener(FloatingView.onClickListener listener) {
        this.clickListener = listener;
    }



    /**
     * Returns the spec size for EXACTLY, the smaller of the default and the spec size for AT_MOST,
     * and the default otherwise; a default of 180 with AT_MOST 120 gives 120.
     */
    private int measureSize(int defaultSize, int measureSpec) {
        int result = defaultSize;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);
        if (specMode == MeasureSpec.EXACTLY) {
            result = specSize;
        } else if (specMode == MeasureSpec.AT_MOST) {
            result = Math.min(result, specSize);
        }
        return result;
    }

    /**
     * 记录屏幕的宽高
     */
    private void recordScreenWidth() {
        mOrientation = getResources().getConfiguration().orientation;
        DisplayMetrics displayMetrics = new DisplayMetrics();
        mWindowManager.getDefaultDisplay().getMetrics(displayMetrics);
        mWidthPixels = displayMetrics.widthPixels;
        mHeightPixels = displayMetrics.heightPixels;
    }

    /**
     * Compares X with half the cached screen width and leaves y alone. On a 1080-wide screen, X
     * 700 snaps right to x = 1080 minus the measured width, and X 400 snaps left to x = 0.
     */
    private void handleDirection(int locationX, int locationY) {
        if (locationX > mWidthPixels / 2) {
            mDirection = Direction.right;
            mLayoutParams.x = mWidthPixels - getMeasuredWidth();
            frameLayout.setBackgroundResource(R.drawable.shape_corner);
        } else {
            mDirection = Direction.left;
            mLayoutParams.x = 0;
            frameLayout.setBackgroundResource(R.drawable.shape_corner_left);
        }
    }

    public void show() {
        if (mIsShow) return;
        // A zero position with direction right means the window was never placed, so a default
        // spot is used. Style 0 goes 180 px down at the right edge (x = 900 on a 1080-wide
        // screen); other styles go 500 px in from the right and bottom.
        if ( mLayoutParams.x == 0 && mLayoutParams.y == 0 && mDirection == Direction.right) {
            if(floatStyle==0){

                mLayoutParams.y = 180;
                mLayoutParams.x = mWidthPixels - mDefaultWidth;
            }else{
                mLayoutParams.y = mHeightPixels - 500;
                mLayoutParams.x = mWidthPixels - 500;
            }
        }
        // A drag that was not snapped on release is snapped to an edge before the view is added.
        if (mDirection == Direction.move) {
            handleDirection(mLayoutParams.x, mLayoutParams.y);
        }



        mWindowManager.addView(this, mLayoutParams);
        mIsShow = true;
        setFlickerAnimation();
    }

    /**
     * Fades the box from opaque to transparent over 1000 ms and back, forever, because REVERSE
     * plays every other repeat backwards.
     */
    private void setFlickerAnimation() {

        Animation anim = new AlphaAnimation(1.0f, 0.0f);
        anim.setDuration(1000);
        anim.setInterpolator(new LinearInterpolator());
        anim.setRepeatCount(Animation.INFINITE);
        anim.setRepeatMode(Animation.REVERSE);
        viewbox.setAnimation(anim);
    }

    /**
     * 更新视图位置
     */
    public void updateViewLayout(int lx, int ly) {
        // Does nothing before show. x comes from the edge snap for lx, while y is taken directly
        // from ly.
        if (!mIsShow) return;
        handleDirection(lx, ly);
        invalidate();
        mLayoutParams.y = ly;
        mWindowManager.updateViewLayout(this, mLayoutParams);
    }

    public void setUpdateTime(String time) {
        update_time.setText(time);
    }




    /**
     * 闪烁
     */
    public void showViewbox(){
        // INVISIBLE keeps the box's layout space, so toggling does not shift the rest of the view;
        // repeated calls make it blink.
        if(viewbox.getVisibility()==View.VISIBLE) viewbox.setVisibility(View.INVISIBLE);
        else  viewbox.setVisibility(View.VISIBLE);
    }



    public void dismiss() {
        // The mIsShow guard keeps removeView from running on a view that is not attached.
        if (mIsShow) {
            Log.e("setOnStateListener", "===关掉悬浮窗==");
            mWindowManager.removeView(this);
            mIsShow = false;
        }
    }
}
