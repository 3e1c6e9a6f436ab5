package com.zenvetia.tipsmanager;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.Html;
import android.text.Spannable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenvetia.tipsmanager.enumlib.FocusRegionType;
import com.zenvetia.tipsmanager.position.HorizontalPositionCalculator;
import com.zenvetia.tipsmanager.position.VerticalPositionCalculator;
import com.zenvetia.tipsmanager.targets.Target;
import com.zenvetia.tipsmanager.targets.ViewTarget;
import com.zenvetia.tipsmanager.utils.Utility;

/**
 * Create and manage tips windows.
 */
public class TipsWindow implements PopupWindow.OnDismissListener {

    /** Tips window. */
    private PopupWindow mPopupWindow;

    /** Window manager. */
    private WindowManager mWindowManager;

    /** Activity. */
    private Activity mActivity;

    /** The view be attached by a popupWindow. */
    private View mRootView;

    /** The view should be atached by parent view before show. */
    private View mParentView = null;

    /** The background view of tips window. */
    private BackgroundView mBackgroundView;

    /** The holder of the tips contents. */
    private ViewGroup mTipsHolder;

    /** The container which contains the tips holder. */
    private ViewGroup mTipsContainer;

    /** Background drawable. */
    private Drawable mBackgroundDrawable;

    /** The tips title text view. */
    private TextView mTitleView;

    /** The tips description text view. */
    private TextView mDescriptionView;

    /** The tips dismiss button. */
    private Button mBtnDismiss;

    /** The tips animation of AnimatinDrawables. */
    private ImageView mAnimView;
    /** The tips animation use translate and images. */
    private ImageView mTranslateAnimView;

    /** Dismiss button or not. */
    private Boolean useButtonDismiss = true;

    /** Main target of this tips window. */
    private Target mMainTarget = null;

    /** The second target of this tips window. */
    private Target mSecondTarget = null;

    /** Set main target visible or not.. */
    private Boolean mMainTargetVisible = true;

    /** Set second target visible or not. */
    private Boolean mSecondTargetVisible = true;

    /** Whether use custom position for tips holder or not. */
    private Boolean useCustomTipsHolderPosition = false;

    /** The point to adjust the position of tips holder. */
    private Point mTipsHolderPosition;

    /** The draw type of focus region. */
    private FocusRegionType mDrawType = FocusRegionType.CIRCLE;

    /** Dismiss listener. */
    private PopupWindow.OnDismissListener mDismissListener;

    /** Whether this tips window already shown or not. */
    private Boolean alreadyExecuted = false;

    /** Reference to AnimationDrawable **/
    private AnimationDrawable mDrawableAnim = null;
    /** Reference to the AnimationDrawable's target **/
    private Target mDrawableAnimTarget = null;

    /** Reference to TranslateAnimation **/
    private TranslateAnimation mTranslateAnim = null;
    /** Reference to the TranslateAnimation's  target(FROM) **/
    private Target mTranslateAnimFromTarget = null;
    /** Reference to the TranslateAnimation's  target(TO) **/
    private Target mTranslateAnimToTarget = null;
    /** Reference to animation loop count **/
    private int mTranslateAnimLoopCount = 0;
    /** Reference to TranslateAnimation duration **/
    private int mTranslateAnimDuration = 3000;

    /** The rotate degree of the tips container. */
    private int mRotateDegree = 0;

    /**
     * Constructor.
     *
     * @param   activity        An Activity object.
     */
    @SuppressWarnings("ConstantConditions")
    public TipsWindow(Activity activity) {
        mActivity = activity;

        LayoutInflater inflater = (LayoutInflater) mActivity
                .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        // Inflating with a throwaway LinearLayout parent and attach set to false lets the root's
        // layout params be resolved without attaching it to any view.
        mRootView = inflater.inflate(R.layout.popup_window,
                new LinearLayout(mActivity), false);
        // The popup fills the screen, so its background view can dim everything and its tips
        // container can be placed anywhere by margins.
        mPopupWindow = new PopupWindow(mRootView, WindowManager.LayoutParams.FILL_PARENT,
                WindowManager.LayoutParams.FILL_PARENT);
        mWindowManager = (WindowManager) mActivity.getSystemService(
                Context.WINDOW_SERVICE);

        mBackgroundView = (BackgroundView) mRootView.findViewById(R.id.tips_background);
        mTipsHolder = (ViewGroup) mRootView.findViewById(R.id.tips_holder);
        mTipsContainer = (ViewGroup) mRootView.findViewById(R.id.tips_container);
        mTitleView = (TextView) mRootView.findViewById(R.id.tips_tv_title);
        mDescriptionView = (TextView) mRootView.findViewById(R.id.tips_tv_description);
        mBtnDismiss = (Button) mRootView.findViewById(R.id.tips_btn_OK);
        mAnimView = (ImageView) mRootView.findViewById(R.id.tips_animation);
        mTranslateAnimView = (ImageView) mRootView.findViewById(R.id.tips_translate_anim);
    }

