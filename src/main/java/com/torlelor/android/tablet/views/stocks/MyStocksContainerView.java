/*
 * Builds the stocks screen by inflating the container layout, adding a MyStocksView to its flipper
 * and tagging the container with this object. A back press leaves edit mode when the view is
 * editing outside the stock finder, otherwise the base container handles it.
 */
package com.torlelor.android.tablet.views.stocks;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.ViewFlipper;

import com.torlelor.android.tablet.R;
import com.torlelor.android.tablet.views.BloombergContainerView;

/**
 * Container view for my stocks
 */
public class MyStocksContainerView extends BloombergContainerView{
	
	private MyStocksView myStocksView;
	
	public MyStocksContainerView(Activity context) {
		super(context);
		container = (ViewGroup) this.context.getLayoutInflater ().inflate (
				R.layout.my_stocks_container, null);
	
		flipper = (ViewFlipper) container.findViewById (R.id.flipper);
		myStocksView = new MyStocksView (context, flipper);
		flipper.addView (myStocksView.getView ());
		container.setTag (this);
	}
	
	@Override
	public boolean back() {
		boolean handled = true;
		if (myStocksView != null && myStocksView.isEdit() && 
				!myStocksView.isInStockFinder()) {
			
			// Edits are cancelled before the mode switch, then the cancel is reported.
			myStocksView.onCancelEdit();
			myStocksView.changeMode();
			MyStocksMetrics.reportCancelEdit();
		} else {
			handled = super.back();
		}
		return handled;
	}
}
