package com.torlelor.android.tablet.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.torlelor.android.tablet.R;

/**
 * A ListView with draggable items.
 */
public class DraggableListView extends ListView {

    /** Tag used in log messages */
    private static final String me = "DraggableLstVw";
    /** Callback to the class that contains the draggable list */
    private DragListener dragListener;
    /** Callback to the class that contains the draggable list */
    private DropListener dropListener;
    /** Current drag position and last drop position. */
    private int dragPos = -1, dropPos = -1;
    // Keep track of the original position of the dragged item.
    // This is initialized to dragPos but kept unchanged while (shift) dragging.
    private int orgDragPos;
    /** Height of item being dragged. May be NOT equal to height of other items. */
    private int hItemDragged;
    /** ListView height */
    private int hListView;
    /** Total number of rows (incl. off screen rows) */
    private int itemCount;
    /** Pixels to top below WHICH scroll up starts / scroll threshold */
    private int topScrollThreshold;
    /**
     * Half of the top threshold. For example, hListView 600 gives 200 for slow and 100 for fast.
     */
    private int topFastScrollThreshold;
    /** Pixels to bottom ABOVE WHICH scroll down starts / scroll threshold */
    private int bottomScrollThreshold;
    /**
     * Halfway between the bottom threshold and the bottom edge. For example, hListView 600 gives
     * 400 for slow and 500 for fast.
     */
    private int bottomFastScrollThreshold;

    // Scroll steps in pixels for slow and fast scrolling.
    private static int slowScrollSteps = 4;
    /**
     * Pixels the list moves per move event while the finger is inside a scroll zone.
     */
    private static int fastScrollSteps = 16;

    private WindowManager windowMgr;
    private WindowManager.LayoutParams wndParams;
    /** Image of dragged row */
    private View ghostView;
    /** Bitmap for dragged row image */
    private Bitmap ghostBitmap;
    /** Y offset of the touched point within the dragged item. */
    private int dragPoint;
    /** Y coord. Adjust this to get the ghost row directly above the finger. */
    private int coordOffset;

    /**
     * Which kind of row resizing showDropPositionFeedback applied. getDropPosition uses it to undo
     * the visual offset.
     */
    private static final int DROP_STATE_NONE = -1;
    private static final int DROP_STATE_TOP = 0;
    private static final int DROP_STATE_NO_MOVE = 1;
    private static final int DROP_STATE_MOVED = 2;
    /** Which drop state to display positional feedback to the user */
    private int curDropFeedbackState = DROP_STATE_NONE;
    /**
     * Adapter position of the row enlarged in DROP_STATE_MOVED, or INVALID_POSITION.
     */
    private int fatPos = -1;

    /** Used to detect initial entry into drag mode */
    private boolean initialTap = false;
    /** Reusable rect for hit tests */
    private Rect tempRect = new Rect();

