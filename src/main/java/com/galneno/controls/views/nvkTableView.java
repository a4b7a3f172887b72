package com.galneno.controls.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import com.galneno.controls.R;
import com.galneno.controls.interfaces.CommonViewInterface;
import com.galneno.controls.statics.Bitmaps;
import com.galneno.controls.statics.ErrorHandler;
import com.galneno.controls.statics.Metrics;
import com.galneno.controls.statics.Views;

import java.util.ArrayList;

/**
 * A scroll view that lays out its elements in a table of cells with a defined width, height, margin and number of columns,
 * with optional pull to refresh and paging views.
 * <p/>
 * Negative sizes of -5 or less are taken as a percentage of the container's size; a cell width of -1 splits the
 * container's width evenly between the columns.
 */
public class nvkTableView extends ScrollView implements CommonViewInterface {
    // paging
    private final static String PAGING_TAG = "#PAGING_TAG#";
    // default values
    private static final int DEFAULT_CELL_WIDTH = -1, DEFAULT_CELL_HEIGHT = 100, DEFAULT_CELL_MARGIN = 0, DEFAULT_COLUMNS = 1;
    // pull to refresh
    private static final String PULL_TO_REFRESH_TAG = "#PULL_TO_REFRESH_TAG#";
    private static final boolean DEFAULT_HAS_PULL_TO_REFRESH = false;
    // texts
    public static String PULL_TO_REFRESH_TEXT = "", RELEASE_TO_REFRESH_TEXT = "", REFRESHING_TEXT = "", PAGING_TEXT = "";
    private RelativeLayout container;
    // pull to refresh
    private LinearLayout.LayoutParams paramsPullPullToRefresh;
    private Bitmap arrowDown, arrowUp;
    public int scroll_x, scroll_y;
    public boolean keep_contents = true;
    private Context context;
    // set
    public int cellWidth = DEFAULT_CELL_WIDTH, cellHeight = DEFAULT_CELL_HEIGHT, cellMargin = DEFAULT_CELL_MARGIN, columns = DEFAULT_COLUMNS;
    // calculated
    private int mCellWidth, mCellHeight, mCellMargin;
    public Listeners listeners = null;
    public boolean allowToggleExtenedTextViewRefresh = false;
    public boolean hasPullToRefresh = DEFAULT_HAS_PULL_TO_REFRESH;
    public boolean allowPullToRefresh = true;
    public int heightPullToRefresh = 150, triggerHeightPullToRefresh = 50;
    public Runnable runnablePullToRefresh = null;
    private boolean textIsPullPullToRefresh = true;
    private int pointerDownYPullToRefresh = 0;
    public boolean hasPaging = false;
    public boolean allowPaging = true;
    public Runnable runnablePaging = null;
    private LinearLayout viewPullToRefreshContainer = null;
    private View viewPullToRefresh = null;
    private ImageView viewPullToRefreshImage = null;
    private TextView viewPullToRefreshText = null;
    private View viewPaging = null;

    // current set up elements
    private int currentColumn = 0, currentRow = 1;
    private int pointerDownY = 0;
    private int pointerDiffY = 0;

    public nvkTableView(Context context) {
        super(context);
        this.context = context;
        resetVariables();
    }

