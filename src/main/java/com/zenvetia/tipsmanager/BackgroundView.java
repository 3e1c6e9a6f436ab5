/*
 * Erases one or two highlight regions from whatever this view's canvas shows, and puts a tinted
 * bitmap around each cleared circle. Callers use the setters to choose the targets, the region
 * shape, the tint and the corner radius. On each onDraw the view first calls the optional
 * listener, then re-reads the screen, navigation-bar and status-bar heights and works out a
 * vertical offset from the canvas height. It then refreshes the first target and the second target
 * and cuts out their shapes, in that order. Both targets share one shape type, one paint and the
 * same scratch fields.
 */
package com.zenvetia.tipsmanager;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Xfermode;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import com.zenvetia.tipsmanager.enumlib.FocusRegionType;
import com.zenvetia.tipsmanager.targets.Target;
import com.zenvetia.tipsmanager.utils.Utility;

/**
 * Both constructors cast the Context to Activity to read bar heights, so the view must be created
 * from an Activity or construction throws ClassCastException.
 */
public class BackgroundView extends View {
    private Target target = null;
    /**
     * Optional extra region drawn after target with the same drawType; null skips it.
     */
    private Target secondTarget = null;

    /**
     * Corner radius used when drawing a round rectangle region.
     */
    private int roundSize = 14;

