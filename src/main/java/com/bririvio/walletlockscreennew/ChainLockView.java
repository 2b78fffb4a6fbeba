/*
 * Shows a lock screen where the user drags a small chain image down the view. The drag also slides
 * two chain drawables and a mask, which cuts the chosen background away above the chain.
 * onTouchEvent starts a drag only when the press falls inside chainBounds, which onDraw rebuilds
 * on every frame. Each later move sets chainTop and chainBottom and calls checkUnlock, which
 * either marks the view unlocked or plays the zip sound and vibrates. onDraw decodes each image
 * once and caches it, using the style read from preferences in the constructor.
 */
package com.bririvio.walletlockscreennew;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Environment;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;

public class ChainLockView extends View {

    private Context context;
    String lockStyle = "black";

    /**
     * Field initializers run after super(context), so getContext() is already set here; both
     * preferences are read once per view.
     */
    boolean vibrationEnabled = WalletHelper.getBooleanPref("enable_vibration", true,
            getContext());
    boolean soundEnabled = WalletHelper.getBooleanPref("enable_sound", true,
            getContext());

    private SoundPool soundPool;
    private int soundId;


    //是否拖动
    boolean dragging = false;

    //锁链
    int chainTop = 0;
    /**
     * Bottom edge of the dragged chain; the side chains and the mask are placed with their bottoms
     * on it, so at 0 they lie wholly above the view.
     */
    int chainBottom = 0;
    int chainX = 0;
    /**
     * Stays null until the first onDraw, so a press before the first frame never starts a drag.
     */
    Rect chainBounds = null;
    Drawable leftChainDrawable, rightChainDrawable;


    //是否开锁
    boolean unlocked = false;

    //背影和位图
    Bitmap chainBitmap, backgroundBitmap, maskBitmap;

    /**
     * Zero until the first onDraw copies the canvas size in.
     */
    int viewWidth, viewHeight; //View宽高


    public ChainLockView(Context context) {
        super(context);
        this.context = context;
        // With one stream, at most one zip sound plays at a time.
        soundPool = new SoundPool(1, AudioManager.STREAM_SYSTEM, 0);
        soundId = soundPool.load(getContext(), R.raw.zip, 1);
        // Picks the chain and mask variants ("brown" or the others) and which background onDraw
        // decodes.
        lockStyle = WalletHelper.getStringPref("lock_list", "black",
                getContext());
    }


    /**
     * Draws bitmap2 over bitmap1, both at the origin, on a new bitmap sized like bitmap1; any part
     * of bitmap2 beyond that size is clipped.
     */
    private Bitmap mergeBitmaps(Bitmap bitmap1, Bitmap bitmap2) {
        Bitmap newBitmap = Bitmap.createBitmap(bitmap1.getWidth(), bitmap1.getHeight(),
                bitmap1.getConfig());
        Canvas canvas = new Canvas(newBitmap);
        canvas.drawBitmap(bitmap1, new Matrix(), null);
        canvas.drawBitmap(bitmap2, new Matrix(), null);
        return newBitmap;
    }

    //播放滑动音效
    private void playSound(float rate) {
        if (soundEnabled) {
            soundPool.play(soundId, 1.0f, 1.0f, 0, 0, 1.0f);
        }
    }

    //振动
    private Vibrator vibrator;

    /**
     * The system vibrator is fetched on first use and kept for later calls.
     */
    private void vibrate(long duration) {
        if (vibrationEnabled) {
            if (vibrator == null) {
                vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            }
            vibrator.vibrate(duration);
        }
    }

