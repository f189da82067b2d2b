package com.torlelor.android.tablet.common;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torlelor.android.tablet.R;
import com.torlelor.android.tablet.managers.ContextManager;

import java.util.ArrayList;

/**
 * Horizontal bar of equal-width tab buttons. Children alternate button, separator, button, so n
 * buttons use 2n - 1 children. Buttons sit at even indexes 2i and separators at odd indexes 2i +
 * 1. Removed buttons and separators are pooled and reused by the next setButtons.
 */
public class ButtonBar extends LinearLayout {

	private static final String me               = "BtnBar";

	private static final int TYPE_LEFT           = 0;
	private static final int TYPE_MID            = 1;
	private static final int TYPE_RIGHT          = 2;

	private ViewGroup prevActiveBtn              = null;

	/**
	 * Indexed by TYPE_LEFT, TYPE_MID and TYPE_RIGHT. The order must match those constants, here
	 * and in bgActiveResIds.
	 */
	private int[] bgNormalResIds = {
			R.drawable.tab_left_light,
			R.drawable.tab_mid_light,
			R.drawable.tab_right_light
	};

	private int[] bgActiveResIds = {
			R.drawable.tab_left_dark,
			R.drawable.tab_mid_dark,
			R.drawable.tab_right_dark
	};

	private ArrayList<ViewGroup> freeButtons     = new ArrayList<ViewGroup>();
	private ArrayList<View> freeSeparators    = new ArrayList<View>();

	/**
	 * The highlight moves before listeners run, so they see the new active button. Clicking the
	 * button that is already active still notifies them.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {

			activeButtonByView(view);

			// The tag is the ButtonInfo set in setButtons. Pooled buttons have it cleared, and it
			// is set again when they are reused.
			ButtonInfo btnInfo = (ButtonInfo)view.getTag();
			onButtonClicked(btnInfo);
		}
	};

	private ArrayList<OnButtonClickListener> listeners = new ArrayList<OnButtonClickListener>();

	public static interface OnButtonClickListener {

		public abstract void onClick(ButtonInfo btnInfo);
	}

	public static class ButtonInfo {

		public String label                  = null;
		public int id;
		public int idx;
		public int type;

		public ButtonInfo(String label, int id, int idx, int type) {
			this.label = label;
			this.id = id;
			this.idx = idx;
			this.type = type;
		}

		@Override
		public String toString() {

			StringBuffer sb = new StringBuffer(32);
			sb.append("BtnInfo: [");
			sb.append(label);
			sb.append("] ID=");
			sb.append(id);
			sb.append(", idx=");
			sb.append(idx);
			sb.append(", tp=");
			sb.append(type);

			return sb.toString();
		}
	}

	public ButtonBar(Context context) {
		super(context);
	}

	public ButtonBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {

		super.onLayout(changed, l, t, r, b);

		int w = r - l;

		int numBtns = getButtonCount();
		if (numBtns <= 0) {
			Log.i(me, "No button inside. Do nothing");
			return;
		}

		// Splits the space left after the 1px separators evenly. For example, w = 302 with 3
		// buttons gives (302 - 2) / 3 = 100 each. The integer remainder goes to the last button,
		// which stretches to the right edge.
		int btnWidth = (w - (numBtns - 1)) / numBtns;

		// Lay the buttons out side by side with equal width,
		// separated by 1px separator lines.
		int curPos = 0;
		for (int i = 0; i < numBtns; i++) {

			ViewGroup btn = (ViewGroup)getChildAt(2 * i);

			if (i < (numBtns - 1)) {

				btn.layout(curPos, 0, curPos + btnWidth, b - t);

				curPos += btnWidth;

				View sepLine = getChildAt(2 * i + 1);
				sepLine.layout(curPos, 0, curPos + 1, b - t);
				curPos += 1;
			}
			else {
				// Pad the last button
				btn.layout(curPos, 0, w, b - t);
			}
			continue;
		}
	}

	/**
	 * btnIds must have at least as many entries as btnNames. If activeId matches no id, no button
	 * starts highlighted. If no button can be obtained, the bar keeps only the buttons added so
	 * far.
	 */
	public void setButtons(String[] btnNames, int[] btnIds, int activeId) {

		// 1. Remove all buttons from current view container
		int numBtns = getButtonCount();
		if (numBtns > 0) {

			Log.i(me, "setBtns(): Recycle " + numBtns + " existing buttons");
			for (int i = 0; i < numBtns; i++) {

				// Buttons and separators go back to the pools before removeAllViews, while
				// getChildAt can still reach them.
				recycleButton((ViewGroup)getChildAt(2 * i));

				if (i < (numBtns - 1)) {

					recycleSeparator(getChildAt(2 * i + 1));
				}
			}

			removeAllViews();
		}
		else {
			Log.i(me, "setBtns(): No existing btn to recycle");
		}

		if (btnNames == null || btnNames.length == 0) {
			Log.w(me, "setBtns() no new btns defined.");
			return;
		}

		// 2. Set number and names of buttons
		prevActiveBtn = null;
		for (int i = 0; i < btnNames.length; i++) {

			int type = getButtonType(i, btnNames.length);

			ViewGroup btn = getButton();

			// Abort if getButton() returns null
			if (btn == null) {
				Log.e(me, "setBtns(): abort as getButton() failed");
				return;
			}

			btn.setTag(new ButtonInfo(btnNames[i], btnIds[i], i, type));

			if (activeId == btnIds[i]) {
				btn.setBackgroundResource(bgActiveResIds[type]);
				this.prevActiveBtn = btn;
			}
			else {
				btn.setBackgroundResource(bgNormalResIds[type]);
			}

			// The label is taken to be the button's first child in the inflated layout.
			addView(btn);
			((TextView)btn.getChildAt(0)).setText(btnNames[i]);

			if (i < (btnNames.length - 1)) {
				View sepLine = getSeparator();
				addView(sepLine);
			}
		}

		return;
	}