    /**
     *
     * Set animation drawable and its target.
     *
     * @param animDrawable The AnimationDrawable want to show
     * @param animTarget The AnimationDrawable's target
     */
    public void setAnimationDrawable(AnimationDrawable animDrawable, Target animTarget){
        mDrawableAnim = animDrawable;
        mDrawableAnimTarget = animTarget;
    }

    /**
     * Get the current AnimationDrawable.
     * @return  The current AnimationDrawable
     */
    public AnimationDrawable getAnimationDrawable(){
        return mDrawableAnim;
    }

    /**
     * Set translate animation image ( Using images)
     * @param animImage
     * @param fromT
     * @param toT
     * @param loop
     * @param animDurationInMilliSec
     */
    public void setTranslateAnimation( Drawable animImage, Target fromT, Target toT, int loop, int animDurationInMilliSec){
        //Set the image to be moved
        mTranslateAnimView.setImageDrawable(animImage);

        mTranslateAnimFromTarget = fromT;
        mTranslateAnimToTarget = toT;
        mTranslateAnimLoopCount = loop;
        mTranslateAnimDuration = animDurationInMilliSec;

        // The animation moves by the difference between the two target points. For example, FROM
        // (100, 200) and TO (300, 250) give a move of +200 on x and +50 on y. Both targets must be
        // non-null and already hold points. The animation built here is replaced in
        // setViewsPosition when the window is shown.
        mTranslateAnim = new TranslateAnimation(Animation.ABSOLUTE, 0.0F, Animation.ABSOLUTE,
                mTranslateAnimToTarget.getPoint().x - mTranslateAnimFromTarget.getPoint().x, Animation.ABSOLUTE, 0.0F,
                Animation.ABSOLUTE, mTranslateAnimToTarget.getPoint().y - mTranslateAnimFromTarget.getPoint().y);
        mTranslateAnim.setDuration(mTranslateAnimDuration);
    }

    /**
     * Get the current TranslateAnimation
     * @return  The current TranslateAnimation
     */
    public TranslateAnimation getTranslateAnimation(){
        return mTranslateAnim;
    }

    /**
     * This flag is only stored here. Callers use it to record whether this tips window has already
     * been shown.
     */
    public void setAlreadyExecuted(Boolean alreadyExecuted) {
        this.alreadyExecuted = alreadyExecuted;
    }

    /**
     * neet to check if this dialog has been executed
     */
    public Boolean getAlreadyExecuted() {
        return alreadyExecuted;
    }

    /**
     * Set the button visibility of TipsWindow.
     *
     * @param useButtonDismiss True is shown, otherwise is hided.
     */
    public void setButtonDismiss(Boolean useButtonDismiss) {
        this.useButtonDismiss = useButtonDismiss;
    }

    /**
     * Get the button visibility of TipsWindow.
     *
     * @return  True is shown, otherwise is hided.
     */
    public Boolean getButtonDismiss() {
        return useButtonDismiss;
    }

    /**
     * Set the position of tips holder. When the position is setted, it won't
     * auto calculate the position of tips holder.
     *
     * @param   point   The position of tips holder.
     */
    public void setTipsHolderPosition(Point point) {
        // Once a custom point is set, automatic positioning stays off for this window. Later calls
        // only change the point.
        useCustomTipsHolderPosition = true;
        mTipsHolderPosition = point;
    }

    /**
     * Get the position of tips holder.
     *
     * @return            Point object.
     */
    public Point getTipsHolderPosition() {
        return mTipsHolderPosition;
    }

    /**
     * Set draw type of tips.
     *
     * @param  drawType  Draw type of tips.
     */
    public void setDrawType(FocusRegionType drawType) {
        mDrawType = drawType;
    }

    /**
     * Get draw type of tips.
     *
     * @return          Draw type of tips.
     */
    public FocusRegionType getDrawType() {
        return mDrawType;
    }