    /**
     * Shared params for the R.id.row child of the top row, 60 px high. Its gravity is changed
     * between TOP and BOTTOM to place the gap.
     */
    private LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 60);

    public DraggableListView(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean result = false;
        // Only ACTION_DOWN is inspected here. Later events reach onTouchEvent, which treats the
        // gesture as a drag while ghostView is set.
        switch (ev.getAction()) {
        case MotionEvent.ACTION_DOWN:
            int x = (int) ev.getX();
            int pt_y = (int) ev.getY();
            int itemPos = pointToPosition(x, pt_y);

            if (itemPos == AdapterView.INVALID_POSITION) {
                Log.i(me, "onTouchEvnt: DOWN: Invalid pos. Break");
                break;
            }

            // Rows are expected to be ViewGroups that contain R.id.icon.
            ViewGroup item = (ViewGroup) getChildAt(itemPos - getFirstVisiblePosition());

            // pt_y - item.getTop() = curY relative to top of item
            if (isDragIntention(item, x, pt_y)) {
                Log.i(me, "onTouchEvnt: DOWN: Start dragging...");
                dragPoint = pt_y - item.getTop();
                // Difference between screen Y and list Y. It is used to place the floating ghost
                // window over the row.
                coordOffset = ((int) ev.getRawY()) - pt_y; // Y adjustment

                // Find out initial settings needed for list scrolling:
                hListView = getHeight();
                itemCount = getCount();
                // Scroll zones are the top and bottom thirds of the list, each with a faster inner
                // half.
                topScrollThreshold = hListView / 3;
                topFastScrollThreshold = topScrollThreshold / 2;
                bottomScrollThreshold = hListView * 2 / 3;
                bottomFastScrollThreshold = (hListView + bottomScrollThreshold) / 2;

                dragPos = itemPos;
                orgDragPos = dragPos;
                initialTap = true;
                hItemDragged = item.getHeight();

                // Test mode uses fixed positions and shows the feedback without creating a ghost
                // window.
                if (isTesting) {
                    dragPos = 2;
                    orgDragPos = 0;
                    calculateDropState();
                    showDropPositionFeedback();
                } else {
                    boolean drawingCache = item.isDrawingCacheEnabled();
                    if (!drawingCache) {
                        Log.w(me, "Temp enable drawing cache to prepare ghost image...");
                        item.setDrawingCacheEnabled(true);
                    }
                    // The snapshot is copied while the drawing cache is on. The cache is then
                    // returned to its previous enabled state.
                    Bitmap bm = Bitmap.createBitmap(item.getDrawingCache());
                    if (!drawingCache) {
                        item.setDrawingCacheEnabled(false);
                    }
                    startDragging(bm, pt_y);
                }
                // Returns false without calling super, so the DOWN is not intercepted.
                return result;
            } else if (isTesting) {
                int y = 2 * (60 / 2) - 2;
                dragPoint = 30;
                hItemDragged = 60;
                int Pos = getDropPosition(y);
                Log.e(me, "getDropPos(" + y + ")=" + Pos);
            }
            // No ghost means onTouchEvent passes events to the normal ListView handling.
            ghostView = null;
            break;
        default:
            break;
        }

        if (result == false) {
            result = super.onInterceptTouchEvent(ev);
        }

        return result;
    }

    /**
     * Mimic ListView.pointToPosition(x,y) to work around an issue with the
     * ghost image above top row / out of view. <br>
     * In your code: replace any call to superclass method pointToPosition(x,y)
     * by myPointToPosition(x,y).
     * 
     * @param x X coordinate of screen point, rlvant to listview's top-left
     * @param y Y coordinate of screen point, rlvant to listview's top-left
     * @return If (x,y) in an item position, return this. <br>
     * If (x,y) above / below the top / bottom visible row, the position just
     *         above / below is returned. <br>
     * -1 if no suitable row is found (divider?).
     */
    private int myPointToPosition(int x, int y) {
        // Scans children bottom-up. Above the first row it returns the previous position, or 0.
        // Below the last row it returns one past the last visible position, which can equal
        // getCount().
        Rect frame = tempRect;
        final int count = getChildCount();

        for (int i = count - 1; i >= 0; i--) {
            final View child = getChildAt(i);
            child.getHitRect(frame);

            if (frame.contains(x, y)) {
                return getFirstVisiblePosition() + i;
            }

            if (i == 0 && y < frame.top) {
                int firstVisiblePos = getFirstVisiblePosition();
                return (firstVisiblePos > 0) ? firstVisiblePos - 1 : 0;
            }

            if (i == count - 1 && y >= frame.bottom) {
                int itemPos = count + getFirstVisiblePosition();
                Log.w(me, "myPtToPos()=" + itemPos);
                return itemPos;
            }
        }

        return -1; // instead of INVALID POSITION
    }

    private int getDropPosition(int y) {
        final String me1 = "getDropPos(" + y + ") ";

        // Uses the ghost's vertical center rather than the finger. For example, y 200, dragPoint
        // 20 and hItemDragged 60 give 210.
        final int pt_y = y - dragPoint + hItemDragged / 2;

        int rawDropPos = myPointToPosition(0, pt_y);

        if (rawDropPos < 0) {
            return AdapterView.INVALID_POSITION;
        }

        // The enlarged or hidden rows shift the screen layout, so the raw hit position is
        // corrected for the current feedback state.
        if (curDropFeedbackState == DROP_STATE_TOP) {
            // dropPos is effectively 1 larger because first item is virtually
            // enlarged to make hole for dragged item
            View item = getChildAt(0);
            Rect frame = tempRect;
            item.getHitRect(frame);
            // In TOP state the gap sits above the row content, so a marker below one item height
            // means "after row 0".
            int markerPos = y - frame.top; // Position marker relative to enl.
                                           // item
            if (markerPos > hItemDragged) {
                ++rawDropPos;
            }
        } else if (curDropFeedbackState == DROP_STATE_NO_MOVE) {
            // The original item stays in place with its contents hidden
            if (rawDropPos == orgDragPos + 1) {
                // The hidden original row keeps its height, so a hit on the row just below it is
                // counted one further down.
                rawDropPos = orgDragPos + 2;
            }
        } else if (curDropFeedbackState == DROP_STATE_MOVED) {
            // One item in the list is enlarged
            if (rawDropPos == fatPos) {
                View fatItem = getChildAt(fatPos - getFirstVisiblePosition());
                Rect frame = tempRect;
                // The enlarged row can be off screen, which makes fatItem null. The exception is
                // caught and the uncorrected position is kept.
                try {
                    fatItem.getHitRect(frame);
                    int markerPos = y - frame.top;
                    if (markerPos > hItemDragged) {
                        ++rawDropPos;
                    }
                } catch (Exception e) {
                    Log.e(me1, "Excp. fatPos=" + fatPos + ", 1stVisiPos=" + getFirstVisiblePosition() + ", y=" + y);
                    Log.e(me1, "fatPos==rawPos==" + fatPos);
                }
            } else if (rawDropPos > fatPos) {
                ++rawDropPos;
            }
        }

        // itemCount itself is allowed and means "after the last item".
        if (rawDropPos > itemCount) {
            rawDropPos = itemCount;
        }

        return rawDropPos;
    }

    /**
     * Change the height of one or multiple list items to hide them temporarily
     * or to indicate (by enlarging) the drop position. Also change the layout
     * attributes. <br>
     * More specifically:
     * <ul>
     * <li>item 0 [DROP_STATE_TOP] is enlarged to indicate the insert position
     * at the top.</li>
     * <li>the original item [DROP_STATE_NO_MOVE] keeps its height with its
     * contents hidden, because the drop position is identical to the drag
     * position.</li>
     * <li>the item just above the drag position [DROP_STATE_MOVED] is enlarged
     * to make room for the dragged item.</li>
     * </ul>
     * Otherwise the original item is shrunk to 1 pixel. Call
     * {@link #cleanUpDropPositionFeedback(int, int)} to restore the list.
     */
    public void showDropPositionFeedback() {
        // Every visible row gets an explicit height. Rows not singled out get hItemDragged, so all
        // rows are assumed to be as tall as the dragged one.
        final int firstVisiPos = getFirstVisiblePosition();
        final int rel_dragPos = dragPos - firstVisiPos;

        View origItem = getChildAt(orgDragPos - firstVisiPos);
        curDropFeedbackState = DROP_STATE_NONE;
        fatPos = AdapterView.INVALID_POSITION;

        // Loop ends at the first null child, which is past the last visible row.
        for (int i = 0;; ++i) {
            final View item = getChildAt(i);
            if (item == null) {
                break;
            }

            int hItem = hItemDragged;
            if (i == 0 && firstVisiPos == 0) {
                // Top row
                Log.e(me, "Very first row. No scroll. dragPps=" + dragPos);

                // The top row's R.id.row must sit in a LinearLayout, because llp is LinearLayout
                // params.
                RelativeLayout rl = (RelativeLayout) item.findViewById(R.id.row);

                if (item.equals(origItem)) {
                    // Top row and dragged (ghost) item
                    if (dragPos == 0 || dragPos == 1) {
                        // Hide original item.
                        hItem = hItemDragged;
                        if (item instanceof ViewGroup) {
                            showItemContents((ViewGroup) item, false);
                        }
                        curDropFeedbackState = DROP_STATE_NO_MOVE;
                        Log.i(me, "State=NO_MOVE. Hide org item: i=" + i + ", dragPos=" + dragPos);
                    } else {
                        // Shrink original item
                        hItem = 1;
                        Log.i(me, "Shrink item: i=" + i + ", dragPos=" + dragPos);
                    }
                } else {
                    // Top row but not a dragged item
                    if (dragPos == 0) {
                        // Enlarge top row to indicate insert position
                        hItem = hItemDragged * 2;
                        curDropFeedbackState = DROP_STATE_TOP;
                        llp.gravity = Gravity.BOTTOM;
                        Log.i(me, "State=TOP. Padding item " + i + ", dragPos=" + dragPos);
                    } else if (dragPos == 1 && orgDragPos != dragPos) {
                        // Enlarge top row to indicate insert position below it
                        fatPos = i + firstVisiPos;
                        hItem = hItemDragged * 2;
                        llp.gravity = Gravity.TOP;
                        curDropFeedbackState = DROP_STATE_MOVED;
                        Log.i(me, "State=MOVED. Enlarge item " + i + ", dragPos=" + dragPos);
                    }
                }
                // Applied on every pass over the top row. llp keeps whatever gravity an earlier
                // call left.
                rl.setLayoutParams(llp);
            } else if (i == rel_dragPos - 1) {
                // Row just above the drag position
                if (dragPos != orgDragPos && dragPos != 0) {
                    // Enlarge this row to indicate insert position
                    fatPos = i + firstVisiPos;
                    hItem = hItemDragged * 2;
                    curDropFeedbackState = DROP_STATE_MOVED;
                    Log.i(me, "State=MOVED. Enlarge item " + i + ", dragPos=" + dragPos);
                }
            } else if (item.equals(origItem)) {
                // Original item
                if (dragPos == orgDragPos && dragPos != 0) {
                    hItem = hItemDragged;
                    if (item instanceof ViewGroup) {
                        showItemContents((ViewGroup) item, false);
                    }
                    curDropFeedbackState = DROP_STATE_NO_MOVE;
                    Log.i(me, "State=NO_MOVED. Hide org item: i=" + i + ", dragPos=" + dragPos);
                } else {
                    // The original row collapses to 1 pixel when the item is being moved
                    // elsewhere.
                    hItem = 1;
                    Log.i(me, "Shrink item: i=" + i + ", dragPos=" + dragPos);
                }
            }

            ViewGroup.LayoutParams parms = item.getLayoutParams();
            parms.height = hItem;
            item.setLayoutParams(parms);
        }
    }

    /**
     * <i>Recursively</i> hides or shows the contents of the provided
     * ViewGroup/container, keeping its background.
     */
    public static void showItemContents(ViewGroup item, boolean visible) {
        // Only leaf views change visibility. Groups stay visible, so row backgrounds remain drawn.
        int itemCnt = item.getChildCount();
        int visibility = visible ? View.VISIBLE : View.INVISIBLE;

        for (int i = 0; i < itemCnt; ++i) {
            View child = item.getChildAt(i);

            if (child instanceof ViewGroup) {
                showItemContents((ViewGroup) child, visible);
            } else {
                child.setVisibility(visibility);
            }
        }
    }

    /**
     * Restore the item heights and contents changed by
     * {@link #showDropPositionFeedback()}.
     */
    private void cleanUpDropPositionFeedback(int startPos, int dropPos) {
        // Only the top row, the enlarged row and the original row differ from hItemDragged, so
        // only these are reset.
        if (curDropFeedbackState == DROP_STATE_TOP) {
            View item = getChildAt(0);

            RelativeLayout rl = (RelativeLayout) item.findViewById(R.id.row);
            llp.gravity = Gravity.TOP;
            rl.setLayoutParams(llp);

            // First restore default originally set height
            ViewGroup.LayoutParams parms = item.getLayoutParams();
            parms.height = hItemDragged;
            item.setLayoutParams(parms);
        }
        else if (curDropFeedbackState == DROP_STATE_MOVED) {
            // Null when the enlarged row has scrolled out of view.
            View enlargedItem = getChildAt(fatPos - getFirstVisiblePosition());

            if (enlargedItem != null) {
                // Default height
                ViewGroup.LayoutParams parms = enlargedItem.getLayoutParams();
                parms.height = hItemDragged;
                enlargedItem.setLayoutParams(parms);
            }
        }

        View origItem = getChildAt(startPos - getFirstVisiblePosition());
        if (origItem != null) {
            // Default height & show contents again
            ViewGroup.LayoutParams parms = origItem.getLayoutParams();
            parms.height = hItemDragged;
            origItem.setLayoutParams(parms);

            if (origItem instanceof ViewGroup) {
                showItemContents((ViewGroup) origItem, true);
            }
        }

        curDropFeedbackState = DROP_STATE_NONE;
        fatPos = AdapterView.INVALID_POSITION;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean rtv = true;

        // Drag mode needs a listener and a live ghost. Otherwise the list behaves normally.
        if ((dragListener != null || dropListener != null) && ghostView != null) {
            int action = ev.getAction();
            int origItem;

            switch (action) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // After finger up or cancel, drop the item at the current
                // drag position.
                stopDragging();
                Log.i(me, "Dropped. DropPos=" + dropPos);

                origItem = orgDragPos;
                // Drop position and original position are captured before the listener runs. The
                // original is cleared so a later drag starts fresh.
                orgDragPos = AdapterView.INVALID_POSITION;

                cleanUpDropPositionFeedback(origItem, dropPos);

                // Valid drop positions are 0 to getCount() inclusive. getCount() means append.
                if (dropListener != null && dropPos >= 0 && dropPos <= getCount()) {
                    dropListener.drop(origItem, dropPos);
                }
                break;

            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                int x = (int) ev.getX();
                int y = (int) ev.getY();

                dragView(x, y); // Ghost view is external (floating) view

                int itemPos = getDropPosition(y);

                if (itemPos >= 0) {
                    // drag() fires on the first event and on each position change. Feedback is
                    // rebuilt only on the first tap or when the position actually changes.
                    if (action == MotionEvent.ACTION_DOWN || itemPos != dragPos) {
                        if (dragListener != null) {
                            dragListener.drag(dragPos, itemPos);
                        }
                        
                        if (initialTap || dragPos != itemPos) { 
                            // Another spot reached while in ghost mode.
                            initialTap = false;
                            dragPos = itemPos;
                            showDropPositionFeedback();
                        }
                    }

                    // If dragged to top or bottom of the ListView: scroll the list.
                    int speed = 0;
                    int firstVisiPos = getFirstVisiblePosition();

                    if (y > bottomScrollThreshold) {
                        speed = (y > bottomFastScrollThreshold) ? fastScrollSteps : slowScrollSteps;
                    } else if (y < topScrollThreshold) {
                        // Scroll up beyond top if not at top yet
                        boolean scrollUp = (firstVisiPos > 0);
                        // At the first position, the list scrolls up only while the first row is
                        // partly above the top edge.
                        if (!scrollUp) {
                            View item1st = getChildAt(0);
                            Rect r1stItem = tempRect;
                            item1st.getHitRect(r1stItem);
                            if (r1stItem.top < 0) {
                                scrollUp = true;
                            }
                        }

                        if (scrollUp) {
                            speed = -((y < topFastScrollThreshold) ? fastScrollSteps : slowScrollSteps);
                        }
                    }

                    if (speed != 0) {
                        // Scrolls by moving the row at the list's middle. Subtracting speed from
                        // its top shifts the content: positive speed shows later rows and negative
                        // shows earlier ones.
                        final int centralY = hListView / 2;
                        int ref = pointToPosition(0, centralY);
                        if (ref == -1) {
                            // The middle point can land on a divider. In that case the probe moves
                            // half an item further down.
                            ref = pointToPosition(0, centralY + getDividerHeight() + hItemDragged / 2);
                        }

                        View v = getChildAt(ref - firstVisiPos);
                        if (v != null) {
                            int pos = v.getTop();
                            setSelectionFromTop(ref, pos - speed);
                        }
                    }

                }
                rtv = true;
                break;
            }
        } else {
            rtv = super.onTouchEvent(ev);
        }

        return rtv;
    }

    /**
     * Init ghost view at start of drag.
     */
    private void startDragging(Bitmap bm, int y) {
        Log.i(me, "startDraging: y=" + y);

        wndParams = new WindowManager.LayoutParams();
        wndParams.gravity = Gravity.TOP;
        wndParams.x = 0;
        // Puts the ghost's top at the touched row's top on screen: list Y minus the grab offset,
        // plus the screen offset.
        wndParams.y = y - dragPoint + coordOffset;

        wndParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        wndParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        // NOT_TOUCHABLE lets move and up events keep reaching this list instead of the ghost
        // window.
        wndParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | // Let keys go to other windows
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | // Can't respond to touches
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        wndParams.format = PixelFormat.TRANSLUCENT;
        wndParams.windowAnimations = 0;

        ImageView v = new ImageView(getContext());
        int backGroundColor = 0x80ff8080;
        v.setBackgroundColor(backGroundColor);

        v.setImageBitmap(bm);

        // Semi-transparent.
        v.setAlpha(176);

        // The previous ghost bitmap is recycled only when a new one replaces it.
        clearGhostBitmapresources();
        ghostBitmap = bm;

        // "window" is the WindowManager service name.
        windowMgr = (WindowManager) getContext().getSystemService("window");
        windowMgr.addView(v, wndParams);
        ghostView = v;
    }

    /**
     * Adjust ghost location. Very frequent.
     */
    private void dragView(int x, int y) {
        wndParams.y = y - dragPoint + coordOffset;
        windowMgr.updateViewLayout(ghostView, wndParams);
    }

    private void stopDragging() {
        Log.i(me, "stopDragging()");

        windowMgr.removeView(ghostView);
        ghostView = null;
        windowMgr = null;

        // The last position reached while dragging becomes the drop position.
        dropPos = dragPos;
        dragPos = AdapterView.INVALID_POSITION;
    }

    public void setDragListener(DragListener l) {
        dragListener = l;
    }

    public void setDropListener(DropListener l) {
        dropListener = l;
    }

    private void clearGhostBitmapresources() {
        if (ghostBitmap != null) {
            ghostBitmap.recycle();
            ghostBitmap = null;
        }
    }

    /**
     * Interface to listeners who implement list drag operations.
     */
    public interface DragListener {
        /**
         * Notify that the dragged item moves from one position to another.
         */
        public void drag(int origPosition, int newPosition);
    }

    /**
     * Interface to listeners who implement list drop operations.
     */
    public interface DropListener {
        /**
         * Notify the drop of an item into this temp. position. Take such action
         * you like to: add new or move existing item.
         * 
         * @param origPosition The original position in the UI.
         * @param newPosition The new temp. position the item has at end of drag
         *            operation.
         */
        public void drop(int origPosition, int newPosition);
    }

    /**
     * Check if drag intention. It is if the tap is horizontally within the
     * drag icon.
     * 
     * @param item Tapped row
     * @param x X coordinate relv. to list view top-left
     * @param y Y coordinate relv. to list view top-left
     * @return True if drag intention.
     */
    private boolean isDragIntention(ViewGroup item, int x, int y) {
        View dragHandle = item.findViewById(R.id.icon);
        Rect frameDragSpot = tempRect;
        dragHandle.getHitRect(frameDragSpot);

        // Only the horizontal extent of the handle is tested. Any Y within the row counts.
        return x >= frameDragSpot.left && x < frameDragSpot.right;
    }

    /** When the calling application wants to test the class */
    boolean isTesting = false;

    /**
     * Derive the drop feedback state from the drag positions; used when
     * testing.
     */
    private void calculateDropState() {
        if (dragPos == orgDragPos) {
            curDropFeedbackState = DROP_STATE_NO_MOVE;
        } else if (dragPos == 0) {
            curDropFeedbackState = DROP_STATE_TOP;
        } else {
            curDropFeedbackState = DROP_STATE_MOVED;
        }
    }

}
