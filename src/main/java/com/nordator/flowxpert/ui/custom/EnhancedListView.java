/*
 * Adds swipe-to-dismiss and undo on top of ListView. A qualifying swipe, or a direct delete call,
 * asks the OnDismissCallback to remove the row. A returned Undoable is queued and shown in a popup
 * that a main-thread timer hides after mUndoHideDelay. Undo takes back the newest dismissal, or
 * all of them in the collapsed style. Hiding, a new touch, or a new dismissal in the single style
 * calls discard on each pending Undoable and clears the queue. The touch state fields carry one
 * gesture from ACTION_DOWN to ACTION_UP or ACTION_CANCEL.
 */
package com.nordator.flowxpert.ui.custom;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.nordator.flowxpert.R;

import java.util.ArrayList;
import java.util.List;

/**
 * ListView whose rows can be dismissed by a swipe or by delete(position); each dismissal can be
 * undone from a popup until the popup hides, when the dismissals are discarded for good.
 */
public class EnhancedListView extends ListView {

    /**
     * Start and end follow the view's layout direction, as resolved in allowed.
     */
    public enum SwipeDirection {
        /** Rows can be swiped either way. */
        BOTH,
        /** Rows can be swiped towards the start only. */
        START,
        /** Rows can be swiped towards the end only. */
        END
    }

    public enum UndoStyle {
        /** One undo at a time: a new dismissal discards the one before. */
        SINGLE_POPUP,
        /** Each undo takes back the latest dismissal, the others stay undoable. */
        MULTILEVEL_POPUP,
        /** Undo takes back all pending dismissals at once. */
        COLLAPSED_POPUP
    }

    public interface OnDismissCallback {
        /**
         * Removes the row at position; returns how to undo that, or null when it can't be undone.
         */
        Undoable onDismiss(EnhancedListView listView, int position);
    }

    /**
     * Made by the dismiss callback; undo is called at most once, and only if discard has not been
     * called.
     */
    public abstract static class Undoable {
        public abstract void undo();

        /** Shown in the popup; null shows a general text. */
        public String getTitle() {
            return null;
        }

        /** Called when the dismissal can no longer be undone. */
        public void discard() {
        }
    }

    /**
     * Pending dismissals in the order they happened; the last element is the newest and sets the
     * popup's text.
     */
    private final List<Undoable> mUndoActions = new ArrayList<Undoable>();
    /**
     * Posts mHideUndo on the main thread, where the popup and the list live.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable mHideUndo = new Runnable() {
        @Override
        public void run() {
            discardUndo();
        }
    };
    /**
     * Distance in pixels that a move must exceed before it can start a swipe.
     */
    private final int mTouchSlop;

    private SwipeDirection mSwipeDirection = SwipeDirection.BOTH;
    private UndoStyle mUndoStyle = UndoStyle.SINGLE_POPUP;
    private OnDismissCallback mDismissCallback;
    private boolean mSwipeEnabled;
    /**
     * When true, every new touch down on the list discards the pending undos before the new
     * gesture starts.
     */
    private boolean mRequireTouchBeforeDismiss = true;
    /**
     * Milliseconds the popup stays up; each new dismissal or partial undo restarts the count.
     */
    private int mUndoHideDelay = 5000;
    private PopupWindow mUndoPopup;
    private TextView mUndoText;
    private Button mUndoButton;

    private float mDownX;
    private float mDownY;
    /**
     * Adapter position under the finger at touch down, or INVALID_POSITION between or below rows.
     */
    private int mDownPosition = INVALID_POSITION;
    private View mSwipedView;
    private boolean mSwiping;

    public EnhancedListView(Context context) {
        this(context, null);
    }

