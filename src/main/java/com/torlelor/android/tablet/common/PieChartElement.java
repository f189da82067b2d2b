/*
 * Data for one pie-chart slice: a label, a value, a change figure, and an optional click callback.
 */
package com.torlelor.android.tablet.common;

public class PieChartElement {
   public String label;
   public double value;
   public double change;
   
   /**
    * Null until setOnClickItemListner is called or the public field is assigned directly.
    */
   public OnClickItemListner onClickItemListner;
   
   public PieChartElement(String label, double value, double change){
	   this.label = label;
	   this.value = value;
	   this.change = change;
   }
   
   /**
    * Set an click item listner
    * @param onClickItemListner
    */
   public void setOnClickItemListner(OnClickItemListner onClickItemListner){
	   this.onClickItemListner = onClickItemListner;
   }
   
   /**
    * The Interface to register on PieChartElement
    */
   public interface OnClickItemListner {
		/**
		 * Passes the clicked element itself, so one listener can serve several slices.
		 */
		public void onClick(PieChartElement item);
	}

}