    //避免大图OOM
    public Bitmap decodeSampledBitmap(int resId, int reqWidth, int reqHeight) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(getResources(), resId, options);
        // Both ratios are integer quotients, and the larger one becomes the sample size, e.g.
        // 1440x2560 for 480x800 gives 3 and 3, so 3. The result is only near the asked size, so
        // callers rescale it.
        int widthScale = (int) Math.ceil(options.outWidth / reqWidth);
        int heightScale = (int) Math.ceil(options.outHeight / reqHeight);
        if (widthScale > 1 || heightScale > 1) {
            if (widthScale > heightScale) {
                options.inSampleSize = widthScale;
            } else {
                options.inSampleSize = heightScale;
            }
        }
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeResource(getResources(), resId, options);
    }


    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Frees the sound pool and the sound loaded in the constructor.
        soundPool.release();
    }

    /**
     * Empty in this class; checkUnlock calls it once chainTop reaches the threshold.
     */
    public void onUnlocked() {
    }

    public boolean checkUnlock() {
        // Unlocks at 80% of the height, e.g. chainTop 640 or more for an 800-pixel view. After
        // that onTouchEvent ignores all input, and the final move does not redraw.
        if (chainTop >= viewHeight * 0.8f) {
            unlocked = true;
            onUnlocked();
            return true;
        } else {
            // Runs on every move that stays below the threshold, so sound and a 40 ms buzz repeat
            // while dragging.
            playSound(chainTop);
            vibrate(40);
            return false;
        }
    }

    @SuppressLint("DrawAllocation")
    @Override
    protected void onDraw(Canvas canvas) {
        // Size is fixed on the first draw; later size changes are not read.
        if (viewWidth == 0) {
            viewWidth = canvas.getWidth();
        }
        if (viewHeight == 0) {
            viewHeight = canvas.getHeight();
        }
        if (leftChainDrawable == null) {

            if (lockStyle.equals("brown")) {
                leftChainDrawable = getResources().getDrawable(R.drawable.chain_left);
            } else {
                leftChainDrawable = getResources().getDrawable(R.drawable.chain_left_n);
            }

        }
        // Each side chain is viewWidth*345/480 wide and a full view tall. At width 480 the left
        // one spans -56 to 289 and the right one 184 to 529, and both hang from chainBottom.
        leftChainDrawable.setBounds(viewWidth / 2 - viewWidth * 345 / 480 + viewWidth / 10 + 1, chainBottom - viewHeight, viewWidth / 2 - viewWidth * 345 / 480 + viewWidth / 10 + 1 + viewWidth * 345 / 480, chainBottom);
        leftChainDrawable.draw(canvas);
        if (rightChainDrawable == null) {
            if (lockStyle.equals("brown")) {
                rightChainDrawable = getResources().getDrawable(R.drawable.chain_right);
            } else {
                rightChainDrawable = getResources().getDrawable(R.drawable.chain_right_n);
            }
        }
        rightChainDrawable.setBounds(viewWidth - viewWidth * 345 / 480 + viewWidth / 10 + 1, chainBottom - viewHeight, viewWidth - viewWidth * 345 / 480 + viewWidth / 10 + 1 + viewWidth * 345 / 480, chainBottom);
        rightChainDrawable.draw(canvas);
        // An offscreen layer makes SRC_OUT blend only with the mask, not with the chains already
        // drawn.
        int layerId = canvas.saveLayer(0, 0, viewWidth, viewHeight, null, Canvas.ALL_SAVE_FLAG);
        Paint paint = new Paint();
        paint.setFilterBitmap(false);
        if (maskBitmap == null) {

            if (lockStyle.equals("brown")) {
                maskBitmap = decodeSampledBitmap(R.drawable.chain_mask, viewWidth, viewHeight);
            } else {
                maskBitmap = decodeSampledBitmap(R.drawable.chain_mask_n, viewWidth, viewHeight);
            }

            // Sampling only comes near the target, so the mask is stretched to the exact view
            // size.
            maskBitmap = Bitmap.createScaledBitmap(maskBitmap, viewWidth, viewHeight, true);
        }
        // Drawn with its bottom at chainBottom, so it starts fully above the view and slides down
        // with the chain.
        canvas.drawBitmap(maskBitmap, 0, chainBottom - viewHeight, paint);
        // SRC_OUT keeps background pixels only where the mask is transparent, so the background
        // vanishes from the top as the mask comes down.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));
        if (backgroundBitmap == null) {
            if (lockStyle.equals("brown")) {
                backgroundBitmap = decodeSampledBitmap(R.drawable.chain_back, viewWidth, viewHeight);
            } else if (lockStyle.equals("red")) {
                backgroundBitmap = decodeSampledBitmap(R.drawable.red, viewWidth, viewHeight);
            } else if (lockStyle.equals("blue")) {
                backgroundBitmap = decodeSampledBitmap(R.drawable.blue, viewWidth, viewHeight);

            } else if (lockStyle.equals("green")) {
                backgroundBitmap = decodeSampledBitmap(R.drawable.green, viewWidth, viewHeight);

            } else if (lockStyle.equals("yellow")) {
                backgroundBitmap = decodeSampledBitmap(R.drawable.yellow, viewWidth, viewHeight);

            } else if (lockStyle.equals("white")) {
                backgroundBitmap = decodeSampledBitmap(R.drawable.white, viewWidth, viewHeight);

            } else if (lockStyle.equals("black")) {
                backgroundBitmap = decodeSampledBitmap(R.drawable.black, viewWidth, viewHeight);

            } else if (lockStyle.equals("yell")) {
                backgroundBitmap = decodeSampledBitmap(R.drawable.new_yell, viewWidth, viewHeight);

            } else if (lockStyle.equals("catlove")) {
                backgroundBitmap = decodeSampledBitmap(R.drawable.new_cat_love, viewWidth, viewHeight);
            } else if (lockStyle.equals("letsrock")) {
                backgroundBitmap = decodeSampledBitmap(R.drawable.new_letsrock, viewWidth, viewHeight);
            } else if (lockStyle.equals("cute_mouse")) {
                backgroundBitmap = decodeSampledBitmap(R.drawable.cute_mouse, viewWidth, viewHeight);
            } else if (lockStyle.equals("custom")) {
                // The custom wallpaper file is sampled down as decodeSampledBitmap does, and one that
                // can't be decoded counts as missing. The chainmiddle image is overlaid on it after
                // both are scaled to the view.
                File wallpaperFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "WalletWallpaper.jpg");
                if (wallpaperFile.exists()) {
                    final BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(wallpaperFile.getPath(), options);
                    // Integer quotients again, e.g. 3000x4000 for 480x800 gives 6 and 5, so 6. An
                    // image smaller than the view gives 0, which BitmapFactory treats as 1.
                    options.inSampleSize = Math.max(options.outWidth / viewWidth, options.outHeight / viewHeight);
                    options.inJustDecodeBounds = false;
                    backgroundBitmap = BitmapFactory.decodeFile(wallpaperFile.getPath(), options);
                }
                // Covers both a missing file and one that fails to decode.
                if (backgroundBitmap == null) {
                    backgroundBitmap = decodeSampledBitmap(R.drawable.nowall, viewWidth, viewHeight);
                }
                Bitmap chainMiddleBitmap = decodeSampledBitmap(R.drawable.chainmiddle, viewWidth, viewHeight);
                chainMiddleBitmap=Bitmap.createScaledBitmap(chainMiddleBitmap,viewWidth,viewHeight,true);
                // Both are stretched to the view so mergeBitmaps lays the middle image exactly
                // over the wallpaper.
                backgroundBitmap = Bitmap.createScaledBitmap(backgroundBitmap, viewWidth, viewHeight, true);
                backgroundBitmap=mergeBitmaps(backgroundBitmap,chainMiddleBitmap);
            }
            // The custom branch has already scaled its result before merging.
            if (!lockStyle.equals("custom")) {
                backgroundBitmap = Bitmap.createScaledBitmap(backgroundBitmap, viewWidth, viewHeight, true);
            }
        }


        canvas.drawBitmap(backgroundBitmap, 0, 0, paint);
        paint.setXfermode(null);
        // Merges the masked background back onto the canvas above the chains.
        canvas.restoreToCount(layerId);

        if (chainBitmap == null) {
            // The chain is a seventh of the width wide and twice that tall, e.g. 68x137 for width
            // 480.
            chainBitmap = decodeSampledBitmap(R.drawable.chain, viewWidth / 7, viewWidth * 2 / 7);
            chainBitmap = Bitmap.createScaledBitmap(chainBitmap, viewWidth / 7, viewWidth *
                    2 / 7, true);
        }


        chainX = (viewWidth - chainBitmap.getWidth()) / 2;
        // A top of zero or less is drawn at 1, e.g. a touch at y=50 with height 137 gives chainTop
        // -18, drawn at 1, so the chain never leaves the top.
        int chainY = (chainTop > 0 ? chainTop : 1);


        // Rebuilt on every frame so the ACTION_DOWN hit test matches where the chain was last
        // drawn.
        chainBounds = new Rect(chainX, chainY,
                chainX + chainBitmap.getWidth(), chainY
                + chainBitmap.getHeight());

        canvas.drawBitmap(chainBitmap, chainX, chainY, null);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!unlocked) {
            int action = event.getAction();
            float touchX = event.getRawX();
            float touchY = event.getRawY();
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    //如果点中了锁链范围内则开始拖动
                    if (chainBounds != null && chainBounds.contains((int) touchX, (int) touchY)) {
                        dragging = true;
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (dragging) {
                        // Centers the chain on the finger vertically, and chainBottom follows it,
                        // which moves the side chains and the mask on the next draw.
                        chainTop = (int) touchY - chainBitmap.getHeight() / 2;
                        chainBottom = chainTop + chainBitmap.getHeight();
                        // Redraws only while still locked.
                        if (!checkUnlock()) {
                            invalidate();
                        }
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    // Ends the drag, but the chain stays where it was left and does not snap back.
                    dragging = false;
                    break;
            }
        }
        // Every event is consumed, even after unlocking.
        return true;
    }
}
