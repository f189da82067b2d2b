/*
 * Arranges six child RelativeLayouts in a fixed grid of two columns and three rows, with every
 * cell the same size and an 8-pixel gap around and between them. onMeasure looks the children up
 * by id, takes its own size straight from the parent's spec, derives the cell size from it and
 * measures each child to exactly that size. onLayout then places the children row by row from the
 * stored cell size, so it depends on an earlier onMeasure having found all six children.
 */
package com.torlelor.android.tablet.views.news;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.torlelor.android.tablet.R;
import com.torlelor.android.tablet.util.BloombergHelper;

public class NewsCustomRelativeLayout extends RelativeLayout {

	public static final String me = "NewsCustomRelativeLayout";
	private int prevMeasureSpecW, prevMeasureSpecH, prevMeasuredW, prevMeasuredH;	// params from the last measure
	private static final int catPadding = 8;	// Gap in pixels around and between the child layouts
	/**
	 * The six grid cells, filled in from layout ids on the first measure and numbered left to
	 * right, then top to bottom.
	 */
	public RelativeLayout catLnr0, catLnr1, catLnr2, catLnr3, catLnr4, catLnr5;
	private int cellWidth, cellHeight;	// The calculated size of a single cell in the grid.
	private static final int numCols=2, numRows=3;	// Number of columns and rows
	/**
	 * Last orientation seen by onMeasure; a change calls adjustLayout.
	 */
	private int curOrientation;
	private boolean layoutDirty = false;

	public NewsCustomRelativeLayout(Context context) {
		super(context);
		catLnr0 = catLnr1 = catLnr2 = catLnr3 = catLnr4 = catLnr5 = null;
	}
	public NewsCustomRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		catLnr0 = catLnr1 = catLnr2 = catLnr3 = catLnr4 = catLnr5 = null;
	}
	public NewsCustomRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		catLnr0 = catLnr1 = catLnr2 = catLnr3 = catLnr4 = catLnr5 = null;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int w = cellWidth;
		int h = cellHeight;

		int xLa = catPadding;
		int xRa = xLa + w;
		int xLb = xRa + catPadding;
		int xRb = xLb + w;

		int y = catPadding;
		catLnr0.layout(xLa, y, xRa, y+h);
		catLnr1.layout(xLb, y, xRb, y+h);

		y += h + catPadding;
		catLnr2.layout(xLa, y, xRa, y+h);
		catLnr3.layout(xLb, y, xRb, y+h);

		y += h + catPadding;
		catLnr4.layout(xLa, y, xRa, y+h);
		catLnr5.layout(xLb, y, xRb, y+h);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		this.initParts();	// The children can be looked up by findViewById() from here on.
		
		if (curOrientation != BloombergHelper.getInstance().getScreenOrientation()) {
			curOrientation = BloombergHelper.getInstance().getScreenOrientation();
			adjustLayout(curOrientation);
		}
		
		prevMeasureSpecW = widthMeasureSpec;
		prevMeasureSpecH = heightMeasureSpec;
		// The spec's mode is ignored, so the view always takes the full size the parent offers,
		// whatever the mode.
		final int parentHeight = MeasureSpec.getSize(heightMeasureSpec);
		final int parentWidth = MeasureSpec.getSize(widthMeasureSpec);

		this.prevMeasuredW = parentWidth;
		this.prevMeasuredH = parentHeight;
		this.setMeasuredDimension(parentWidth, parentHeight);
		
		calculateSize(parentWidth, parentHeight);

		// All children get the same exact size so that they stay aligned in the grid.
		int wSpec = MeasureSpec.makeMeasureSpec(cellWidth, MeasureSpec.EXACTLY);
		int hSpec = MeasureSpec.makeMeasureSpec(cellHeight, MeasureSpec.EXACTLY);
		catLnr0.measure(wSpec, hSpec);
		catLnr1.measure(wSpec, hSpec);
		catLnr2.measure(wSpec, hSpec);
		catLnr3.measure(wSpec, hSpec);
		catLnr4.measure(wSpec, hSpec);
		catLnr5.measure(wSpec, hSpec);
		
		if (layoutDirty) {
			layoutDirty = false;
		}
	}

	
	/**
	 * Looks up only the fields that are still null, so an id missing from the layout leaves its
	 * field null.
	 */
	private void initParts() {
		if (this.catLnr0 == null)
			this.catLnr0 = (RelativeLayout) findViewById(R.id.catLnr0);
		if (this.catLnr1 == null)
			this.catLnr1 = (RelativeLayout) findViewById(R.id.catLnr1);
		if (this.catLnr2 == null)
			this.catLnr2 = (RelativeLayout) findViewById(R.id.catLnr2);
		if (this.catLnr3 == null)
			this.catLnr3 = (RelativeLayout) findViewById(R.id.catLnr3);
		if (this.catLnr4 == null)
			this.catLnr4 = (RelativeLayout) findViewById(R.id.catLnr4);
		if (this.catLnr5 == null)
			this.catLnr5 = (RelativeLayout) findViewById(R.id.catLnr5);
	}

	private void adjustLayout(int newOrientation) {
		// Nothing to adjust here.
	}
	
	/**
	 * Three horizontal and four vertical gaps come out before dividing, so for 800x600 a cell is
	 * (800-24)/2 = 388 by (600-32)/3 = 189. The remainder from the integer division is left empty
	 * at the right and bottom edges.
	 */
	private void calculateSize(final int parentWidth, final int parentHeight) {
		this.cellWidth = (parentWidth - catPadding*3) / numCols;
		this.cellHeight = (parentHeight - catPadding*4) / numRows;
	}
	
	
	/**
	 * The next onMeasure resets this flag to false, and it has no other effect there.
	 */
	public void markLayoutDirty(boolean dirty) {
		this.layoutDirty = dirty;
	}
}