	/**
	 * A single button is TYPE_LEFT because index 0 is checked first. Two buttons are left and
	 * right, with no middle.
	 */
	private int getButtonType(int idx, int total) {

		if (idx == 0)
			return TYPE_LEFT;
		else if (idx == (total - 1))
			return TYPE_RIGHT;
		else
			return TYPE_MID;
	}

	/**
	 * Inverse of the 2n - 1 child count. For example, 5 children give (5 + 1) / 2 = 3 buttons, and
	 * 0 children give 0.
	 */
	private int getButtonCount() {
		int cntChild = getChildCount();
		return (cntChild + 1) / 2;
	}

	/**
	 * Clears the tag so that a pooled button keeps no ButtonInfo from its last use.
	 */
	private void recycleButton(ViewGroup btn) {
		if (btn != null)
			synchronized (freeButtons) {

				btn.setTag(null);
				freeButtons.add(btn);
			}
	}

	private void recycleSeparator(View sep) {
		if (sep != null)
			synchronized (freeSeparators) {
				freeSeparators.add(sep);
			}
	}

	/**
	 * Pools are first in, first out. A null result means the pool is empty and the caller inflates
	 * a new view.
	 */
	private ViewGroup getRecycledButton() {

		synchronized (freeButtons) {
			return (freeButtons.size() > 0) ? freeButtons.remove(0) : null;
		}
	}

	/**
	 * The click listener is set again on every call, so recycled and new buttons behave alike.
	 * Returns null only when the pool is empty and no Activity is available to inflate from.
	 */
	private ViewGroup getButton() {

		ViewGroup btn = getRecycledButton();
		if (btn == null) {

			Activity act = ContextManager.getInstance().getActivity();
			if (act == null) {
				Log.e(me, "getBtn() failed. No Activity exists");
				return null;
			}

			btn = (ViewGroup)act.getLayoutInflater().
			inflate(R.layout.button_bar_button_pad_10, null);
		}

		// Add OnClick listener to the outer-most Layout
		btn.setOnClickListener(clickListener);

		return btn;
	}

	private View getRecycledSeparator() {

		synchronized (freeSeparators) {
			return (freeSeparators.size() > 0) ? freeSeparators.remove(0) : null;
		}
	}

	private View getSeparator() {

		View btn = getRecycledSeparator();
		if (btn == null) {

			Activity act = ContextManager.getInstance().getActivity();
			if (act == null) {
				Log.e(me, "getSeprtr() failed. No Activity exists");
				return null;
			}

			btn = (View)act.getLayoutInflater().
			inflate(R.layout.button_bar_separator_pad, null);
		}

		return btn;
	}

	private void onButtonClicked(ButtonInfo bInfo) {

		Log.i(me, "Button " + bInfo.label + " was clicked. id=" + bInfo.id);

		// notify the listeners.
		notifyButtonClicked(bInfo);
		return;
	}