    /**
     * Get the view of holder to be placed behind.
     *
     * @return The view of holder.
     */
    public ViewGroup getTipsHolder() {
        return mTipsHolder;
    }

    /**
     * Set the view of holder to be placed behind.
     *
     * @param   holder  The view of holder.
     */
    public void setTipsHolder(ViewGroup holder) {
        // With no title or description views, later setTitle and setDescription calls are ignored.
        setTipsHolder(holder, null, null);
    }

    /**
     * Set the view of holder to be placed behind.
     *
     * @param   holder           The view of holder.
     * @param   titleView        The view of title.
     * @param   descriptionView  The view of description.
     */
    public void setTipsHolder(ViewGroup holder, TextView titleView,
                              TextView descriptionView) {
        if (mTipsHolder != null) {
            mTipsContainer.removeView(mTipsHolder);
        }
        // The new holder is added at index 0, so it is drawn beneath the container's other
        // children, such as the button and animation views. The old holder is removed first, so
        // only one holder ever exists.
        mTipsContainer.addView(holder, 0);
        mTipsHolder = holder;
        // The text views may be null. The title and description setters then do nothing.
        mTitleView = titleView;
        mDescriptionView = descriptionView;
    }

    /**
     * Set title text.
     *
     * @param   title  Title text.
     */
    public void setTitle(CharSequence title) {
        if (mTitleView != null) {
            mTitleView.setText(title);
        }
    }

    /**
     *  for title
     *  Spannable strings is a series of text
     *  can set foreground color, background color, font size, clickable, etc
     */
    public void setTitle(Spannable title) {
        if (mTitleView != null) {
            mTitleView.setText(title);
        }
    }

    /**
     * Set description text.
     * @param description  Description text
     */
    public void setDescription(CharSequence description) {
        if (mDescriptionView != null) {
            mDescriptionView.setText(description);
        }
    }

    /**
     * Set description text given as HTML, which allows changing the text color.
     * @param description  Description HTML text
     */
    public void setDescriptionForChangeTextColor(String description) {
        if (mDescriptionView != null) {
            // The string is parsed as HTML, so markup such as font color tags changes the text
            // color.
            mDescriptionView.setText(Html.fromHtml(description));
        }
    }

    /**
     * Set description text.
     * @param description  Description Spannable text
     */


    public void setDescription(Spannable description) {
        if (mDescriptionView != null) {
            mDescriptionView.setText(description);
        }
    }

    /**
     * Set the main target of tips.
     *
     * @param   target  A ViewTarget object.
     */
    public void setMainTarget(ViewTarget target) {
        mMainTarget = target;
        // The parent view of the main target becomes the anchor that show() uses. Without one, the
        // window anchors to its own background view.
        mParentView = target.getParentView();
    }

    /**
     * Get the main target of tips.
     *
     * @return  A Target object.
     */
    public Target getMainTarget() {
        return mMainTarget;
    }

    /**
     * Set main target visible or not.
     * @param mMainTargetVisible
     */
    public void setMainTargetVisible(Boolean mMainTargetVisible) {
        this.mMainTargetVisible = mMainTargetVisible;
    }

    /**
     * Get main target visible or not.
     * @return
     */
    public Boolean getMainTargetVisible() {
        return mMainTargetVisible;
    }

    /**
     * Set the second target of tips.
     *
     * @param   target  A Target object.
     */
    public void setSecondTarget(Target target) {
        mSecondTarget = target;
    }

    /**
     * Get the second target of tips.
     *
     * @return  A Target object.
     */
    public Target getSecondTarget() {
        return mSecondTarget;
    }

    /**
     * Set second target visible or not.
     * @param mSecondTargetVisible
     */
    public void setSecondTargetVisible(Boolean mSecondTargetVisible) {
        this.mSecondTargetVisible = mSecondTargetVisible;
    }

    /**
     * Get second target visible or not.
     * @return
     */
    public Boolean getSecondTargetVisible() {
        return mSecondTargetVisible;
    }

    /**
     * Set the background drawable of tips.
     *
     * @param  drawable  Drawable object.
     */
    public void setBackgroundDrawable(Drawable drawable) {
        mBackgroundDrawable = drawable;
    }

    /**
     * Set the on dismiss listener of tips.
     *
     * @param   listener  A OnDismissListener object.
     */
    public void setOnDismissListener(PopupWindow.OnDismissListener listener) {
        mDismissListener = listener;
    }

