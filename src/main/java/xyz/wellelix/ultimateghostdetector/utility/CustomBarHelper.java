/*
 * Drives a three-bar horizontal chart by padding. Each bar's right padding is set to the unfilled
 * share of a fixed width, converted to pixels with the scale factor, so a higher progress value
 * leaves less right padding and shows more of the bar. The constructor starts all three bars fully
 * padded. setProgress then recomputes each bar's right padding from a percentage and keeps the
 * thin left, top and bottom edges.
 */
package xyz.wellelix.ultimateghostdetector.utility;

import android.widget.RelativeLayout;

/**The helper For The BarChart **/
public class CustomBarHelper {

    /** padding of bar chart **/
    private int left = 0, right = 0, top = 0, bottom = 0;
    /**bar chart array**/
    private RelativeLayout[] bars;
    /** scale and width **/
    private float scale;
    private int num, width;

    /**new instance of custom bar helper**/
    public CustomBarHelper(RelativeLayout[] bars, int num, float scale, int width) {
        this.num = num;
        this.bars = new RelativeLayout[num];
        this.bars = bars;
        this.scale = scale;
        this.width = width;
        // Edges are 1 unit times scale, rounded by adding 0.5 before the int cast. The right
        // padding starts at the full width.
        top = (int) (1 * this.scale + 0.5f);
        right = (int) (this.width * this.scale + 0.5f);
        left = top;
        bottom = top;
        bars[0].setPadding(left, top, right, bottom);
        bars[1].setPadding(left, top, right, bottom);
        bars[2].setPadding(left, top, right, bottom);

    }

    /**This will set the progress of the bar chart**/
    public void setProgress(int[] progress) {

        if(progress[0] > 5) {
            // The filled share is computed in int arithmetic before scaling: width 100, scale 2
            // and progress 40 give (100 - 40) * 2 + 0.5, cast to 120 px.
            right = (int) ((width - (progress[0] * width) / 100) * scale + 0.5f);
            bars[0].setPadding(left, top, right, bottom);
        } else {
            // Progress of 5 or less is pinned at 5%, so a bar never collapses to nothing. Both
            // arrays need at least three entries.
            right = (int) ((width - (5 * width) / 100) * scale + 0.5f);
            bars[0].setPadding(left, top, right, bottom);
        }

        if(progress[1] > 5) {
            right = (int) ((width - (progress[1] * width) / 100) * scale + 0.5f);
            bars[1].setPadding(left, top, right, bottom);
        } else {
            right = (int) ((width - (5 * width) / 100) * scale + 0.5f);
            bars[1].setPadding(left, top, right, bottom);
        }

        if(progress[2] > 5) {
            right = (int) ((width - (progress[2] * width) / 100) * scale + 0.5f);
            bars[2].setPadding(left, top, right, bottom);
        } else {
            right = (int) ((width - (5 * width) / 100) * scale + 0.5f);
            bars[2].setPadding(left, top, right, bottom);
        }



    }

}
