/*
 * Draws a pie chart whose slice sizes come from element values and whose colors come from each
 * element's change, with an optional center disc for a main element. It also routes touches and
 * D-pad keys to per-element click listeners. setData turns values into negative sweep angles,
 * merges narrow slices into a synthetic others slice, and builds the wrapper list that drawing,
 * touch handling and key navigation share. onDraw builds the layout on the first draw and stores
 * each slice's angle range and each label's hit rectangle in its wrapper, so hit-testing and
 * directional selection depend on a prior draw. Focus sets the initial selection, arrow keys move
 * it between label rectangles by proximity, and the selected label is drawn in orange.
 */
package com.torlelor.android.tablet.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.torlelor.android.tablet.R;
import com.torlelor.android.tablet.util.BloombergHelper;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class PieChartView extends ImageView {

	/**
	 * Quadrant codes returned by getSide for a label's mid-angle; drawLabel uses them to push text
	 * outward from the circle, and also tests the raw values 1 and 3 to choose right-side label
	 * widths.
	 */
	private static final int TOP_LEFT = 0;
	private static final int TOP_RIGHT = 1;
	private static final int BOTTOM_LEFT = 2;
	private static final int BOTTOM_RIGHT = 3;
	
	/**
	 * Threshold in degrees of sweep, negative because getProcentOfPie yields negative angles; a
	 * slice whose angle lies above it, i.e. narrower than 20 degrees, is merged into the others
	 * slice.
	 */
	private static final int OTHERS_PROCENT = -20;
	
	/**
	 * Formats each element's change with exactly two decimals, e.g. 1.5 becomes "1.50".
	 */
	private final DecimalFormat dfDecimal2 = new DecimalFormat("0.00");

	/**
	 * Optional center element drawn as the inner disc; every direction search also treats it as a
	 * candidate.
	 */
	private PieChartUIElement mainItem;
	public PieChartElement mainPieChartElement;
	private PieChartElement.OnClickItemListner onClickItemListner;
	/**
	 * Wrappers of the visible slices in drawing order, null after setData(null); drawing, touch
	 * and key handling all read it.
	 */
	private ArrayList<PieChartUIElement> list;
	/**
	 * Element drawn in orange and activated by Enter; changed by focus and arrow keys.
	 */
	private PieChartUIElement selectedElement = null;

	public ArrayList<PieChartElement> pieChartElements;

	private Paint paintBlack;
	private Paint paintWhite;
	private Paint paintGray;
	private Paint paintOrange;
	private PieChartData pieChartData;
	/**
	 * Start angle of each slice from the last draw, used for the white separator lines.
	 */
	private ArrayList<Float> listArc;
	/**
	 * Sum of all input values, the divisor in getProcentOfPie.
	 */
	private double sum;

	/**
	 * Eleven colors that getPaintFor indexes by clamped change, from index 0 at -5 or below to
	 * index 10 at 5 or above; this initializer runs after the superclass constructor, so
	 * getResources() is usable.
	 */
	private int[] DEF_PAINTS = {
			getResources().getColor(R.color.graph_color_0),
			getResources().getColor(R.color.graph_color_1),
			getResources().getColor(R.color.graph_color_2),
			getResources().getColor(R.color.graph_color_3),
			getResources().getColor(R.color.graph_color_4),
			getResources().getColor(R.color.graph_color_5),
			getResources().getColor(R.color.graph_color_6),
			getResources().getColor(R.color.graph_color_7),
			getResources().getColor(R.color.graph_color_8),
			getResources().getColor(R.color.graph_color_9),
			getResources().getColor(R.color.graph_color_10),
	};

	public PieChartView(Context context, AttributeSet attrs) {
		super(context, attrs);

		createPaints();
	}

	/**
	 * Receives clicks on the synthetic others slice, because that element is created inside
	 * setData rather than by the caller.
	 */
	public void setOnClickItemListnerForOthers(PieChartElement.OnClickItemListner onClickItemListner) {
		this.onClickItemListner = onClickItemListner;
	}
	
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only the press is handled; slices are tested first, in list order, and the first label
		// or wedge hit wins.
		if (event.getAction() == MotionEvent.ACTION_DOWN && list != null) {

			for (PieChartUIElement i : list) {
				if (i.isLabelTouched(event.getX(), event.getY())
						|| i.isAreaTouched(event.getX(), event.getY())) {
					onClick(i);
					return true;
				}
			}

			// The center item reacts only to its label rectangle, not its disc, and calls its own
			// listener directly, so the others listener never applies to it.
			if (mainItem != null) {
				if (mainItem.isLabelTouched(event.getX(), event.getY()) && mainItem.item.onClickItemListner != null) {
					mainItem.item.onClickItemListner.onClick(mainItem.item);
					return true;
				}
			}
		}
		return super.onTouchEvent(event);
	}
	
	@Override
	protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
		// Gaining focus selects the center item if present, else the first slice; losing focus
		// clears the highlight.
		if (gainFocus) {
			if (mainItem != null)
				selectedElement = mainItem;
			else
			if (list!=null && list.size()>0)
				selectedElement = list.get(0);
		}
		else
			selectedElement = null;

		super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A handled key needs invalidate so onDraw repaints the orange highlight on the new
		// selection.
		boolean res = selectItemWithKeyDownEvent(keyCode);
		if (res) {
			invalidate();
			return true;
		}
		else
			return super.onKeyDown(keyCode, event);
	}

	/**
	 * Returns true when the key is consumed. The direction searches read the current selection's
	 * rectangle, so they rely on a selection already set by onFocusChanged.
	 */
	private boolean selectItemWithKeyDownEvent(int keyCode) {
		PieChartUIElement tmp;
		switch (keyCode) {
			// Enter consumes the key even when nothing is selected.
			case KeyEvent.KEYCODE_ENTER:
			case KeyEvent.KEYCODE_DPAD_CENTER:
				if (selectedElement != null)
					onClick(selectedElement);
				return true;
			// If nothing lies in that direction, the selection is kept and the key passes to
			// the superclass. Left and right keep the current selection and consume the key.
			case KeyEvent.KEYCODE_DPAD_DOWN:
				tmp = getFirstElementBelow(selectedElement);
				if (tmp != null) {
					selectedElement = tmp;
					return true;
				}
				break;
			case KeyEvent.KEYCODE_DPAD_UP:
				tmp = getFirstElementAbove(selectedElement);
				if (tmp != null) {
					selectedElement = tmp;
					return true;
				}
				break;
			case KeyEvent.KEYCODE_DPAD_LEFT:
				tmp = getFirstElementLeft(selectedElement);
				if (tmp != null)
					selectedElement = tmp; //not in all directions there is another element
				return true;
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				tmp = getFirstElementRight(selectedElement);
				if (tmp != null)
					selectedElement = tmp; //not in all directions there is another element
				return true;
		}
		return false;
	}

	private void onClick(PieChartUIElement item) {
		// The others slice goes to the view-level listener when one is set; otherwise, and for
		// every normal slice, the element's own listener is called if present.
		if(item.isOthers && onClickItemListner!=null) {
			onClickItemListner.onClick(item.item);
		}
		else
		if (item.item.onClickItemListner != null)
			item.item.onClickItemListner.onClick(item.item);			
	}

	/**
	 *
	 *        X
	 *        |
	 *        |
	 *        XX
	 *        |
	 *        |
	 *        X
     *
     * Return:
     *  The first element we find when we travers elements from the bottom to the top.
	 * @param el current element
	 * @return the upper element(if there is one) or null
     */
	private PieChartUIElement getFirstElementAbove(PieChartUIElement el) {
		PieChartUIElement ret = null;
		float minDy = 0, minDx = 0;

		// Candidates are the slices plus the center item, gathered in a local list so the shared
		// field stays unchanged.
		ArrayList<PieChartUIElement> list = new ArrayList<PieChartUIElement>();
		list.addAll(this.list);
		if (mainItem != null)
			list.add(mainItem);

		for (PieChartUIElement pe : list) {
			if (el != pe && pe.startY < el.startY) {
				
				// ny is the candidate's bottom edge, so dy is the gap up to the current top and
				// can be negative when rectangles overlap; e.g. current top 300 with candidate
				// bottoms 270 and 220 gives dy 30 and 80, so the first wins.
				float ny = pe.startY + (pe.endY - pe.startY) ;
				float dy = el.startY - ny ;
				float dx = (float)Math.abs(pe.startX - el.startX);
				
				//not the first one, lower than the minimum OR at the same dist but with lowest dX?
				if (ret == null || minDy > dy || (minDy == dy && dx < minDx)) { 
					ret = pe;
					minDy = dy;
					minDx = dx;
				}
			}
		}
		return ret;
	}

	/**
	 *
	 *        X
	 *        |
	 *        |
	 *        XX
	 *        |
	 *        |
	 *        X
	 *
	 *        Return:
     *        The first element we find when we travers elements from the top to the bottom.
	 * @param el current element
	 * @return the lower element(if there is one) or null
     */
	private PieChartUIElement getFirstElementBelow(PieChartUIElement el) {
		PieChartUIElement ret = null;
		float minDy = 0, minDx = 0;

		ArrayList<PieChartUIElement> list = new ArrayList<PieChartUIElement>();
		list.addAll(this.list);
		if (mainItem != null)
			list.add(mainItem);

		for (PieChartUIElement pe : list) {
			if (el != pe && pe.startY > el.startY) {
				
				float dx = Math.abs(pe.startX - el.startX);
				// Unlike the upward search, dy compares top edges, e.g. tops 300 and 340 give 40;
				// equal dy goes to the smaller horizontal offset.
				float dy = pe.startY - el.startY ;

				//not the first one, lower than the minimum OR at the same dist but with lowest dX?
				if (ret == null || minDy > dy || (minDy == dy && minDx > dx)) { 
					ret = pe;
					minDy = dy;
					minDx = dx;
				}
			}
		}
		return ret;
	}

	/**
	 *
	 *     X   X
	 *      X X
	 *     O  X
	 *      X X
	 *     X  X
	 *
	 * The nearest element found by the smallest flight distance to the first element's center
     * @param el current element
	 * @return to middle point left element
     */
	private PieChartUIElement getFirstElementLeft(PieChartUIElement el) {
		// Starting at -1 is harmless because ret == null short-circuits the first comparison.
		float minD = -1;
		PieChartUIElement ret = null;

		/**
		 * If there is element into the same row(faster to find without sqrt),
		 * this will be the result.
		 */
		float minHDist = 0; 
		boolean minSameRow = false;

		/**
		 * Elements center height ( ceil(height/2), just for convenient by
		 * decimal part)
		 */
		float cx = el.startX, 
			cy = el.startY + (float)Math.ceil((el.endY - el.startY) / 2f);
		
		ArrayList<PieChartUIElement> list = new ArrayList<PieChartUIElement>();
		list.addAll(this.list);
		if (mainItem != null)
			list.add(mainItem);

		for(PieChartUIElement pe : list) {			
			if (el != pe && pe.startX < el.startX) {
				float nx, ny, d;
				
				// Same row means the candidate's top lies strictly within 5 px of the current top;
				// tops 300 and 304 match, 300 and 305 do not.
				boolean sameRow = (el.startY - 5 < pe.startY && 
									el.startY + 5 > pe.startY) ? true : false;
				
				//if we find one in the same row, the other, not in the same row
				//cannot influence the choice
				if (minSameRow && !sameRow)
					continue;

				// Once a same-row candidate exists, the one with the smallest horizontal gap wins,
				// replacing any earlier diagonal pick.
				if (minSameRow) {
					//if other in the same row check which one dist is lowest
					float hDist = el.startX - pe.startX;
					if (hDist < minHDist) { //lower dist?
						ret = pe;
						minHDist = hDist;						
					}
				}
				else
					//if current is in the same row
					if (sameRow) {
						ret = pe;
						minSameRow = true;
						minHDist = el.startX - pe.startX;
					}
					else {
						//set centerr by floor
						nx = pe.startX;
						// Distance runs from the current left-edge midpoint to the candidate's
						// left-edge midpoint.
						ny = pe.startY + (float)Math.floor((pe.endY - pe.startY) / 2f);

						//calc hyp between this el center and the current
						d = (float)Math.sqrt((cx - nx) * (cx - nx) + (cy - ny) * (cy - ny));

						//lowest dist?
						if (ret == null || d < minD) { // the lowes
							ret = pe;
							minD = d;
						}
					}
			}
		}
		return ret;
	}

	/**
	 *
	 *     X   X
	 *      X X
	 *     X  O
	 *      X X
	 *     X  X
	 *
	 * The nearest element found by the smallest flight distance to the first element's center
	 * @param el current element
	 * @return to middle point right element
	 */
	private PieChartUIElement getFirstElementRight(PieChartUIElement el) {
		float minHDist = 0;
		boolean minSameRow = false;
		PieChartUIElement ret = null;

		// The reference point is the current right-edge midpoint, since startX plus width equals
		// endX.
		float cx = el.startX + (el.endX - el.startX), 
				cy = el.startY + (el.endY - el.startY) / 2f, 
				nx, ny, 
				minD = 0;

		ArrayList<PieChartUIElement> list = new ArrayList<PieChartUIElement>();
		list.addAll(this.list);
		if (mainItem != null)
			list.add(mainItem);

		for(PieChartUIElement pe : list) {			
			// Candidates may start up to 5 px left of the current right edge, so labels that
			// slightly overlap it still count.
			if (el != pe && pe.startX >= el.startX + (el.endX - el.startX) - 5) {
				float d, hDist;
				
				boolean sameRow = (el.startY  - 5 < pe.startY && 
						   el.startY  + 5 > pe.startY) ? true : false;
				
				if (minSameRow && !sameRow)
					continue;

				if (minSameRow) {
					// Measuring from the current left edge instead of the right gives the same
					// ordering among same-row candidates.
					hDist = pe.startX - el.startX;
					if (hDist < minHDist) { // the nearest?
						ret = pe;
						minHDist = hDist;						
					}
				}
				else
					if (sameRow) {
						ret = pe;
						minSameRow = true;
						minHDist = pe.startX - el.startX;
					}
					else {
						nx = pe.startX;
						ny = pe.startY + (pe.endY - pe.startY) / 2f;
						// Distance from the current right-edge midpoint to the candidate's
						// left-edge midpoint.
						d = (float)Math.sqrt((cx - nx) * (cx - nx) + (cy - ny) * (cy - ny));

						if (ret == null || d < minD) { // the nearest?
							ret = pe;
							minD = d;
						}
						//lowest dist?
						if (ret == null || d < minD) { // the lowes
							ret = pe;
							minD = d;
						}
					}
			}
		}
		return ret;
	}
	
	private void createPaints() {
		// The white, gray and orange paints get a text size from the helper's px2sp(12), because
		// they draw label and percent text; black only gets a color and antialiasing.
		paintWhite = new Paint();
		paintWhite.setColor(getResources().getColor(R.color.solid_white));
		paintWhite.setTextSize(BloombergHelper.getInstance().px2sp(12));
        paintWhite.setAntiAlias(true);

        paintBlack = new Paint();
        paintBlack.setColor(getResources().getColor(R.color.solid_black));
        paintBlack.setAntiAlias(true);

        paintGray = new Paint();
        paintGray.setColor(getResources().getColor(R.color.solid_gray));
        paintGray.setTextSize(BloombergHelper.getInstance().px2sp(12));
        paintGray.setAntiAlias(true);

        paintOrange = new Paint();
        paintOrange.setColor(getResources().getColor(R.color.solid_orange));
        paintOrange.setTextSize(BloombergHelper.getInstance().px2sp(12));
        paintOrange.setAntiAlias(true);
	}


	public void setData(ArrayList<PieChartElement> list) {
		// Neither this nor setMainItem calls invalidate, so the caller must request a redraw.
		pieChartElements = list;

		if (list != null) {
			// sum must be complete before the next loop, because getProcentOfPie divides by it.
			sum = 0;
			for (PieChartElement val : list) {
				sum += val.value;
			}

			this.list = new ArrayList<PieChartUIElement>();

			float othersArc = 0;
			float othersValue = 0;

			for (PieChartElement el : list) {
				float arc = getProcentOfPie(el.value);

				// Example: values 50, 30, 10, 5, 5 give -180, -108, -36, -18 and -18; both -18
				// slices merge into others with arc -36 and value 10, leaving three visible
				// slices.
				if (arc > OTHERS_PROCENT) {
					othersArc += arc;
					othersValue += el.value;
				}
				else
					this.list.add(new PieChartUIElement(el));
			}

			// If others already exceed 20 degrees and more than three slices remain, the
			// smallest-valued slice also moves into others; only its value is added, not its arc.
			// In the example above three remain, so none moves.
			if(othersArc < OTHERS_PROCENT && this.list.size() > 3) {
				PieChartUIElement min = this.list.get(0);
				for(PieChartUIElement el : this.list) {
					if(min.item.value>el.item.value) {
						min = el;
					}
				}

				this.list.remove(min);

				othersValue += min.item.value;
			}

			// The others slice is appended last with change -100.0, and only when the merged angle
			// is nonzero.
			if (othersArc != 0) {
				PieChartElement el = new PieChartElement(getResources().getString(R.string.others), othersValue, -100.0);
				PieChartUIElement item = new PieChartUIElement(el);
				item.isOthers = true;
				
				this.list.add(item);
			}
		}
		else
			this.list = null;
	}

	public void setMainItem(PieChartElement mainItem) {
		this.mainPieChartElement = mainItem;
		// A fresh wrapper has a zero hit rectangle until the next draw fills it.
		if (mainItem != null)
			this.mainItem = new PieChartUIElement(mainItem);
		else
			this.mainItem = null;
    }

	private float getProcentOfPie(double value) {
		// Negation makes slices run counter-clockwise on screen from the 3 o'clock position; e.g.
		// value 25 of a sum of 100 gives -90.
		return  (float) (360 * value / -sum);
	}

	public static PointF getPointOnEllipse(RectF e , float angleInDeg) {
		// The radius is half the width, so the point lies on a circle even for a non-square
		// rectangle; y grows downward, so for a rectangle from (220,120) to (580,480), -90 degrees
		// gives (400,120).
		float rads = (float) (angleInDeg * (Math.PI / 180)); // = 2Pi / 360
		float radius = e.width() / 2;

		float x = (float) (e.centerX() + radius * Math.cos(rads));
		float y = (float) (e.centerY() + radius * Math.sin(rads));
		return new PointF(x, y);
	}

	private void drawLabel(Canvas canvas, float start, float arc, PieChartUIElement item, RectF rect) {
		// The label anchors at the slice's mid-angle on the circle edge; start 0 and arc -90 give
		// -45, the upper-right quadrant.
		float sideArc = start + arc/2;
		
        PointF labelPoint = getPointOnEllipse(rect, sideArc);

        int type;

		float labelWidth;
		float x = labelPoint.x, y = labelPoint.y;

		type = getSide(sideArc);

		// Right-side labels may use 95% of the room to the view's right edge, left-side labels 90%
		// of the room to its left edge.
		if (type == 3 || type == 1)
			labelWidth = (float)((getWidth() - x)*0.95);
		else
			labelWidth = x*0.9f;

		String procent = dfDecimal2.format(item.item.change);
		String str = truncateToWidth(item.item.label, labelWidth, paintWhite);

        float w1 = paintWhite.measureText(str);
        float w2 = paintWhite.measureText(procent);
        float width = Math.max(w1, w2);

        // hUp lifts the two-line block above the anchor for top quadrants; hDn drops the first
        // baseline below it for bottom quadrants.
        float hUp = paintWhite.descent() + paintGray.descent() - paintGray.ascent();
        float hDn = -paintWhite.ascent();
        int f = 3;
        switch(type) {
        	case TOP_LEFT:
        		x = x - 7 - width;
        		y = y - hUp;
        		break;
        	case TOP_RIGHT:
        		x = x + 8;
        		y = y - f - hUp;
        		break;
        	case BOTTOM_LEFT:
        		x = x - 7 - width - f;
        		y = y + f + hDn;
        		break;
        	case BOTTOM_RIGHT:
        		x = x + 5;
        		y = y + f + hDn;
        		break;
        }

        // Baseline of the second line, which carries the change percent.
        float y2 = y + paintWhite.descent() - paintGray.ascent();

		//Highlight selected element
        canvas.drawText(str, x, y, (this.selectedElement == item) ? paintOrange : paintGray);
        if(!item.isOthers)
        	canvas.drawText(procent + "%", x, y2, paintWhite);

        // The hit rectangle is 20 px tall around the first baseline and as wide as the wider line;
        // touch and arrow-key navigation both read it.
        item.setArea(x, y - 10, x + width, y + 10);
    }

	private void drawLabel(Canvas canvas, PieChartUIElement item, RectF rect) {
		float x  = rect.centerX();
		float y  = rect.centerY();

		float w1;
		float w2;
		// Center label width is limited to 90% of the inner disc's diameter.
		float labelWidth = (pieChartData.getIntoRight() - pieChartData.getIntoLeft()) * 0.9f;

		String procent = dfDecimal2.format(item.item.change);
		String str = truncateToWidth(item.item.label, labelWidth, paintWhite);

        w1 = paintWhite.measureText(str);
        w2 = paintWhite.measureText(procent);

		//Highlight selected element
        canvas.drawText(str, x - w1/2, y - BloombergHelper.getInstance().px2sp(7), (this.selectedElement == item) ? paintOrange : paintGray);
        if(procent.length() > 0)
        	canvas.drawText(procent + "%", x - w2/2, y + BloombergHelper.getInstance().px2sp(7), paintWhite);

        // The hit rectangle spans twice the label width, centered on the disc.
        item.setArea(x - w1, y - 13, x + w1, y + 7);
    }

	private String truncateToWidth(String str, float width, Paint paint) {
		if (str == null || str.length() == 0)
			return "";

		boolean deleted = false;
		// Removes two characters per pass and stops once two or fewer remain, so the result can
		// still exceed the width; e.g. "ABCDE" shrinks to "ABC", then "A", and "A." is returned.
		while( paint.measureText(str)>width) {
			if (str.length() - 2 > 0)
				str = str.substring(0, str.length() - 2);
			else
				break; // cannot be shortened any further
			
			deleted = true;
		}

		return (deleted) ? str+"." : str;
    }

	public Paint getPaintFor(PieChartUIElement item) {
		// A new Paint is created per call, so each draw allocates one per slice.
		Paint paint = new Paint();
		paint.setAntiAlias(true);

		if (item.isOthers) {
			paint.setColor(getResources().getColor(R.color.graph_color_others));
		}
		else {
			double change = item.item.change;

			//Correct values out of [-5, 5]
			if (change > 5)
				change = 5;
			if (change < -5)
				change = -5;
	
			// Example: change 2.3 gives floor 2 + 5 = index 7; -0.4 gives floor -1 + 5 = 4; -7
			// clamps to -5, giving 0.
			int colPos = (int) (Math.floor(change) + 5);
			paint.setColor(DEF_PAINTS[colPos]);
		}
		
		return paint;
	}

	private int getSide(float arc) {
		// Angles are negative values from getProcentOfPie; -45 gives TOP_RIGHT, -200 gives
		// BOTTOM_LEFT, and anything at or below -270 or above 0 gives BOTTOM_RIGHT.
		return (arc <= 0 && arc > -90) ? TOP_RIGHT :
				(arc <= -90 && arc > -180) ? TOP_LEFT :
						(arc <= -180 && arc > -270) ? BOTTOM_LEFT :
						BOTTOM_RIGHT;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (list != null) {
			// The layout is computed from the size at the first draw and reused, so later size
			// changes keep the first geometry.
			if (pieChartData == null)
				pieChartData = new PieChartData(getHeight(), getWidth());

			RectF background = new RectF(
					pieChartData.getLeft(),
					pieChartData.getTop(),
					pieChartData.getRight(),
					pieChartData.getBottom());

			// A white full disc lies behind slices drawn 1.5 px inset, so it shows as an outline.
			canvas.drawArc(background, 0, 360, true, paintWhite);

			RectF intoRectF = new RectF(
					pieChartData.getLeft() + 1.5f,
					pieChartData.getTop() + 1.5f,
					pieChartData.getRight() - 1.5f,
					pieChartData.getBottom() - 1.5f);

			RectF mainRectF = new RectF(
					pieChartData.getIntoLeft(),
					pieChartData.getIntoTop(),
					pieChartData.getIntoRight(),
					pieChartData.getIntoBottom());

			float prevArc = 0;
			listArc = new ArrayList<Float>();
			for (PieChartUIElement item : list) {
				// Each start angle is recorded before advancing, so separator lines fall on slice
				// boundaries.
				listArc.add(prevArc);

				float arc = getProcentOfPie(item.item.value);
				// Stores the angle range and rings for isAreaTouched; the end is below the start
				// because arcs are negative.
				item.setArc(prevArc, prevArc + arc, intoRectF, mainRectF);
				canvas.drawArc(intoRectF, prevArc, arc, true, getPaintFor(item));
				drawLabel(canvas, prevArc, arc, item, intoRectF);
				prevArc += arc;
			}

			PointF point;
			// Separators are drawn after every wedge so no wedge covers them.
			for(float angle : listArc) {
				point = getPointOnEllipse(intoRectF, angle);
				canvas.drawLine(point.x, point.y, intoRectF.centerX(), intoRectF.centerY(), paintWhite);
			}

			if (mainItem != null) {
				RectF mainIntoRectF = new RectF(
						pieChartData.getIntoLeft() + 1.5f,
						pieChartData.getIntoTop() + 1.5f,
						pieChartData.getIntoRight() - 1.5f,
						pieChartData.getIntoBottom() - 1.5f);

				// A white disc followed by a colored disc inset 1.5 px gives the center item a
				// white rim over the slice centers.
				canvas.drawArc(mainRectF, 0, 360, true, paintWhite);
				canvas.drawArc(mainIntoRectF, 0, 360, true, getPaintFor(mainItem));
				drawLabel(canvas, mainItem, mainIntoRectF);
			}
		}
	}

	/**
	 * Outer circle diameter is 60% and inner 30% of the shorter side, both centered; e.g. 800x600
	 * gives an outer rectangle from 220,120 to 580,480 and an inner one from 310,210 to 490,390.
	 */
	class PieChartData {
		private int height;
		private int width;
		private int marginV;
		private int marginH;
		private int marginIntoV;
		private int marginIntoH;

		public PieChartData(int height, int width) {
			this.height = height;
			this.width = width;

			int side = (height>width)?width:height;
			marginH = (width - (int)(side*0.6)) / 2;
			marginV = (height - (int)(side*0.6)) / 2;
			marginIntoH = (width - (int)(side*0.3)) / 2;
			marginIntoV = (height - (int)(side*0.3)) / 2;
		}

		public float getLeft() { return marginH; }
		public float getTop() { return marginV; }
		public float getRight() { return width - marginH; }
		public float getBottom() { return height - marginV; }

		public float getIntoLeft() { return marginIntoH; }
		public float getIntoTop() { return marginIntoV; }
		public float getIntoRight() { return width - marginIntoH; }
		public float getIntoBottom() { return height - marginIntoV; }
	}

	/**
	 * Pairs an element with geometry from the last draw: the label hit rectangle filled by
	 * drawLabel, and the slice's angle range and rings filled by setArc.
	 */
	class PieChartUIElement {
		public PieChartElement item;
		public boolean isOthers = false;

		private float startX, startY, endX, endY;

		private float startArc, endArc;
		private RectF outRect, inRect;

		/**
		 * Slack in pixels added on every side of the label rectangle by isLabelTouched.
		 */
		private static final int dt = 10;

		public PieChartUIElement(PieChartElement item) {
			this.item = item;
		}

		public void setArea(float startX, float startY, float endX, float endY) {
			this.startX = startX;
			this.startY = startY;
			this.endX = endX;
			this.endY = endY;
			
		}

		public void setArc(float starArc, float endArc, RectF outRect, RectF inRect) {
			this.startArc = starArc;
			this.endArc = endArc;
			this.outRect = outRect;
			this.inRect = inRect;
		}

		public boolean isLabelTouched(float x, float y) {
			// Writes an info log line each time a wrapper is tested.
			Log.i("PieChartView", "label: " + item.label);
			return (x > startX - dt && x < endX + dt && y > startY - dt && y < endY + dt);
		}

		public boolean isAreaTouched(float x, float y) {
			// Works on a copy so outRect is not shrunk, and requires setArc to have run, which
			// onDraw does.
			RectF out = new RectF(outRect);
			float dt = 4;
			float step = 2;

			// Each pass shrinks the ring by 4 px per side before sampling, so the outer edge
			// itself is never sampled, and passes stop once the top reaches the inner disc.
			while(out.top < inRect.top) {
				out.bottom -= dt;
				out.left += dt;
				out.right -= dt;
				out.top += dt;

				// Samples every 2 degrees from the start angle down to the end angle and accepts a
				// touch within 3 px of a sample; a -36 degree slice gives 18 samples per ring.
				for(float i = startArc; i > endArc ; i = i - step) {
					PointF point = getPointOnEllipse(out, i);
					if ( x > point.x - 3 && x < point.x + 3 &&
						 y > point.y - 3 && y < point.y + 3	)
						return true;
				}
			}

			return false;
		}
	}
}