    public EnhancedListView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.listViewStyle);
    }

    public EnhancedListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setSwipeDirection(SwipeDirection direction) {
        mSwipeDirection = direction;
    }

    public void setRequireTouchBeforeDismiss(boolean requireTouchBeforeDismiss) {
        mRequireTouchBeforeDismiss = requireTouchBeforeDismiss;
    }

    public void setUndoHideDelay(int hideDelayMs) {
        mUndoHideDelay = hideDelayMs;
    }

    public void setUndoStyle(UndoStyle style) {
        mUndoStyle = style;
    }

    public void setDismissCallback(OnDismissCallback callback) {
        mDismissCallback = callback;
    }

    /**
     * The callback must be set first; otherwise this throws.
     */
    public void enableSwipeToDismiss() {
        if (mDismissCallback == null) {
            throw new IllegalStateException("Set a dismiss callback before enabling swipe to dismiss.");
        }
        mSwipeEnabled = true;
    }

    public void disableSwipeToDismiss() {
        mSwipeEnabled = false;
    }

    /**
     * Dismisses the row at position as a swipe would.
     */
    public void delete(int position) {
        if (mDismissCallback == null) {
            throw new IllegalStateException("Set a dismiss callback before deleting rows.");
        }
        // Discarding before the callback runs keeps only the new dismissal undoable.
        if (mUndoStyle == UndoStyle.SINGLE_POPUP) {
            discardUndo();
        }
        // When the callback returns null, nothing is queued and no popup is shown for this row.
        Undoable undoable = mDismissCallback.onDismiss(this, position);
        if (undoable != null) {
            mUndoActions.add(undoable);
            showUndoPopup();
        }
    }

    /**
     * Ends every pending undo: each dismissal is discarded for good.
     */
    public void discardUndo() {
        // The timer is cancelled first so it can't run again against an already cleared queue.
        mHandler.removeCallbacks(mHideUndo);
        // Discards run oldest first.
        for (Undoable undoable : mUndoActions) {
            undoable.discard();
        }
        mUndoActions.clear();
        // The popup exists only after the first showUndoPopup call.
        if (mUndoPopup != null) {
            mUndoPopup.dismiss();
        }
    }

    private void undo() {
        if (mUndoStyle == UndoStyle.COLLAPSED_POPUP) {
            // Walks backwards so the newest dismissal is undone first. For example, if rows 2 and
            // then 5 were dismissed, row 5's undo runs before row 2's.
            for (int i = mUndoActions.size() - 1; i >= 0; i--) {
                mUndoActions.remove(i).undo();
            }
        } else if (!mUndoActions.isEmpty()) {
            // SINGLE_POPUP and MULTILEVEL_POPUP take back only the newest dismissal.
            mUndoActions.remove(mUndoActions.size() - 1).undo();
        }
        if (mUndoActions.isEmpty()) {
            mHandler.removeCallbacks(mHideUndo);
            // The popup is non-null here, since undo is reached only from the popup's button.
            mUndoPopup.dismiss();
        } else {
            // Shown again to refresh the text for the next pending dismissal and restart the hide
            // timer.
            showUndoPopup();
        }
    }

    private void showUndoPopup() {
        // Built once and reused for every later dismissal.
        if (mUndoPopup == null) {
            View content = LayoutInflater.from(getContext()).inflate(R.layout.undo_popup, null);
            mUndoText = (TextView) content.findViewById(R.id.text);
            mUndoButton = (Button) content.findViewById(R.id.undo);
            mUndoButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    undo();
                }
            });
            mUndoPopup = new PopupWindow(content, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        }
        int count = mUndoActions.size();
        String title = mUndoActions.get(count - 1).getTitle();
        // For example, COLLAPSED_POPUP with 3 pending shows n_items_deleted with 3 and an "undo
        // all" button. With one pending, or in any other style, it shows the newest title or the
        // general text.
        if (count > 1 && mUndoStyle == UndoStyle.COLLAPSED_POPUP) {
            mUndoText.setText(getResources().getString(R.string.n_items_deleted, count));
            mUndoButton.setText(R.string.undo_all);
        } else {
            mUndoText.setText(title != null ? title : getResources().getString(R.string.item_deleted));
            mUndoButton.setText(R.string.undo);
        }
        // Not shown while the list has no window, but the timer below still runs, so the
        // dismissals are still discarded on schedule.
        if (!mUndoPopup.isShowing() && getWindowToken() != null) {
            mUndoPopup.showAtLocation(this, Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM, 0, 16);
        }
        mHandler.removeCallbacks(mHideUndo);
        mHandler.postDelayed(mHideUndo, mUndoHideDelay);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With swipe disabled, touches go straight to ListView.
        if (!mSwipeEnabled) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (mRequireTouchBeforeDismiss) {
                    discardUndo();
                }
                mDownX = event.getX();
                mDownY = event.getY();
                // The child index is the position minus the first visible position, because
                // getChildAt counts only the rows on screen.
                mDownPosition = pointToPosition((int) mDownX, (int) mDownY);
                mSwipedView = mDownPosition == INVALID_POSITION ? null
                        : getChildAt(mDownPosition - getFirstVisiblePosition());
                mSwiping = false;
                break;
            case MotionEvent.ACTION_MOVE: {
                float dx = event.getX() - mDownX;
                // A swipe starts once the horizontal distance exceeds both the touch slop and the
                // vertical distance, in an allowed direction. With a slop of 16, dx 20 and dy 5
                // start a swipe, while dx 20 and dy 25 leave the list scrolling.
                if (mSwipedView != null && !mSwiping && Math.abs(dx) > mTouchSlop
                        && Math.abs(dx) > Math.abs(event.getY() - mDownY) && allowed(dx)) {
                    mSwiping = true;
                    // Stops parent views from taking over the gesture once it is a swipe.
                    requestDisallowInterceptTouchEvent(true);
                }
                if (mSwiping) {
                    // Dragging back past the start point in a direction that isn't allowed pins
                    // the row at 0 instead of moving it that way.
                    mSwipedView.setTranslationX(allowed(dx) ? dx : 0);
                    // Consumed so ListView does not scroll or click during the swipe.
                    return true;
                }
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mSwiping) {
                    float dx = event.getX() - mDownX;
                    // The row slides back before delete runs, so a recycled view never keeps the
                    // offset.
                    mSwipedView.setTranslationX(0);
                    mSwiping = false;
                    if (event.getActionMasked() == MotionEvent.ACTION_UP
                            && Math.abs(dx) > getWidth() / 3f && allowed(dx)) {
                        delete(mDownPosition);
                    }
                    return true;
                }
                break;
            default:
                break;
        }
        return super.onTouchEvent(event);
    }

    private boolean allowed(float dx) {
        // In left-to-right layouts a positive dx moves towards the end; in right-to-left layouts a
        // negative dx does.
        boolean towardsEnd = (dx > 0) == (getLayoutDirection() == LAYOUT_DIRECTION_LTR);
        // END accepts only swipes towards the end, and START only swipes towards the start.
        return mSwipeDirection == SwipeDirection.BOTH
                || (mSwipeDirection == SwipeDirection.END) == towardsEnd;
    }
}
