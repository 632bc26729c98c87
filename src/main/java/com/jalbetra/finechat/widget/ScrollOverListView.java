/*
 * Extends ListView with a pull-down refresh header, a load-more footer fired by a tap or by
 * scrolling near the end, an optional fading top header, and helpers that scroll back to the top.
 * Touch moves in onTouchEvent drive a state machine held in mCurrentState. changeHeaderViewByState
 * updates the header widgets and posts UpdateSuccessAnimationRunnable, which slides the header's
 * top padding between hidden (-headContentHeight) and fully shown (0). The list is its own scroll
 * listener, so onScroll keeps firstItemIndex and the top and end flags that gate both the drag
 * logic and the load-more call. Callers hear of requests through OnPullDownListener and must call
 * refreshComplete, loadMoreComplete or loadCompleteMsg to reset the header and the fetch flag.
 */
package com.jalbetra.finechat.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorritra.framework.utils.LogUtils;
import com.dorritra.framework.utils.Utils;
import com.jalbetra.finechat.R;

import java.util.ArrayList;
import java.util.List;

/**
 * ListView滑动超头部
 * <p/>
 * 下拉刷新
 */
public class ScrollOverListView extends ListView implements AbsListView.OnScrollListener {

    /**
     * Header states kept in mCurrentState. A normal drag goes DONE to PULL_TO_REFRESH to
     * RELEASE_TO_REFRESH; on release AUTO_FLING slides the header fully in and then hands over to
     * REFRESHING.
     */
    public static final int RELEASE_TO_REFRESH = 0;//释放刷新
    public static final int PULL_TO_REFRESH = 1;//拉动刷新
    public static final int REFRESHING = 2;//刷新中
    public static final int DONE = 3;
    public static final int LOADING = 4;
    public static final int ERROR = 5;
    public static final int AUTO_FLING = 6;//自动拉动刷新
    /**
     * Raw-pixel change in Y between two MOVE events that must be reached before mMoveTouchListener
     * gets onMoveDown or onMoveUp.
     */
    public static final int MOVE_DISTANCE = 30;//移动距离 判定上滑或下滑
    /**
     * Longest header slide in milliseconds; UpdateSuccessAnimationRunnable scales it by the slide
     * distance over headContentHeight and never exceeds it.
     */
    private static final int UPDATE_SUCCESS_ANIMATION_DURATION = 350;
    /**
     * Example: a 120 px finger drag changes the header's top padding by 60 px.
     */
    private static final int RATIO = 2;// 实际的padding的距离与界面上偏移距离的比例
    /**
     * When set through changeHeaderViewByState, REFRESHING and DONE are written only after their
     * slide finishes, so during the slide this still holds the previous state.
     */
    private volatile int mCurrentState;//当前下拉状态
    // 是否启用头部渐变
    private boolean mHasFading = false;
    // 渐变头部的布局
    private int mHeaderLayoutResId;
    /**
     * Inflated from mHeaderLayoutResId only when fading is on; how far it has scrolled sets the
     * alpha sent to OnTranslateListener and switches refreshing on or off.
     */
    private View mSuperHeader;
    private Context mContext;
    /**
     * True once a drag starts while row 0 is first visible; startY is meaningful only while this
     * is set, and UP or CANCEL clears it.
     */
    private boolean isRecored;// 用于记录是否进行拖动操作
    /**
     * True from the moment onMore is requested until loadMoreComplete or loadCompleteMsg; while
     * set, further onMore requests are ignored.
     */
    private boolean mIsFetchMoreing = false;
    private OnListViewScrollListener mListViewScrollListener;
    private OnPullDownListener mOnPullDownListener;
    private OnScrollTopListener mOnScrollTopListener;
    private OnTranslateListener mOnTranslateListener;
    private OnMoveTouchListener mMoveTouchListener;
    /**
     * Drags only move the header while this is true. It starts false, so setShowHeader must be
     * called unless the fading header turns it on from onScroll.
     */
    private boolean mIsRefreshable = false;
    /**
     * Set once a move has adjusted the header, so that moves after the state falls back to DONE in
     * the same gesture are still consumed instead of scrolling the list.
     */
    private boolean mIsOnInterceptTouchEvent;
    /**
     * Armed on release past the threshold or by update2RefreshStatus, and cleared when the
     * REFRESHING slide finishes, so each arming fires onRefresh at most once.
     */
    private boolean mCanRefleashAtTime = false;
    private ProgressBar progressBar;// 刷新进度条
    private ImageView arrowImageView;// 刷新时箭头
    private TextView tipsTextview;// 刷新提示文字
    private ViewGroup headView;// 刷新头
    /**
     * Measured height of the pull header. As a negative top padding it hides the header
     * completely; it is also the divisor for the slide duration.
     */
    private int headContentHeight;
    /**
     * View-relative Y where the drag began; (tempY - startY) / RATIO is how far the header is
     * revealed.
     */
    private int startY;
    private RotateAnimation popAnimation;//下拉过程刷新箭头转换动画（逆转180度，顺转180度）
    private RotateAnimation reverseAnimation;//下拉过程刷新箭头转换动画（逆转180度，顺转180度）
    /**
     * Set on reaching RELEASE_TO_REFRESH so that a later return to PULL_TO_REFRESH plays
     * reverseAnimation and turns the arrow back.
     */
    private boolean isBack;// 用于判断向下拉动的状态
    /**
     * The listener last given to setOnScrollListener, which is this view unless a caller replaces
     * it; dispatchTouchEvent sends it an idle state on real cancels.
     */
    private AbsListView.OnScrollListener onScrollListener;
    private RelativeLayout mFooterView;
    private ProgressBar mFooterLoadingView;
    private TextView mFooterTextView;
    private View mHeadNormalLayout;
    private View mHeadErrorLayout;
    private TextView mHeadErrorContentTxtView;
    private boolean isScrollTop;
    private boolean isScrollEnd;
    private int mLastY;//记录上次点击屏幕的Y坐标
    /**
     * Raw Y of the last DOWN. It is reset on every MOVE that reaches the move listener, so
     * direction is judged against the previous move, not against the first press.
     */
    private float mStartDownY;//按下得坐标
    /**
     * Taken from onScroll, so header rows count as positions.
     */
    private int firstItemIndex;//当前第一行的index
    /**
     * Every view passed through addHeaderView, including the pull header and the optional fading
     * header; its size is the offset the return-to-top helpers subtract.
     */
    private List<View> mHeaderViewList = new ArrayList<>();
    /**
     * Listeners added by addTouchListener; DOWN events reach them from dispatchTouchEvent and all
     * other events from ListViewTouchListener.
     */
    private List<OnTouchListener> mTouchListenerList = new ArrayList<>();