    private FocusRegionType drawType = FocusRegionType.CIRCLE;
    private Context mContext;
    private BitmapDrawable bd;
    private float radius;   // Use target to get parameters
    private RectF rectF = new RectF();
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * CLEAR mode sets every pixel a shape covers to transparent instead of painting it, which is
     * what opens the highlight holes.
     */
    private Xfermode paintMode = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);
    int two_radius;
    int sourceWidth;
    int sourceHeight;
    float scale_rate;
    float targetWidth;
    float targetHeight;
    private Bitmap showcaseBitmap;
    private int showcaseLeft;
    private int showcaseTop;
    private int showcaseColor = Color.parseColor("#33B5E5");
    private Paint showcasePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Amount subtracted from each target y coordinate so the shapes land at the right place on
     * this view's canvas; recomputed on every onDraw.
     */
    int mOffset;

    private int mWidth, mHeight;
    Display display;
    Point p;

    int mScreenHeight;

    int mNavigationBarHeight;
    int mStatusBarHeight;

    int mViewHeight;

    /**
     * Optional hook run at the start of every onDraw, before any measurement, so it can still
     * change state such as the targets before they are drawn.
     */
    BeforeOnDrawInterface beforeOnDrawHandler;
    Rect tempRect;

    public BackgroundView(Context context) {
        super(context);
        mContext = context;
        // Source artwork that is scaled for each circle; its intrinsic size drives the scale
        // factor in onDraw.
        bd = (BitmapDrawable) mContext.getResources().getDrawable(
                R.drawable.cling_bleached);
        // The bleached artwork is multiplied by showcaseColor; setShowcaseColor renews this filter.
        showcasePaint.setColorFilter(new PorterDuffColorFilter(showcaseColor, PorterDuff.Mode.MULTIPLY));

        display = ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        p = new Point();
        display.getSize(p);
        mScreenHeight = p.y;
        mNavigationBarHeight = Utility.getNavigationBarHeight((Activity) mContext);
        mStatusBarHeight = Utility.getStatusBarHeight((Activity) mContext);
    }


    public BackgroundView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;
        bd = (BitmapDrawable) mContext.getResources().getDrawable(
                R.drawable.cling_bleached);
        showcasePaint.setColorFilter(new PorterDuffColorFilter(showcaseColor, PorterDuff.Mode.MULTIPLY));

        display = ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        p = new Point();
        display.getSize(p);
        mScreenHeight = p.y;
        mNavigationBarHeight = Utility.getNavigationBarHeight((Activity) mContext);
        mStatusBarHeight = Utility.getStatusBarHeight((Activity) mContext);
    }

    public void setOnBeforeDrawListener(BeforeOnDrawInterface handler) {
        beforeOnDrawHandler = handler;
    }

    public int getRoundSize() {
        return roundSize;
    }

    public void setRoundSize(int roundSize) {
        this.roundSize = roundSize;
    }

    /**
     * The filter has to be rebuilt here, because showcasePaint captured the previous colour when
     * its filter was created.
     */
    public void setShowcaseColor(int showcaseColor) {
        this.showcaseColor = showcaseColor;
        showcasePaint.setColorFilter(new PorterDuffColorFilter(showcaseColor, PorterDuff.Mode.MULTIPLY));
    }

    public int getShowcaseColor() {
        return showcaseColor;
    }

    public void setTarget(Target target) {
        this.target = target;
    }

    public void setSecondTarget(Target target) {
        this.secondTarget = target;
    }



    public FocusRegionType getDrawType() {
        return drawType;
    }

    public void setDrawType(FocusRegionType drawType) {
        this.drawType = drawType;
    }

    public Target getTarget() {
        return target;
    }

    @Override
    protected void onDraw(Canvas canvas) {

        if (beforeOnDrawHandler != null) {
            beforeOnDrawHandler.OnBeforeDraw(mContext);
        }

        display = ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        display.getSize(p);
        mScreenHeight = p.y;

        mNavigationBarHeight = Utility.getNavigationBarHeight((Activity) mContext);
        mStatusBarHeight = Utility.getStatusBarHeight((Activity) mContext);
        // Worked example with a 1920 screen and a 63 status bar: canvas 1857 gives offset 63,
        // canvas 1800 gives 120 (1920 - 1800), and canvas 1920 or 1920 + navigation bar gives 0. A
        // canvas taller than any of these also gives 0.
        mViewHeight = canvas.getHeight();


        // Estimate the Offset value

        if (mViewHeight == mScreenHeight + mNavigationBarHeight) {
            mOffset = 0;
        } else if (mViewHeight == mScreenHeight) {
            mOffset = 0;
        } else if (mViewHeight == mScreenHeight - mStatusBarHeight) {
            mOffset = mStatusBarHeight;
        } else if (mViewHeight < mScreenHeight) {
            mOffset = mScreenHeight - mViewHeight;
        } else {
            mOffset = 0;
        }



        // Refreshing first lets the target update its point and rect before they are read this
        // frame.
        if (target != null) {
            target.refreshTarget();
            if (drawType == FocusRegionType.CIRCLE) {
                radius = Utility.caculateRadius(target);
                sourceWidth = bd.getIntrinsicWidth();
                sourceHeight = bd.getIntrinsicHeight();
                // Traced with an 800-pixel-wide source: two_radius = 372, and a radius of 93 gives
                // scale_rate 186 / 372 = 0.5, so the artwork is scaled to 400 wide. This makes 372
                // source pixels span the circle's diameter.
                two_radius = (int) (sourceWidth * 372F / 800);
                scale_rate = (float) (2 * radius / two_radius);
                targetWidth = sourceWidth * scale_rate;
                targetHeight = sourceHeight * scale_rate;

                // The scaled copy is rebuilt on every frame for each circle, so the old one is
                // recycled to free its pixels before it is replaced.
                if (showcaseBitmap != null) {
                    showcaseBitmap.recycle();
                    showcaseBitmap = null;
                }
                // createScaledBitmap rejects widths or heights of zero or less, so the radius must
                // be large enough for the truncated sizes to reach at least 1.
                showcaseBitmap = Bitmap.createScaledBitmap(bd.getBitmap(),
                        (int) targetWidth, (int) targetHeight, false);

                // The hole is cleared before the artwork is drawn; the bitmap then lands over the
                // cleared area, centred on the same point.
                paint.setXfermode(paintMode);
                canvas.drawCircle(target.getPoint().x,
                        target.getPoint().y - mOffset, radius, paint);

                // Half the scaled size is subtracted so the bitmap's centre sits on the target
                // point; the top also gets the same offset as the circle.
                showcaseLeft = target.getPoint().x
                        - showcaseBitmap.getWidth() / 2;
                showcaseTop = target.getPoint().y
                        - showcaseBitmap.getHeight() / 2 - mOffset;
                canvas.drawBitmap(showcaseBitmap, showcaseLeft, showcaseTop, showcasePaint);

            } else if (drawType == FocusRegionType.ROUND_RECT) {
                // Both rectangle branches shift only top and bottom by mOffset; left and right
                // stay as given.
                tempRect = target.getRect();
                rectF.set(tempRect.left, tempRect.top - mOffset, tempRect.right, tempRect.bottom - mOffset);
                paint.setXfermode(paintMode);
                canvas.drawRoundRect(rectF, roundSize, roundSize, paint);

            } else { // plain rectangle
                tempRect = target.getRect();
                rectF.set(tempRect.left, tempRect.top - mOffset, tempRect.right, tempRect.bottom - mOffset);
                paint.setXfermode(paintMode);
                canvas.drawRect(rectF, paint);
            }
        }

        // Reuses radius, showcaseBitmap and the other scratch fields, so the second target
        // overwrites the first target's values. The first bitmap has already been drawn by then,
        // so its recycle here does not affect that drawing.
        if (secondTarget != null) {
            secondTarget.refreshTarget();
            if (drawType == FocusRegionType.CIRCLE) {
                radius = Utility.caculateRadius(secondTarget);
                sourceWidth = bd.getIntrinsicWidth();
                sourceHeight = bd.getIntrinsicHeight();
                two_radius = (int) (sourceWidth * 372F / 800);
                scale_rate = (float) (2 * radius / two_radius);
                targetWidth = sourceWidth * scale_rate;
                targetHeight = sourceHeight * scale_rate;

                if (showcaseBitmap != null) {
                    showcaseBitmap.recycle();
                    showcaseBitmap = null;
                }
                showcaseBitmap = Bitmap.createScaledBitmap(bd.getBitmap(),
                        (int) targetWidth, (int) targetHeight, false);

                paint.setXfermode(paintMode);
                canvas.drawCircle(secondTarget.getPoint().x,
                        secondTarget.getPoint().y - mOffset, radius, paint);

                showcaseLeft = secondTarget.getPoint().x
                        - showcaseBitmap.getWidth() / 2;
                showcaseTop = secondTarget.getPoint().y
                        - showcaseBitmap.getHeight() / 2 - mOffset;
                canvas.drawBitmap(showcaseBitmap, showcaseLeft, showcaseTop, showcasePaint);

            } else if (drawType == FocusRegionType.ROUND_RECT) {
                tempRect = secondTarget.getRect();
                rectF.set(tempRect.left, tempRect.top - mOffset, tempRect.right, tempRect.bottom - mOffset);
                paint.setXfermode(paintMode);
                canvas.drawRoundRect(rectF, roundSize, roundSize, paint);

            } else { // plain rectangle
                tempRect = secondTarget.getRect();
                rectF.set(tempRect.left, tempRect.top - mOffset, tempRect.right, tempRect.bottom - mOffset);
                paint.setXfermode(paintMode);
                canvas.drawRect(rectF, paint);
            }
        }
    }

    /**
     * Takes the size from each spec and ignores the mode, so the view reports exactly the space
     * its parent offers.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        mWidth = MeasureSpec.getSize(widthMeasureSpec);
        mHeight = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(mWidth, mHeight);
    }

}