	// --------------------------------------------
	// Method:       activeButtonByView
	//
	// Description:  Highlight the passed in button and
	//               unhighlight the previously active one.
	//               Ignored if the button is already active.
	//
	// Input:        btn - reference to the button to be activated
	// --------------------------------------------
	private void activeButtonByView(View btn) {

		// Skip the one who is already active
		if (prevActiveBtn == btn) {
			Log.i(me, "actBtnByVw ignored. Btn already active");
			return;
		}

		// There is a currently active button exists. It is the caller
		// who tells us which one to active, so it is programmer's job
		// to call the sequence "active(old) -> active(new)"
		if (prevActiveBtn != null) {

			updateButtonUI(prevActiveBtn, false);
		}

		updateButtonUI(btn, true);
		// prevActiveBtn always refers to the one highlighted button, or is null when none is
		// highlighted.
		prevActiveBtn = (ViewGroup)btn;
	}

	/**
	 * Picks the background by the button's type, so the tag must hold a ButtonInfo.
	 */
	private void updateButtonUI(View btn, boolean focusedState) {

		ButtonInfo btnInfo = (ButtonInfo)btn.getTag();

		Log.i(me, "updtBtnUI(" + focusedState + "): btnInfo is " + btnInfo);

		btn.setBackgroundResource(focusedState ? bgActiveResIds[btnInfo.type] : bgNormalResIds[btnInfo.type]);

		btn.invalidate();
		return;
	}

	// --------------------------------------------
	// Method:      setOnButtonClickListener
	//
	// Description: Store a refererece to the passed in
	//              listener, who will be notified when
	//              a button is clicked.
	//
	// Input:       listener - the ref to the listener
	// --------------------------------------------
	public void setOnButtonClickListener(OnButtonClickListener listener) {
		// Listeners are compared by identity, not equals(). A listener added twice is kept only
		// once.
		synchronized (listeners) {
			for (int i = 0; i < listeners.size(); i++) {
				if (listeners.get(i) == listener) {
					Log.i(me, "setListener ignored. Already exists");
					return;
				}
			}
			listeners.add(listener);
			Log.i(me, "setListener added. " + listener.getClass().toString());
			return;
		}
	}

	// --------------------------------------------
	// Method:      removeOnButtonClickListener()
	//
	// Description: Remove a reference of the passed in
	//              OnBtnClkLsnr.
	//
	// @return:     true - success. False - not found
	// --------------------------------------------
	public boolean removeOnButtonClickListener(OnButtonClickListener listener) {

		synchronized (listeners) {
			for (int i = 0; i < listeners.size(); i++) {
				if (listeners.get(i) == listener) {
					listeners.remove(i);
					Log.i(me, "rmListener done. Removed. " + listener.getClass().toString());
					return true;
				}
			}
			Log.i(me, "rmListener ignored. Not found. " + listener.getClass().toString());
			return false;
		}
	}

	// --------------------------------------------
	// Method:      notifyButtonClicked()
	//
	// Description: Notify all listeners in the array.
	// --------------------------------------------
	private void notifyButtonClicked(ButtonInfo bInfo) {
		Log.i(me, "notifyBtnCicked: " + bInfo.label + ", id=" + bInfo.id);

		// Listeners are called in the order added, with the list locked. Null entries are skipped.
		synchronized (listeners) {
			for (int i = 0; i < listeners.size(); i++) {

				if (listeners.get(i) == null) {
					continue;
				}

				listeners.get(i).onClick(bInfo);
			}
		}
	}

	/**
	 * Highlights the button whose ButtonInfo carries btnId. Listeners are notified only when
	 * callActCb is true, so passing false changes the highlight silently. An unknown id is logged
	 * and ignored.
	 */
	public void activeButtonById(int btnId, boolean callActCb) {

		int numBtns = getButtonCount();
		for (int i = 0; i < numBtns; i++) {

			ViewGroup item = (ViewGroup)getChildAt(2 * i);

			ButtonInfo btnInfo = (ButtonInfo)item.getTag();

			if (btnInfo.id != btnId) {
				continue;
			}

			Log.i(me, "activeBtnById(" + btnId + ", " + callActCb + ") found btn " + btnInfo.label);

			activeButtonByView(item);

			// When caller specifies true in param2
			if (callActCb) {
				onButtonClicked(btnInfo);
			}

			return;
		}

		Log.i(me, "activeBtnById(" + btnId + ", " + callActCb + ") no matched btn. Ignored");
		return;
	}
}