    public ScrollOverListView(Context context) {
        super(context);
        mContext = context;
        init(context);
    }

    public ScrollOverListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        TypedArray a = mContext.obtainStyledAttributes(attrs, R.styleable.ScrollOverListView);
        // The two styleable attributes are read by index before init, because init only inflates
        // the fading header when both are set; -1 means no layout was given.
        mHasFading = a.getBoolean(0, false);
        mHeaderLayoutResId = a.getResourceId(1, -1);
        a.recycle();
        init(context);
    }

    /**
     * Reads no attributes, so with this constructor the fading header stays off.
     */
    public ScrollOverListView(Context context, AttributeSet attrs,
                              int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        init(context);
    }

    public View getPullHeaderView() {
        return headView;
    }

    /**
     * 旋转箭头到标准态180度
     */
    private RotateAnimation createReverseAnimation() {
        // Pivot at half width and half height so the arrow turns in place; duration, interpolator
        // and fill-after are set in init.
        RotateAnimation anim = new RotateAnimation(-180, 0,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        return anim;
    }

    /**
     * 旋转箭头到反向180
     */
    private RotateAnimation createPopAnimation() {
        // Turns the arrow from 0 to -180 degrees about its centre when the drag passes the release
        // threshold.
        RotateAnimation animation = new RotateAnimation(0, -180,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        return animation;
    }

    private void init(Context context) {
        // A transparent cache colour hint, with fading edges and scrolling cache turned off, keeps
        // the list from drawing a solid background behind rows while it scrolls.
        setCacheColorHint(0);

        setFadingEdgeLength(0);
        setVerticalFadingEdgeEnabled(false);
        setHorizontalFadingEdgeEnabled(false);
        setScrollingCacheEnabled(false);

        // The fading header is added before the pull header, so the pull header sits below it in
        // the list.
        if (mHasFading && mHeaderLayoutResId != -1) {
            mSuperHeader = LayoutInflater.from(context).inflate(mHeaderLayoutResId, null);
            addHeaderView(mSuperHeader, null, false);
        }

        headView = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.pull_down_header, null);
        mHeadNormalLayout = headView.findViewById(R.id.head_contentLayout);
        arrowImageView = (ImageView) headView.findViewById(R.id.head_arrowImageView);
        arrowImageView.setMinimumWidth(70);
        arrowImageView.setMinimumHeight(50);
        mHeadErrorLayout = headView.findViewById(R.id.head_error_layout);
        mHeadErrorContentTxtView = (TextView) headView.findViewById(R.id.head_errorTipsTextView);
        progressBar = (ProgressBar) headView.findViewById(R.id.head_progressBar);
        tipsTextview = (TextView) headView.findViewById(R.id.head_tipsTextView);

        // Measured before it is attached, because headContentHeight is needed at once for the
        // hiding padding; measureView supplies specs when the view has no layout params.
        measureView(headView);
        headContentHeight = headView.getMeasuredHeight();
        headView.setPadding(0, -1 * headContentHeight, 0, 0);
        headView.invalidate();
        addHeaderView(headView, null, false);

        // Registered to itself; if a caller replaces the scroll listener, onScroll here stops
        // running and firstItemIndex and the top and end flags stop updating.
        setOnScrollListener(this);
        setOnTouchListener(new ListViewTouchListener());

        popAnimation = createPopAnimation();
        popAnimation.setInterpolator(new LinearInterpolator());
        popAnimation.setDuration(250);
        // Fill-after keeps the arrow at the end angle of its rotation until the next animation
        // clears it.
        popAnimation.setFillAfter(true);

        reverseAnimation = createReverseAnimation();
        reverseAnimation.setInterpolator(new LinearInterpolator());
        reverseAnimation.setDuration(200);
        reverseAnimation.setFillAfter(true);

        // The footer is built once the header exists; it starts hidden.
        initFooterViewAndListView(context);
        mCurrentState = DONE;
    }

    public boolean isFetchMoreing() {
        return mIsFetchMoreing;
    }

    public View getSuperHeader() {
        return mSuperHeader;
    }

    /**
     * Records the raw Y of every DOWN, because when a child takes the touch, onTouchEvent of the
     * list may never see the DOWN.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            mStartDownY = ev.getRawY();
        }
        return super.onInterceptTouchEvent(ev);
    }

    /**
     * 处理下拉刷新的拖动及上下滑动的判定
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        int lastY = (int) event.getRawY();
        // A drag on the list should not become a long press on a row.
        cancelLongPress();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // The drag start is only recorded when the top row is first visible, so pulling
                // from the middle of the list never moves the header.
                if (firstItemIndex == 0 && !isRecored) {
                    isRecored = true;
                    startY = (int) event.getY();
                }

                mIsOnInterceptTouchEvent = false;
                break;
            case MotionEvent.ACTION_MOVE:
                int tempY = (int) event.getY();
                if (mMoveTouchListener != null) {
                    float rawY = event.getRawY();
                    // Example: last Y 500, new raw Y 535 gives 35 >= 30, so onMoveDown fires and
                    // 535 becomes the new reference.
                    if (rawY - mStartDownY >= MOVE_DISTANCE) {
                        mMoveTouchListener.onMoveDown();
                    } else if (mStartDownY - rawY >= MOVE_DISTANCE) {
                        mMoveTouchListener.onMoveUp();
                    }
                    mStartDownY = rawY;
                }
                // Without refreshing the move only reaches the move listener and ordinary list
                // scrolling.
                if (!mIsRefreshable) {
                    break;
                }
                // Covers a gesture that began lower down and reached the top of the list during
                // the move.
                if (!isRecored && firstItemIndex == 0) {
                    isRecored = true;
                    startY = tempY;
                }
                // Drags leave the header alone while a refresh runs, an error is shown or the
                // header is sliding in.
                if (mCurrentState != REFRESHING && mCurrentState != ERROR && mCurrentState != AUTO_FLING) {
                    if (isRecored) {

                        if (mCurrentState == LOADING) {
                            break;
                        }

                        if (mCurrentState == RELEASE_TO_REFRESH) {
                            // Keeps the list pinned at its first row while the header is being
                            // pulled.
                            setSelection(0);
                            // 往上滑动,并且没超过头部
                            if (((tempY - startY) / RATIO < headContentHeight)
                                    && (tempY - startY) > 0) {
                                changeHeaderViewByState(PULL_TO_REFRESH);
                            }
                            // 一下子推到顶
                            else if (tempY - startY <= 0) {
                                // State is set directly because changeHeaderViewByState(DONE) only
                                // writes it after its posted slide; without this the later checks
                                // in this same event would still see the old state.
                                mCurrentState = DONE;
                                changeHeaderViewByState(DONE);
                            }
                        }

                        // Plain ifs, not else-ifs, so one event can pass through several states in
                        // turn.
                        if (mCurrentState == PULL_TO_REFRESH) {
                            setSelection(0);

                            // 下拉到超过头部
                            if ((tempY - startY) / RATIO >= headContentHeight) {
                                isBack = true;
                                changeHeaderViewByState(RELEASE_TO_REFRESH);
                            }
                            // 上推到顶了
                            else if (tempY - startY <= 0) {
                                mCurrentState = DONE;
                                changeHeaderViewByState(DONE);
                            }
                        }

                        if (mCurrentState == DONE) {
                            if (tempY - startY > 0) {
                                changeHeaderViewByState(PULL_TO_REFRESH);
                            }
                        }

                        // 更新headView的size
                        if (mCurrentState == PULL_TO_REFRESH) {
                            // Padding grows from -headContentHeight; a 60 px drag with height 100
                            // gives -100 + 30 = -70. The event is turned into ACTION_CANCEL before
                            // super sees it, so the list does not scroll with the finger.
                            mIsOnInterceptTouchEvent = true;
                            headView.setPadding(0, -1 * headContentHeight
                                    + (tempY - startY) / RATIO, 0, 0);
                            event.setAction(MotionEvent.ACTION_CANCEL); // 当下拉的时候，取消原本事件 不滑动列表
                            return super.onTouchEvent(event);
                        }

                        // 更新headView的paddingTop
                        if (mCurrentState == RELEASE_TO_REFRESH) {
                            // Past the threshold the header keeps following the finger, and
                            // returning true without calling super keeps the list from scrolling.
                            mIsOnInterceptTouchEvent = true;
                            headView.setPadding(0, (tempY - startY) / RATIO
                                    - headContentHeight, 0, 0);
                            return true;
                        }

                        // Keeps consuming moves after the header was pushed back to DONE in the
                        // same gesture.
                        if (mIsOnInterceptTouchEvent && mCurrentState == DONE) {
                            return true;
                        }
                    }
                }
                if (getChildCount() == 0) {
                    return super.onTouchEvent(event);
                }
                mLastY = lastY;
                return super.onTouchEvent(event);
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // Released short of the threshold, the header slides back; released past it,
                // AUTO_FLING starts. Arming the flag after that call still works because the slide
                // runs in posted runnables.
                if (mCurrentState != REFRESHING && mCurrentState != LOADING) {
                    if (mCurrentState == PULL_TO_REFRESH) {
                        changeHeaderViewByState(DONE);
                    }
                    // 这里判断释放后状态
                    if (mCurrentState == RELEASE_TO_REFRESH) {
                        changeHeaderViewByState(AUTO_FLING);
                        mCanRefleashAtTime = true;
                    }
                }
                // Clears the gesture flags so the next DOWN starts a fresh drag.
                mIsOnInterceptTouchEvent = false;
                isRecored = false;
                isBack = false;
                break;
        }
        mLastY = lastY;
        return super.onTouchEvent(event);
    }

    public boolean isScrollEnd() {
        return isScrollEnd;
    }

    public boolean isScrollTop() {
        return isScrollTop;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                         int totalItemCount) {
        // The outside scroll listener hears of each scroll before this view updates its own flags.
        if (null != mListViewScrollListener) {
            mListViewScrollListener.onListViewScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }

        this.firstItemIndex = firstVisibleItem;
        if (totalItemCount > 15) {
            // Example: 40 items, first 20, 6 visible gives 26 >= 25, so the end is near; with 15
            // or fewer items it is set only when the last row is visible.
            isScrollEnd = (firstVisibleItem + visibleItemCount >= totalItemCount - 15);
        } else {
            isScrollEnd = (firstVisibleItem + visibleItemCount == totalItemCount);
        }
        // Reset on each scroll and set again only when row 0 is first and its top sits exactly at
        // the list's top.
        isScrollTop = false;

        if (mHasFading && mSuperHeader != null) {
            calculateTranslate();
        }

        if (firstVisibleItem == 0) {
            View firstVisibleItemView = getChildAt(firstVisibleItem);
            if (firstVisibleItemView != null && firstVisibleItemView.getTop() == 0) {
                isScrollTop = true;
            }
        }

    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // 底部加载更多
        if (isScrollEnd) {
            // Any scroll state change while near the end asks for more; onListViewBottomMore
            // ignores it while a fetch is already running.
            onListViewBottomMore();
        }
        // The top listener is told only when the list rests or is being dragged at the very top.
        if ((scrollState == SCROLL_STATE_IDLE || scrollState == SCROLL_STATE_TOUCH_SCROLL)
                && isScrollTop) {
            // 列表滚动到顶部
            if (mOnScrollTopListener != null) {
                mOnScrollTopListener.listScrollTop();
            }
        }
    }

    /**
     * Turns the fading header's position into a scroll offset: no children gives 0, the header as
     * first child gives how far it has moved up, and any other first child means it is off screen,
     * so its full height is used.
     */
    private void calculateTranslate() {
        View child = getChildAt(0);
        if (child == null) {
            onNewScroll(0);
            setShowHeader();
        } else if (child == mSuperHeader) {
            onNewScroll(-child.getTop());
        } else {
            onNewScroll(mSuperHeader.getHeight());
        }
    }

    private void onNewScroll(int y) {
        // Example: header 400 px and title bar 100 px give maxOffset 300; y 150 gives ratio 0.5
        // and alpha (int) 127.5 = 127.
        int maxOffset = mSuperHeader.getHeight() - getResources().getDimensionPixelSize(R.dimen.title_bar_height);
        y = Math.min(Math.max(y, 0), maxOffset);
        float ratio = (float) y / maxOffset;

        int alpha = (int) (255 * ratio);
        // Pulling to refresh is allowed only while the fading header sits fully in place, that is
        // alpha 0.
        if (alpha == 0) {
            setShowHeader();
        } else {
            setHideHeader();
        }

        if (mOnTranslateListener != null) {
            mOnTranslateListener.onTranslate(alpha);
        }
    }

    /**
     * Width comes from getChildMeasureSpec with a parent size of 0; a positive height is measured
     * exactly, otherwise unspecified, so wrap_content yields the natural height.
     */
    private void measureView(View child) {
        ViewGroup.LayoutParams p = child.getLayoutParams();
        if (p == null) {
            p = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        int childWidthSpec = ViewGroup.getChildMeasureSpec(0, 0, p.width);
        int lpHeight = p.height;
        int childHeightSpec;
        if (lpHeight > 0) {
            childHeightSpec = MeasureSpec.makeMeasureSpec(lpHeight, MeasureSpec.EXACTLY);
        } else {
            childHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        }
        child.measure(childWidthSpec, childHeightSpec);
    }

    // 刷新完成，把头部复位
    private void onRefreshComplete() {
        // Slides the header back to hidden.
        changeHeaderViewByState(DONE);
    }

    /**
     * Applies the visuals for a state. RELEASE_TO_REFRESH, PULL_TO_REFRESH, AUTO_FLING and ERROR
     * write mCurrentState at once; REFRESHING and DONE write it only in the finish action after
     * the padding slide.
     */
    public void changeHeaderViewByState(final int state) {
        switch (state) {
            // 释放刷新
            case RELEASE_TO_REFRESH:
                mHeadErrorLayout.setVisibility(View.INVISIBLE);
                mHeadNormalLayout.setVisibility(View.VISIBLE);

                arrowImageView.setVisibility(View.VISIBLE);
                tipsTextview.setVisibility(View.GONE);
                arrowImageView.clearAnimation();
                // Rotates the arrow to -180 degrees and holds it there by fill-after.
                arrowImageView.startAnimation(popAnimation);
                tipsTextview.setText(mContext.getResources().getString(R.string.pull_to_refresh_release_label));
                mCurrentState = RELEASE_TO_REFRESH;
                break;

            // 下拉刷新
            case PULL_TO_REFRESH:
                tipsTextview.setVisibility(View.GONE);
                arrowImageView.clearAnimation();
                arrowImageView.setVisibility(View.VISIBLE);
                // 是由RELEASE_TO_REFRESH状态转变来的
                if (isBack) {
                    isBack = false;
                    arrowImageView.clearAnimation();
                    arrowImageView.startAnimation(reverseAnimation);

                }
                tipsTextview.setText(mContext.getResources().getString(R.string.pull_to_refresh_pull_label));
                mCurrentState = PULL_TO_REFRESH;
                break;

            case REFRESHING:
                mHeadErrorLayout.setVisibility(View.INVISIBLE);
                mHeadNormalLayout.setVisibility(View.VISIBLE);

                progressBar.setVisibility(View.VISIBLE);
                arrowImageView.clearAnimation();
                arrowImageView.setVisibility(View.INVISIBLE);
                tipsTextview.setText(mContext.getResources().getString(R.string.pull_to_refresh_refreshing_label));


                // Scroll header to 0 with animation
                UpdateSuccessAnimationRunnable runnable = new UpdateSuccessAnimationRunnable();
                // Slides from the current padding to 0, fully shown.
                runnable.setAnimationPosition(headView.getPaddingTop(), 0);
                runnable.setFinishAction(new Runnable() {
                    @Override
                    public void run() {
                        headView.setPadding(0, 0, 0, 0);
                        mCurrentState = state;
                        // The flag is cleared before onRefresh, so one release or
                        // update2RefreshStatus call fires it once.
                        if (mCanRefleashAtTime) {
                            mCanRefleashAtTime = false;
                            if (mOnPullDownListener != null) {
                                mOnPullDownListener.onRefresh();
                            }
                        }
                    }

                });
                post(runnable);
                break;

            case DONE:
                UpdateSuccessAnimationRunnable runnable2 = new UpdateSuccessAnimationRunnable();
                // Slides to -headContentHeight, fully hidden; widgets reset only when the slide
                // ends.
                runnable2.setAnimationPosition(headView.getPaddingTop(), -headContentHeight);
                runnable2.setFinishAction(new Runnable() {

                    @Override
                    public void run() {
                        mHeadErrorLayout.setVisibility(View.INVISIBLE);
                        mHeadNormalLayout.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.GONE);
                        mCurrentState = state;
                    }
                });
                post(runnable2);
                break;

            // Sets the state at once so drags are ignored, shows the spinner and slides the header
            // in, then chains into REFRESHING; since padding is then 0, that second slide lasts 0
            // ms and finishes on its first run.
            case AUTO_FLING:
                mHeadErrorLayout.setVisibility(View.INVISIBLE);
                mHeadNormalLayout.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.VISIBLE);
                arrowImageView.clearAnimation();
                arrowImageView.setVisibility(View.INVISIBLE);
                tipsTextview.setText(mContext.getResources().getString(R.string.pull_to_refresh_refreshing_label));
                mCurrentState = state;

                // Scroll header to 0 with animation
                UpdateSuccessAnimationRunnable runnable3 = new UpdateSuccessAnimationRunnable();
                runnable3.setAnimationPosition(headView.getPaddingTop(), 0);
                runnable3.setFinishAction(new Runnable() {
                    @Override
                    public void run() {
                        changeHeaderViewByState(REFRESHING);
                    }
                });
                post(runnable3);
                break;

            case ERROR:
                // The error layout appears at once, with the header fully shown and no slide.
                headView.setPadding(0, 0,
                        0, 0);
                mHeadErrorLayout.setVisibility(View.VISIBLE);
                mHeadNormalLayout.setVisibility(View.INVISIBLE);
                mCurrentState = state;
                break;
        }
    }

    /**
     * Added listeners are called in order of addition and cannot consume events.
     */
    public void addTouchListener(OnTouchListener onTouchListener) {
        mTouchListenerList.add(onTouchListener);
    }

    public void update2RefreshStatus() {
        // Starts a refresh from code: pins the list to the top, arms onRefresh and slides the
        // header in; ignored while refreshing or while an error is shown.
        if (mCurrentState != REFRESHING && mCurrentState != ERROR) {
            setSelection(0);
            mCanRefleashAtTime = true;
            changeHeaderViewByState(AUTO_FLING);
        }
    }

    public void loadCompleteMsg(String info) {
        // Ends a load-more with a message in gray, spinner hidden, and makes the footer visible.
        mIsFetchMoreing = false;
        mFooterView.setVisibility(View.VISIBLE);
        mFooterTextView.setVisibility(View.VISIBLE);
        mFooterLoadingView.setVisibility(View.INVISIBLE);
        mFooterTextView.setTextColor(mContext.getResources().getColor(R.color.gray));
        mFooterTextView.setText(info);
    }

    private void onRefreshMsg(String info) {
        // Shows info in the error layout, then slides back to DONE after 2 s.
        changeHeaderViewByState(ERROR);
        mHeadErrorContentTxtView.setText(info);

        postDelayed(() -> changeHeaderViewByState(DONE), 2000);
    }

    public void loadMoreComplete() {
        // Ends a load-more and restores the prompt text; footer visibility is left as it was.
        mIsFetchMoreing = false;
        mFooterTextView.setVisibility(View.VISIBLE);
        mFooterTextView.setTextColor(mContext.getResources().getColor(R.color.gray));
        mFooterTextView.setText(mContext.getResources().getString(R.string.pull_or_click_load_more));
        mFooterLoadingView.setVisibility(View.GONE);
    }

    public void refreshComplete() {
        // Waits 0.5 s, then hides the header unless an error message is showing, so the error
        // layout is not cut short.
        postDelayed(() -> {
            if (mCurrentState != ERROR) onRefreshComplete();
        }, 500);//延时0.5s
    }

    public void setOnPullDownListener(OnPullDownListener onPullDownListener) {
        mOnPullDownListener = onPullDownListener;
    }

    public void setOnTranslateListener(OnTranslateListener onTranslateListener) {
        mOnTranslateListener = onTranslateListener;
    }

    private void initFooterViewAndListView(Context context) {
        mFooterView = (RelativeLayout) LayoutInflater.from(context).inflate(
                R.layout.pull_down_footer, null);
        mFooterTextView = (TextView) mFooterView.findViewById(R.id.pulldown_footer_text);
        mFooterLoadingView = (ProgressBar) mFooterView.findViewById(R.id.pulldown_footer_loading);

        // A tap asks for more only when no fetch is running and a listener is set; text gives way
        // to the spinner until loadMoreComplete.
        mFooterView.setOnClickListener((view) -> {
            if (mIsFetchMoreing || mOnPullDownListener == null) {
                return;
            }
            mIsFetchMoreing = true;
            mFooterTextView.setVisibility(View.INVISIBLE);
            mFooterLoadingView.setVisibility(View.VISIBLE);
            mOnPullDownListener.onMore();
        });

        addFooterView(mFooterView);
        setHideFooter();
    }

    private boolean isFillScreenItem() {
        // Visible rows minus footers against count minus footers; true when the list holds more
        // rows than fit on screen.
        int firstvisibleitemnum = getFirstVisiblePosition();
        int visibleitemnum = getLastVisiblePosition() - getFooterViewsCount() - firstvisibleitemnum + 1;
        return visibleitemnum < (getCount() - getFooterViewsCount());
    }

    public boolean onListViewBottomMore() {
        // The flag is set before onMore, so calls made during it are ignored; returns true only
        // when onMore was called.
        if (mIsFetchMoreing) {
            return false;
        }
        if (mOnPullDownListener != null) {
            mIsFetchMoreing = true;
            mOnPullDownListener.onMore();
            return true;
        }
        return false;
    }

    public void setHideHeader() {
        // With the fading header on, onNewScroll calls this and setShowHeader on each scroll, so a
        // caller's choice holds only until the next scroll.
        mIsRefreshable = false;
    }

    public void setShowHeader() {
        mIsRefreshable = true;
    }

    public void setHideFooter() {
        // Hidden and pushed far up by padding so the footer row takes no room.
        mFooterView.setVisibility(View.GONE);
        mFooterTextView.setVisibility(View.INVISIBLE);
        mFooterLoadingView.setVisibility(View.GONE);
        mFooterView.setPadding(0, -10000, 0, 0);
    }

    public void setShowFooter() {
        // Shows the footer with spinner and without text.
        mFooterView.setVisibility(View.VISIBLE);
        mFooterView.setPadding(0, 0, 0, 0);
        mFooterTextView.setVisibility(View.INVISIBLE);
        mFooterLoadingView.setVisibility(View.VISIBLE);
    }

    public boolean isFooterShown() {
        // isShown is also false when any ancestor is not visible.
        return mFooterView.isShown();
    }


    @Override
    public void addHeaderView(View v) {
        // Delegates so that every header is recorded in mHeaderViewList.
        addHeaderView(v, null, true);
    }

    @Override
    public void addHeaderView(View v, Object data, boolean isSelectable) {
        // Recorded before the view is handed to ListView.
        mHeaderViewList.add(v);
        super.addHeaderView(v, data, isSelectable);
    }

    public int getCurrentState() {
        return mCurrentState;
    }

    @Override
    public void setOnScrollListener(OnScrollListener l) {
        // The reference is kept so dispatchTouchEvent can report an idle state itself.
        super.setOnScrollListener(l);
        onScrollListener = l;
    }

    public void setOnListViewScrollListener(OnListViewScrollListener listener) {
        mListViewScrollListener = listener;
    }

    public interface OnListViewScrollListener {
        void onListViewScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                              int totalItemCount);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // If drawing children throws either error, nothing is rethrown and the frame keeps what
        // was drawn so far.
        try {
            super.dispatchDraw(canvas);

        } catch (IndexOutOfBoundsException | StackOverflowError e) {
            return;
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        try {
            if (ev.getAction() == MotionEvent.ACTION_CANCEL) {
                // Cancels at (0, 0), which are the synthetic ones from the return-to-top helpers,
                // are not reported as idle.
                if ((ev.getX() != 0 || ev.getY() != 0)) {
                    if (onScrollListener != null) {
                        onScrollListener.onScrollStateChanged(this, OnScrollListener.SCROLL_STATE_IDLE);
                    }
                }
            }
            if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                // DOWN events go to the added listeners here because ListViewTouchListener skips
                // them.
                if (!Utils.isEmpty(mTouchListenerList)) {
                    for (OnTouchListener listener : mTouchListenerList) {
                        listener.onTouch(this, ev);
                    }
                }
            }
            return super.dispatchTouchEvent(ev);
        } catch (Exception e) {
            LogUtils.e(e);
            return false;
        }

    }

    public interface OnPullDownListener {
        void onRefresh();

        void onMore();
    }

    public interface OnTranslateListener {
        void onTranslate(int y);
    }

    public interface OnScrollTopListener {
        void listScrollTop();
    }

    /**
     * 滚动到距当前位置指定条数的位置，延时后立即回到顶部
     */
    public void returnTopByPosition(final int position, int delay, int targetPositionDelay) {
        // Example: 2 headers, first visible position 12 gives 10; position 3 gives target 7, so
        // the list scrolls to 9. After delay, synthetic CANCEL and UP end the smooth scroll and
        // the list jumps to the top; after targetPositionDelay more it jumps again if it is still
        // not there.
        final int headCount = mHeaderViewList.size();
        int firstVisiblePosition = getFirstVisiblePosition() - headCount;
        // Returns when the first visible position is below headCount - 1; with two headers, only
        // when position 0 is first visible.
        if (firstVisiblePosition + 1 < 0) {
            return;
        }
        // Never goes below the first data row.
        int targetPosition = firstVisiblePosition > position ? firstVisiblePosition - position : 0;
        smoothScrollToPosition(targetPosition + headCount);
        postDelayed(() -> {
            // 手动触发ACTION_CANCEL和ACTION_UP结束滑动
            dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock
                    .uptimeMillis(), MotionEvent.ACTION_CANCEL, 0, 0, 0));
            dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock
                    .uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
            setSelection(0);
        }, delay);

        postDelayed(() -> {
            int firstVisiblePosition1 = getFirstVisiblePosition() - headCount;
            if (firstVisiblePosition1 > 0) {
                setSelection(0);
            }
        }, delay + targetPositionDelay);
    }

    public void returnTopByPosition(final int position, int delay) {
        // Second top check 100 ms after the first jump.
        returnTopByPosition(position, delay, 100);
    }

    /**
     * 根据滚动的距离(像素)，滚动规定的时间后，立即回到顶部
     */
    public void returnTopByDistance(final int distance, int duration, int targetPositionDelay) {
        // Scrolls up by distance pixels over duration ms, stops it halfway with synthetic CANCEL
        // and UP, jumps to the top, then checks again after targetPositionDelay; a zero distance
        // does nothing.
        if (distance == 0) {
            return;
        }
        final int headCount = mHeaderViewList.size();
        smoothScrollBy(-distance, duration);
        postDelayed(() -> {
            // 手动触发ACTION_CANCEL和ACTION_UP结束滑动
            dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock
                    .uptimeMillis(), MotionEvent.ACTION_CANCEL, 0, 0, 0));
            dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock
                    .uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
            setSelection(0);
        }, duration / 2);

        postDelayed(() -> {
            int firstVisiblePosition = getFirstVisiblePosition() - headCount;
            if (firstVisiblePosition > 0) {
                setSelection(0);
            }
        }, duration / 2 + targetPositionDelay);
    }

    public void returnTopByDistance(final int distance, int duration) {
        // Second top check 100 ms after the first jump.
        returnTopByDistance(distance, duration, 100);
    }

    /**
     * 设置监听Touch事件
     */
    public void setOnMoveTouchListener(OnMoveTouchListener onUpDownTouchListener) {
        // Only set up and down moves of at least MOVE_DISTANCE between events are reported.
        mMoveTouchListener = onUpDownTouchListener;
    }

    public void setOnScrollTopListener(OnScrollTopListener onScrollTopListener) {
        mOnScrollTopListener = onScrollTopListener;
    }

    /**
     * Touch动作监听接口 手指向上推动时的动作 手指向下拉动时的动作
     */
    public interface OnMoveTouchListener {
        /**
         * 向下滑动
         */
        void onMoveDown();

        /**
         * 向上滑动
         */
        void onMoveUp();
    }

    /**
     * Listview触摸监听
     */
    private class ListViewTouchListener implements OnTouchListener {

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            // Downs are already delivered from dispatchTouchEvent.
            if (!Utils.isEmpty(mTouchListenerList) && event.getAction() != MotionEvent.ACTION_DOWN) {
                for (OnTouchListener listener : mTouchListenerList) {
                    listener.onTouch(view, event);
                }
            }
            // Returning false lets the list's own onTouchEvent handle the event.
            return false;
        }
    }

    /**
     * Slides the header's top padding from one value to another by re-posting itself each frame,
     * then posts an optional finish action; one instance is used per slide.
     */
    private class UpdateSuccessAnimationRunnable implements Runnable {
        int mStartHeight;
        int mEndHeight;
        long mStartTime;
        boolean mIsStart;
        int mDuration;
        Runnable mFinishAction;
        DecelerateInterpolator mInterpolator = new DecelerateInterpolator(1.0f);

        public void setAnimationPosition(int start, int end) {
            mStartHeight = start;
            mEndHeight = end;
            // Integer maths, multiplied before dividing. Example with headContentHeight 100: -40
            // to -100 gives 60 * 350 / 100 = 210 ms; 250 to -100 gives 1225, capped to 350.
            mDuration = Math.abs(mStartHeight - mEndHeight) * UPDATE_SUCCESS_ANIMATION_DURATION / headContentHeight;
            mDuration = (mDuration > UPDATE_SUCCESS_ANIMATION_DURATION) ? UPDATE_SUCCESS_ANIMATION_DURATION : mDuration;
        }

        public void setFinishAction(Runnable runnable) {
            mFinishAction = runnable;
        }

        @Override
        public void run() {
            // Timing starts on the first run, not when the runnable was posted.
            if (!mIsStart) {
                mStartTime = System.currentTimeMillis();
                mIsStart = true;
            }

            long costTime = System.currentTimeMillis() - mStartTime;
            // At or past the duration the padding snaps to the end value and the finish action is
            // posted, not run inline.
            if (costTime >= mDuration) {
                headView.setPadding(0, mEndHeight, 0, 0);
                if (mFinishAction != null) {
                    post(mFinishAction);
                }
            } else {
                // Decelerating curve: the header moves fast at first and slows toward the end.
                float interpolation = mInterpolator.getInterpolation(costTime / (float) mDuration);
                // At the first frame the interpolation is 0 and the padding already equals the
                // start, so nothing is set.
                if (interpolation != 0) {
                    headView.setPadding(0, mStartHeight - (int) ((mStartHeight - mEndHeight) * interpolation), 0, 0);
                }
                // Runs again on the next message-queue pass until the duration has passed.
                post(this);
            }
        }
    }

}