    public nvkTableView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        resetVariables();
        initializeProperties(context, attrs);
    }

    public nvkTableView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        resetVariables();
        initializeProperties(context, attrs);
    }

    private void initializeProperties(final Context context, final AttributeSet attrs) {
        try {
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.nvkTableView);
            int attr;
            for (int i = 0; i < typedArray.getIndexCount(); ++i) {
                attr = typedArray.getIndex(i);
                if (attr == R.styleable.nvkTableView_cellWidth) {
                    // XML dimensions arrive as strings so the negative percentage values can be
                    // converted too.
                    cellWidth = (int) Metrics.ConvertXMLDimension(typedArray.getString(attr));
                } else if (attr == R.styleable.nvkTableView_cellHeight) {
                    cellHeight = (int) Metrics.ConvertXMLDimension(typedArray.getString(attr));
                } else if (attr == R.styleable.nvkTableView_cellMargin) {
                    cellMargin = (int) Metrics.ConvertXMLDimension(typedArray.getString(attr));
                } else if (attr == R.styleable.nvkTableView_columns) {
                    columns = typedArray.getInteger(attr, DEFAULT_COLUMNS);
                } else if (attr == R.styleable.nvkTableView_hasPullToRefresh) {
                    hasPullToRefresh = typedArray.getBoolean(attr, DEFAULT_HAS_PULL_TO_REFRESH);
                }
            }
            typedArray.recycle();
        } catch (Exception e) {
            ErrorHandler.PrintError(e);
            return;
        }
        try {
            if (container == null) {
                // Adopts a first child declared in XML. getContainer repeats this lazily if none
                // exists yet.
                container = (RelativeLayout) getChildAt(0);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Called by the constructors before the XML attributes are read, so those attributes override
     * these defaults. It leaves hasPaging, columns and the cell sizes untouched. The drawables
     * must be BitmapDrawables or the cast throws.
     */
    public void resetVariables() {
        // Do some initialization
        arrowDown = ((BitmapDrawable) context.getResources().getDrawable(R.drawable.pull_down_arrow)).getBitmap();
        arrowUp = ((BitmapDrawable) context.getResources().getDrawable(R.drawable.pull_up_arrow)).getBitmap();
        // pull to refresh
        hasPullToRefresh = false;
        allowPullToRefresh = true;
        heightPullToRefresh = 150;
        triggerHeightPullToRefresh = 50;
        runnablePullToRefresh = null;
        paramsPullPullToRefresh = null;
        textIsPullPullToRefresh = true;
        allowToggleExtenedTextViewRefresh = false;
        // Update state functionality
        container = null;
        viewPullToRefresh = null;
        currentColumn = 0;
        currentRow = 1;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        scroll_x = l;
        scroll_y = t;
        if (listeners != null) {
            listeners.onScrollChanged(nvkTableView.this, l, t, oldl, oldt);
            // test for reached bottom to load more by calculating positions of everything
            getContainer();
            // The two extra children are the pull to refresh container and the paging view, so
            // this counts only cells. Before both exist the count is off by up to two.
            int children = container.getChildCount() - 2;
            if (children > 0) {
                // With paging on, a full last row means paging was placed right after it, so its top
                // marks the end of content. A missing viewPaging throws, which is swallowed, and no
                // callback fires. With paging off the view is gone and never laid out, so the cell
                // test below is used.
                if (hasPaging && children % columns == 0) {
                    try {
                        if (this.getHeight() + this.getScrollY() > viewPaging.getTop()) {
                            listeners.onBottomReached();
                        }
                    } catch (Exception e) {
                    }
                } else {
                    // With a partial last row or paging off, the bottom counts as reached once the
                    // visible bottom passes the container bottom less one (worked out) cell height.
                    // Example: bottom 2000, cell height 100, height 800, scrollY 1150 gives -50, so
                    // it fires. It fires again on every later scroll change while this holds.
                    int diff = container.getBottom() - mCellHeight - (this.getHeight() + this.getScrollY());
                    if (diff < 0) {
                        listeners.onBottomReached();
                    }
                }
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Reported after each layout that changed the bounds, once cell sizes can be worked out.
        if (changed && listeners != null) listeners.onLayoutReady();
    }

    public void testBottomScroll() {
        // The current offset is passed as both old and new, so listeners see no movement, only the
        // bottom test.
        onScrollChanged(0, this.getScrollY(), 0, this.getScrollY());
    }

    public void HidePaging() {
        if (hasPaging) {
            if (viewPaging != null) {
                // Height 0 hides the paging view but keeps it in the layout, so its top stays
                // usable for the bottom check.
                viewPaging.getLayoutParams().height = 0;
                viewPaging.requestLayout();
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!this.isEnabled()) {
            return super.onTouchEvent(ev);
        }
        // store position; moves and the release go through the pull, for gestures no child holds
        try {
            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    if (hasPullToRefresh && allowPullToRefresh) {
                        pointerDownY = (int) ev.getY();
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                case MotionEvent.ACTION_UP:
                    if (pullToRefresh(ev) != null) return true;
                    break;
            }
        } catch (Exception e) {
            ErrorHandler.PrintError(e);
        }

        return super.onTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        final Boolean pulled = pullToRefresh(ev);
        return pulled != null ? pulled : super.onInterceptTouchEvent(ev);
    }

    /**
     * The pull to refresh steps. Returns null when the event is no part of a pull, else whether to intercept it.
     */
    private Boolean pullToRefresh(MotionEvent ev) {
        try {
            if (!this.isEnabled()) {
                return null;
            }
            final int curY = (int) ev.getY();
            // Masking drops the pointer index bits so multi-touch downs and ups match too.
            switch (ev.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    if (hasPullToRefresh && allowPullToRefresh) { // only when at the top of the scroll
                        // pull to refresh
                        pointerDownYPullToRefresh = getScrollY() <= 0 ? curY : -1;
                    }
                    pointerDownY = curY;
                    break;
                case MotionEvent.ACTION_UP:
                    // pull to refresh trigger
                    // the current height of the pull to refresh view - when element is open
                    final int currentViewHeight = paramsPullPullToRefresh.height;
                    // Move clamps the height to heightPullToRefresh, so equality means the pull
                    // reached the full trigger height.
                    final boolean runRunnable = (currentViewHeight == heightPullToRefresh);
                    if (currentViewHeight > 0) {
                        // this will create the animation to pull back to refresh
                        viewPullToRefresh.clearAnimation();
                        // this animation will decrease the height of the current pull to refresh zone to 0
                        Animation animPull = new Animation() {
                            @Override
                            protected void applyTransformation(float interpolatedTime, Transformation t) {
                                try {
                                    // Shrinks linearly in interpolated time. Example: from 150,
                                    // halfway gives 75.
                                    paramsPullPullToRefresh.height = (int) (currentViewHeight * (1 - interpolatedTime));
                                    viewPullToRefresh.setLayoutParams(paramsPullPullToRefresh);
                                } catch (Exception e) {
                                }
                            }
                        };
                        // duration of the pull to refresh back to 0, proportional to the current height, 500 ms at full height
                        animPull.setDuration((int) ((float) currentViewHeight / heightPullToRefresh * 500));
                        animPull.setInterpolator(new DecelerateInterpolator(2));
                        // an animation listener to add things to do when the animation starts, ends, etc.
                        animPull.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                                // lock the view from scroll
                                nvkTableView.this.setEnabled(false);
                                // if the refresh is triggered, change showing text
                                if (currentViewHeight == heightPullToRefresh) {
                                    viewPullToRefreshText.setText(REFRESHING_TEXT);
                                    viewPullToRefreshImage.setImageBitmap(null);
                                    textIsPullPullToRefresh = true;
                                }
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                // this is executed whenever the view rolls back to its initial position with the height set to 0
                                viewPullToRefreshText.setText(PULL_TO_REFRESH_TEXT);
                                Bitmaps.SetImageBitmap(viewPullToRefreshImage, arrowDown);
                                textIsPullPullToRefresh = true;

                                if (runRunnable) {
                                    if (listeners != null) listeners.onPullToRefresh();
                                    try {
                                        // If the runnable throws, the view still stays disabled.
                                        // Whoever handles the refresh must call setEnabled(true);
                                        // with neither a runnable nor listeners, nothing is to wait for.
                                        if (runnablePullToRefresh != null) runnablePullToRefresh.run();
                                        else if (listeners == null) nvkTableView.this.setEnabled(true);
                                    } catch (Exception e) {
                                    }
                                    // the view stays locked here until the runnable unlocks it
                                } else {
                                    // otherwise unlock the view
                                    nvkTableView.this.setEnabled(true);
                                }
                            }
                        });
                        viewPullToRefresh.startAnimation(animPull);
                        // Consuming the release stops children from treating the end of a pull as
                        // a click.
                        return true;
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    // pull down to refresh on the vertical movement of the distance between the touch and the height of the hidden element
                    pointerDiffY = curY - pointerDownY;
                    if (hasPullToRefresh && allowPullToRefresh && pointerDownYPullToRefresh > 0) {
                        // The distance is measured from where the pull started at the top, not
                        // from the last down position.
                        pointerDiffY = curY - pointerDownYPullToRefresh;
                        if (paramsPullPullToRefresh.height > 0 || pointerDiffY > 0) {
                            // change hidden view height according to the pointer difference
                            paramsPullPullToRefresh.height = (pointerDiffY > heightPullToRefresh ? heightPullToRefresh : (pointerDiffY <= 0 ? 0 : pointerDiffY));
                            viewPullToRefresh.setLayoutParams(paramsPullPullToRefresh);
                            // The flag lets text and arrow change only when the threshold is
                            // crossed, not on every move.
                            if (paramsPullPullToRefresh.height < heightPullToRefresh && !textIsPullPullToRefresh) {
                                // pulling
                                viewPullToRefreshText.setText(PULL_TO_REFRESH_TEXT);
                                Bitmaps.SetImageBitmap(viewPullToRefreshImage, arrowDown);
                                textIsPullPullToRefresh = true;
                            } else if (paramsPullPullToRefresh.height >= heightPullToRefresh && textIsPullPullToRefresh) {
                                // release, trigger the refresh method
                                viewPullToRefreshText.setText(RELEASE_TO_REFRESH_TEXT);
                                Bitmaps.SetImageBitmap(viewPullToRefreshImage, arrowUp);
                                textIsPullPullToRefresh = false;
                            }
                            // don't intercept
                            return false;
                        }
                    }
                    break;
                default:
                    break;
            }
            return null;
        } catch (Exception e) {
            ErrorHandler.PrintError(e);
        }
        return null;
    }

    // ****************************************************************************** PRIVATE FUNCTIONS ***************************************** //
    // validate attributes and make sure that the total height and total width are dynamically adapting after parents
    private void validateAttributes() {
        try {
            int maxWidth, maxHeight;
            // base scroll total size on the column container
            maxWidth = container.getMeasuredWidth();
            // The container reports 0 before it has been measured, so the scroll view's own width
            // is used.
            if (maxWidth == 0) {
                maxWidth = this.getMeasuredWidth();
            }
            maxHeight = this.getMeasuredHeight();
            // Values of -5 or less are percentages of the width. Example: width 1000 and -10 give
            // 100. The margin is resolved first because the even split below uses it.
            if (cellMargin <= -5) {
                mCellMargin = (int) ((float) maxWidth * Math.abs(cellMargin) / 100f);
            } else {
                mCellMargin = cellMargin;
            }
            if (cellWidth <= -5) {
                mCellWidth = (int) ((float) maxWidth * Math.abs(cellWidth) / 100f);
            } else if (cellWidth == DEFAULT_CELL_WIDTH) {
                // There is one margin on each side of every column, so columns + 1 gaps. Example:
                // width 1000, 3 columns, margin 10 give (1000 - 40) / 3 = 320.
                mCellWidth = (maxWidth - (columns + 1) * mCellMargin) / columns;
            } else {
                mCellWidth = cellWidth;
            }
            if (cellHeight <= -5) {
                // Height percentages use this view's height, not the container's width.
                mCellHeight = (int) ((float) maxHeight * Math.abs(cellHeight) / 100f);
            } else {
                mCellHeight = cellHeight;
            }
        } catch (Exception e) {
            ErrorHandler.PrintError(e);
        }
    }

    /**
     * Reuses the cached container, or adopts a RelativeLayout first child. Otherwise every child
     * is removed and an empty RelativeLayout takes their place. If the first check throws, no
     * container is created.
     */
    private void getContainer() {
        try {
            if (container != null) {
                return;
            }
            if (getChildAt(0) instanceof RelativeLayout) {
                container = (RelativeLayout) getChildAt(0);
                return;
            }
        } catch (Exception e) {
            ErrorHandler.PrintError(e);
            return;
        }
        try {
            removeAllViews();
            container = new RelativeLayout(context);
            addView(container, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        } catch (Exception e) {
        }
    }

    private void addPullToRefresh() {
        try {
            getContainer();
            int i;
            // search for pull to refresh view
            for (i = 0; i < container.getChildCount(); i++) {
                try {
                    // Untagged children throw here and are skipped by the inner catch.
                    if (container.getChildAt(i).getTag().toString().equals(PULL_TO_REFRESH_TAG)) {
                        break;
                    }
                } catch (Exception e) {
                }
            }
            // create if not existent 
            if (i < container.getChildCount()) {
                return;
            }
            viewPullToRefreshContainer = new LinearLayout(context);
            viewPullToRefreshContainer.setId(Views.GenerateViewId());
            viewPullToRefreshContainer.setTag(PULL_TO_REFRESH_TAG);
            viewPullToRefreshContainer.setGravity(Gravity.BOTTOM | Gravity.CENTER);
            viewPullToRefreshContainer.setOrientation(LinearLayout.VERTICAL);
            // Inserted first, then moved to the end of the child order by bringToFront so it draws
            // above the cells.
            container.addView(viewPullToRefreshContainer, 0, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            viewPullToRefreshContainer.bringToFront();
            viewPullToRefresh = new LinearLayout(context);
            viewPullToRefresh.setId(Views.GenerateViewId());
            viewPullToRefresh.setTag(PULL_TO_REFRESH_TAG);
            ((LinearLayout) viewPullToRefresh).setGravity(Gravity.BOTTOM | Gravity.CENTER);
            ((LinearLayout) viewPullToRefresh).setOrientation(LinearLayout.VERTICAL);
            // padding at the bottom
            viewPullToRefresh.setPadding(Metrics.DIPS_20, 0, Metrics.DIPS_20, Metrics.DIPS_20);
            // Zero height keeps it hidden. Pulling changes this same params object through
            // paramsPullPullToRefresh.
            viewPullToRefreshContainer.addView(viewPullToRefresh, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0));
            paramsPullPullToRefresh = (LinearLayout.LayoutParams) viewPullToRefresh.getLayoutParams();
            // add image
            viewPullToRefreshImage = new AppCompatImageView(context) {
            };
            Bitmaps.SetImageBitmap(viewPullToRefreshImage, arrowDown);
            viewPullToRefreshImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
            ((LinearLayout) viewPullToRefresh).addView(viewPullToRefreshImage, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            // add text view
            viewPullToRefreshText = new TextView(context);
            viewPullToRefreshText.setText(PULL_TO_REFRESH_TEXT);
            viewPullToRefreshText.setTextColor(Color.BLACK);
            viewPullToRefreshText.setGravity(Gravity.CENTER);
            ((LinearLayout) viewPullToRefresh).addView(viewPullToRefreshText, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            // underneath the pull to refresh view
            for (i = 0; i < container.getChildCount(); i++) {
                try {
                    if (container.getChildAt(i).equals(viewPullToRefreshContainer)) {
                        continue;
                    }
                    RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) container.getChildAt(i).getLayoutParams();
                    rlp.addRule(RelativeLayout.BELOW, viewPullToRefreshContainer.getId());
                    container.getChildAt(i).setLayoutParams(rlp);
                } catch (Exception e) {
                }
            }
        } catch (Exception e) {
            ErrorHandler.PrintError(e);
        }
    }

    private void addPaging() {
        try {
            getContainer();
            int i;
            boolean found = false;
            int maxTop = 0;
            // search for paging view - and max value of elements
            for (i = 0; i < container.getChildCount(); i++) {
                try {
                    View child = container.getChildAt(i);
                    if (child.getTag() != null && child.getTag().toString().equals(PAGING_TAG)) {
                        found = true;
                    } else {
                        // Tracks the lowest cell bottom. Example: tops 0 and 110 with height 100
                        // give 210. The pull container counts as topMargin 0.
                        maxTop = Math.max(maxTop, (((RelativeLayout.LayoutParams) child.getLayoutParams()).topMargin + mCellHeight));
                    }
                } catch (Exception e) {
                }
            }
            // create if not existent 
            if (!found) {
                viewPaging = new LinearLayout(context);
                viewPaging.setId(Views.GenerateViewId());
                viewPaging.setTag(PAGING_TAG);
                ((LinearLayout) viewPaging).setGravity(Gravity.CENTER);
                ((LinearLayout) viewPaging).setOrientation(LinearLayout.HORIZONTAL);
                // padding at the bottom
                viewPaging.setPadding(Metrics.DIPS_20, 0, Metrics.DIPS_20, Metrics.DIPS_20);
                container.addView(viewPaging, 0, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
                // add text view
                TextView viewPagingText = new TextView(context);
                viewPagingText.setText(PAGING_TEXT);
                viewPagingText.setTextColor(Color.BLACK);
                viewPagingText.setGravity(Gravity.CENTER);
                ((LinearLayout) viewPaging).addView(viewPagingText, new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
                // add progress
                ImageView viewPagingProgress = new ImageView(context);
                viewPagingProgress.setImageResource(R.drawable.menu_icon_refresh);
                ((LinearLayout) viewPaging).addView(viewPagingProgress, new RelativeLayout.LayoutParams(Metrics.DIPS_30, Metrics.DIPS_30));
                viewPagingProgress.clearAnimation();
                Animation rotation = AnimationUtils.loadAnimation(context, R.anim.rotate);
                rotation.setRepeatCount(Animation.INFINITE);
                viewPagingProgress.startAnimation(rotation);
            }
            // below the pull to refresh view & after the last element
            RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) viewPaging.getLayoutParams();
            rlp.topMargin = maxTop;
            if (!found) {
                // Only a new view needs the rule. The params object keeps it afterwards.
                rlp.addRule(RelativeLayout.BELOW, viewPullToRefresh.getId());
            }
            viewPaging.setLayoutParams(rlp);
            viewPaging.bringToFront();
            // visible
            viewPaging.setVisibility((!hasPaging ? View.GONE : View.VISIBLE));
        } catch (Exception e) {
            ErrorHandler.PrintError(e);
        }
    }

    // **************************************************** public ************************************************************ //
    // switches on pull to refresh and sets up the view
    public void enablePullToRefresh() {
        addPullToRefresh();
        hasPullToRefresh = true;
    }

    public static interface Listeners {
        public void onLayoutReady();

        public void onItemAdded(int position);

        public void onMultiItemsAdded();

        public void onPullToRefresh();

        public void onBottomReached();

        public void onScrollChanged(nvkTableView tableview, int l, int t, int oldl, int oldt);
    }

    public void addElement(View view) {
        addElement(view, false);
    }

    public void addElement(final View view, final boolean haveMore) {
        try {
            // add the pull to refresh view if missing
            if (viewPullToRefresh == null) {
                addPullToRefresh();
            }
            // Placement and listeners run later in the posted runnable, not before addElement
            // returns. It is posted on the table, since a view not yet attached runs nothing it
            // is given to post.
            post(new Runnable() {
                @Override
                public void run() {
                    try {
                        validateAttributes();
                        // add view
                        currentColumn++;
                        if (currentColumn > columns) {
                            currentColumn = 1;
                            currentRow++;
                        }
                        container.addView(view);
                        RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) view.getLayoutParams();
                        // Add left margin, top margin, cell width,cell height, 
                        rlp.leftMargin = mCellMargin + (currentColumn - 1) * (mCellWidth + mCellMargin);
                        rlp.topMargin = mCellMargin + (currentRow - 1) * (mCellHeight + mCellMargin);
                        rlp.width = mCellWidth;
                        rlp.height = mCellHeight;
                        // Top margins are offsets from the pull container's bottom, so cells start
                        // below it.
                        rlp.addRule(RelativeLayout.BELOW, viewPullToRefreshContainer.getId());
                        view.setLayoutParams(rlp);
                        viewPullToRefreshContainer.bringToFront();
                        // haveMore false marks the last element of a batch. Only then is paging
                        // placed after it and the bottom check run.
                        if (!haveMore) {
                            addPaging();
                        }
                        if (listeners != null) {
                            if (haveMore) {
                                // Each element but the last reports onItemAdded. The last reports
                                // onMultiItemsAdded instead.
                                listeners.onItemAdded(container.indexOfChild(view));
                            } else {
                                listeners.onMultiItemsAdded();
                            }
                        }
                        if (!haveMore) {
                            // posted, so it reads the new cells' positions after their layout
                            post(new Runnable() {
                                @Override
                                public void run() {
                                    testBottomScroll();
                                }
                            });
                        }
                    } catch (Exception e) {
                        ErrorHandler.PrintError(e);
                        return;
                    }
                }
            });
        } catch (Exception e) {
            ErrorHandler.PrintError(e);
        }
    }

    public void redrawElements() {
        try {
            getContainer();
            // store all children, delete them, and then re-add them
            ArrayList<View> elements = new ArrayList<View>();
            String viewTag;
            for (int i = 0; i < container.getChildCount(); i++) {
                if (container.getChildAt(i).getTag() != null) {
                    viewTag = container.getChildAt(i).getTag().toString();
                } else {
                    viewTag = "";
                }
                if (!viewTag.equals(PULL_TO_REFRESH_TAG) && !viewTag.equals(PAGING_TAG)) {
                    elements.add(container.getChildAt(i));
                }
            }
            // This also removes the pull and paging views, so their fields are cleared next,
            // letting addElement and addPaging create them again.
            container.removeAllViews();
            // set up everything - nullify
            viewPullToRefresh = null;
            viewPaging = null;
            // The counters restart so cells are laid out again from row 1, column 1.
            currentColumn = 0;
            currentRow = 1;
            // re-add all elements
            for (int i = 0; i < elements.size(); i++) {
                // Only the last element gets haveMore false.
                addElement(elements.get(i), i < elements.size() - 1);
            }
            elements.clear();
        } catch (Exception e) {
            ErrorHandler.PrintError(e);
        }
    }

    /**
     * Clears context, so resetVariables and new elements fail afterwards. Treat the view as
     * finished.
     */
    @Override
    public void ForceDestroy() {
        listeners = null;
        runnablePullToRefresh = null;
        paramsPullPullToRefresh = null;
        runnablePaging = null;
        context = null;

        container = null;
        viewPullToRefreshContainer = null;
        viewPullToRefresh = null;
        viewPullToRefreshImage = null;
        viewPullToRefreshText = null;
        viewPaging = null;
        arrowDown = null;
        arrowUp = null;
        try {
            removeAllViews();
        } catch (Exception e) {
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // keep_contents defaults to true, so by default detaching keeps all contents and state.
        if (keep_contents) {
            return;
        }
        this.ForceDestroy();
    }
}