    @Override
    public void onDismiss() {
        // The caller's listener runs before the animations are stopped and their views hidden.
        if (null != mDismissListener) {
            mDismissListener.onDismiss();
        }

        if(null != mDrawableAnim){
            if(mDrawableAnim.isRunning()){
                mDrawableAnim.stop();
            }
            mAnimView.setVisibility(View.GONE);
        }
        // This stops an in-flight or repeating translate animation, so it does not keep running
        // against a dismissed window.
        if(null != mTranslateAnimView.getAnimation()){
            mTranslateAnimView.clearAnimation();
        }
    }

    /**
     * Set PopupWindow properties.
     */
    private void setPopupWindow() {

        mPopupWindow.setWidth(WindowManager.LayoutParams.FILL_PARENT);
        mPopupWindow.setHeight(WindowManager.LayoutParams.FILL_PARENT);
        mPopupWindow.setTouchable(true);
        mPopupWindow.setFocusable(true);
        mPopupWindow.setOutsideTouchable(true);
        // Without a dismiss button, any touch-up anywhere dismisses the window. Returning false
        // lets the touch keep its normal dispatch, so views under the touch still receive it.
        mPopupWindow.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (!useButtonDismiss) {
                        mPopupWindow.dismiss();
                        v.performClick();
                    }
                }
                return false;
            }
        });
        // A background drawable is always set. PopupWindow needs a non-null background for outside
        // touches and the back key to dismiss it; an empty BitmapDrawable keeps the window
        // visually transparent.
        if (mBackgroundDrawable == null) {
            mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
        } else {
            mPopupWindow.setBackgroundDrawable(mBackgroundDrawable);
        }
        mPopupWindow.setAnimationStyle(R.style.Animations_PopDownMenu_Reflect);
        mPopupWindow.setOnDismissListener(this);

        // The button click goes through dismiss(), so closing by button also ends in onDismiss
        // below and stops the animations.
        if (useButtonDismiss) {
            mBtnDismiss.setVisibility(View.VISIBLE);
            mBtnDismiss.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        } else {
            mBtnDismiss.setVisibility(View.GONE);
        }
    }

    /**
     * Dismiss tips window.
     */
    public void dismiss() {
        mPopupWindow.dismiss();
    }

    /**
     * Calculates a position of tips holder.
     */
    @SuppressWarnings("ConstantConditions")
    private void setViewsPosition() {

        // The usable height excludes the status bar, because the popup fills the area below it and
        // target points are measured there.
        int displayWidth = mWindowManager.getDefaultDisplay().getWidth();
        int displayHeight = mWindowManager.getDefaultDisplay().getHeight()
                - Utility.getStatusBarHeight(mActivity);

        RelativeLayout.LayoutParams layoutParams;
        layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);

        // If useCustomTipsHolderPosition is true, use custom position.
        if (!useCustomTipsHolderPosition) {
            // In portrait, the text may span the display width minus padding on both sides. For
            // example, a 1080-wide display with padding 40 allows 1000. In landscape, the text is
            // capped at half the width, leaving room to place the holder beside the target.
            if (displayHeight > displayWidth) {
                if (mTitleView != null) {
                    mTitleView.setMaxWidth(displayWidth - 2 * VerticalPositionCalculator.PADDING);
                }
                if (mDescriptionView != null) {
                    mDescriptionView.setMaxWidth(displayWidth - 2 * VerticalPositionCalculator.PADDING);
                }
                VerticalPositionCalculator verticalCalculator;
                // The position calculators receive the main target as is. Automatic positioning
                // therefore expects a main target to have been set.
                verticalCalculator = new VerticalPositionCalculator(
                        mMainTarget, displayWidth, displayHeight, mTipsContainer);
                mTipsHolderPosition = verticalCalculator.getContainerPosition();
            } else {
                if (mTitleView != null) {
                    mTitleView.setMaxWidth(displayWidth / 2);
                }
                if (mDescriptionView != null) {
                    mDescriptionView.setMaxWidth(displayWidth / 2);
                }
                HorizontalPositionCalculator horizontalCalculator;
                horizontalCalculator = new HorizontalPositionCalculator(
                        mMainTarget, displayWidth,displayHeight, mTipsContainer);
                mTipsHolderPosition = horizontalCalculator.getContainerPosition();
            }
        }
        // Margins from the top-left place the container. They are either the custom point or the
        // computed point, so a custom point must be set before show() whenever automatic
        // positioning is turned off.
        if (mTipsContainer != null) {
            layoutParams.setMargins(mTipsHolderPosition.x,
                    mTipsHolderPosition.y, 0, 0);
            mTipsContainer.setLayoutParams(layoutParams);
        }

        if(null != mDrawableAnim && null != mDrawableAnimTarget){

            mAnimView.setImageDrawable(mDrawableAnim);

            mAnimView.setVisibility(View.VISIBLE);

        }
        // The animation is rebuilt from the freshly refreshed target points, because the one made
        // in setTranslateAnimation used the points at the time it was called. The repeat count is
        // applied only here: a loop value of 2 plays the move 3 times. It is rebuilt only while
        // the window is not yet showing, so a redraw does not replace the running animation.
        if(null != mTranslateAnim && null != mTranslateAnimFromTarget && null != mTranslateAnimToTarget
                && !mPopupWindow.isShowing()) {

            mTranslateAnim = null;
            mTranslateAnim = new TranslateAnimation(Animation.ABSOLUTE, 0.0F, Animation.ABSOLUTE,
                    mTranslateAnimToTarget.getPoint().x - mTranslateAnimFromTarget.getPoint().x, Animation.ABSOLUTE, 0.0F,
                    Animation.ABSOLUTE, mTranslateAnimToTarget.getPoint().y - mTranslateAnimFromTarget.getPoint().y);
            mTranslateAnim.setDuration(mTranslateAnimDuration);
            mTranslateAnim.setRepeatCount(mTranslateAnimLoopCount);

            mTranslateAnimView.setVisibility(View.VISIBLE);
        }

        // Until layout has run, the animation views have no size, so centering them on a target
        // must wait for the first global layout. The listener removes itself on its first call, so
        // it fires only once per setViewsPosition call. Because each draw calls setViewsPosition
        // again, a new listener is added each time.
        final ViewTreeObserver viewTreeObserver = mRootView.getViewTreeObserver();
        if(viewTreeObserver.isAlive()) {

            viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
               @Override
               public void onGlobalLayout() {

                   mRootView.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                   if(null != mDrawableAnim && null != mDrawableAnimTarget) {

                       // place anim center to valid point
                       RelativeLayout.LayoutParams layoutParams;
                       layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                               RelativeLayout.LayoutParams.WRAP_CONTENT);
                       // This centers the image on the target point. For example, a target at
                       // (200, 300) and a 40×40 view give margins of (180, 280).
                       layoutParams.setMargins(mDrawableAnimTarget.getPoint().x - mAnimView.getWidth() / 2,
                               mDrawableAnimTarget.getPoint().y - mAnimView.getHeight() / 2, 0, 0);
                       mAnimView.setLayoutParams(layoutParams);
                   }
                   if(null != mTranslateAnim && null != mTranslateAnimFromTarget && null != mTranslateAnimToTarget) {

                       // place anim center to valid point
                       RelativeLayout.LayoutParams layoutParams;
                       layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                               RelativeLayout.LayoutParams.WRAP_CONTENT);
                       // The moving image starts centered on the FROM target. The animation deltas
                       // then carry that center onto the TO target.
                       layoutParams.setMargins(mTranslateAnimFromTarget.getPoint().x - mTranslateAnimView.getMeasuredWidth() / 2,
                               mTranslateAnimFromTarget.getPoint().y - mTranslateAnimView.getMeasuredHeight() / 2, 0, 0);
                       mTranslateAnimView.setLayoutParams(layoutParams);

                       //start translate animation to the next valid point; one already started
                       // is left running, because setAnimation would restart it
                       if (!mTranslateAnim.hasStarted())
                           mTranslateAnimView.setAnimation(mTranslateAnim);
                   }
               }
            });
        }
    }

    /**
     * Show the tips window.
     */
    public void show() {

        // Targets are refreshed before anything reads their points, so the window, the background
        // cut-outs and both animations use the current on-screen positions, not the ones from when
        // the targets were set.
        if (mMainTarget != null) {
            mMainTarget.refreshTarget();
        }
        if (mSecondTarget != null) {
            mSecondTarget.refreshTarget();
        }
        if (mTranslateAnimFromTarget != null){
            mTranslateAnimFromTarget.refreshTarget();
        }
        if (mTranslateAnimToTarget != null){
            mTranslateAnimToTarget.refreshTarget();
        }
        if(mDrawableAnimTarget != null){
            mDrawableAnimTarget.refreshTarget();
        }

        mBackgroundView.setDrawType(mDrawType);

        // A target that is marked invisible is still used for positioning, but it is not passed to
        // the background and so gets no focus region.
        if (mMainTargetVisible) {
            mBackgroundView.setTarget(mMainTarget);
        }
        if (mSecondTargetVisible) {
            mBackgroundView.setSecondTarget(mSecondTarget);
        }
        setPopupWindow();
        setViewsPosition();

        // Each time the background view is about to draw, the popup properties and every position
        // are recomputed. A layout or orientation change after show() therefore moves the tips
        // holder and the animations too. Any state set in those two methods is reapplied on every
        // draw, so it must stay idempotent.
        mBackgroundView.setOnBeforeDrawListener(new BeforeOnDrawInterface() {

            @Override
            public void OnBeforeDraw(Context context) {
                setPopupWindow();
                setViewsPosition();
            }
        });

        // The rotation is applied to the whole tips container, including the holder and the
        // button, each time the window is shown.
        mTipsContainer.setRotation(mRotateDegree);

        // If mMainTarget and mSecondTarget are all null, don't refresh view.
        if (mMainTarget != null || mSecondTarget != null) {
            // Redrawing is requested only when there is a target to highlight. It is posted so
            // that it happens on the UI thread's next frame.
            mBackgroundView.postInvalidate(); //need post

        }
        // The window always opens at (0, 0) with full-screen size. All placement inside it comes
        // from margins.
        if (mParentView != null) {
            mPopupWindow.showAtLocation(mParentView, Gravity.NO_GRAVITY, 0, 0);
        } else {
            mPopupWindow.showAtLocation(mBackgroundView, Gravity.NO_GRAVITY, 0, 0);
        }

        // Animations start 500 ms after the window is shown. This gives the popup time to lay out
        // and lets the global-layout callback in setViewsPosition place the animation views first.
        // Starting earlier would run them from their unpositioned spot.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                if(null != mDrawableAnim) {
                    mDrawableAnim.start();
                    // A one-shot AnimationDrawable holds its last frame when it finishes. The
                    // check below hides the view once that frame is reached. Looping drawables
                    // keep running until onDismiss stops them.
                    if(mDrawableAnim.isOneShot()){
                        checkDrawableAnimDone(mDrawableAnim);
                    }
                }
                if(null != mTranslateAnim) {
                    mTranslateAnim.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart( Animation animation) {
                        }
                        @Override
                        public void onAnimationEnd( Animation animation) {
                            //Invisible after end
                            mTranslateAnimView.setVisibility(View.GONE);
                        }
                        @Override
                        public void onAnimationRepeat( Animation animation) {
                        }
                    });
                    // startAnimation is called on the animation rebuilt by setViewsPosition, which
                    // carries the repeat count. The listener hides the image after the final
                    // repeat, so the moving image does not stay parked on the destination target.
                    mTranslateAnimView.startAnimation(mTranslateAnim);
                }
            }
        }, 500);

    }

    /**
     * check IF the AnimationDrawable is display as the last frame
     * If so stop it
     * @param drawable
     */
    private void checkDrawableAnimDone(final AnimationDrawable drawable){
        //check again every 300 millis
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                // This polls every 300 ms by posting a new runnable rather than looping, so the
                // main thread is never blocked. It stops and hides the view once the last frame
                // is current, or once the window was dismissed before that frame.
                if(!mPopupWindow.isShowing() || drawable.getCurrent() == drawable.getFrame(drawable.getNumberOfFrames() - 1)){
                    drawable.stop();
                    mAnimView.setVisibility(View.GONE);
                }else{
                    //IF last frame is not displayed, keep to check
                    checkDrawableAnimDone(drawable);
                }
            }
        }, 300);
    }

    /**
     * Set the rotate degree of tips window.
     * @param degree The rotate degree of tips window.
     */
    public void setRotationDegree(int degree) {
        mRotateDegree = degree;
    }

    /**
     * Get the rotate degree of tips window.
     * @return degree The rotate degree of tips window.
     */
    public int getRotationDegree() {
        return mRotateDegree;
    }

    /**
     * Set the text of dismiss button of tips window.
     * @param text The text of dismiss button of tips window.
     */
    public void setBtnDismissText(String text) {
        mBtnDismiss.setText(text);
    }

    /**
     * Set the round size of background.
     * @param round The round size of background.
     */
    public void setRoundSize(int round) {
        mBackgroundView.setRoundSize(round);
    }

    /**
     * Get the round size of background.
     * @return  round The round size of background.
     */
    public int getRoundSize() {
        return mBackgroundView.getRoundSize();
    }
}
