package xyz.wellelix.ultimateghostdetector.utility;

import android.graphics.Color;
import android.view.View;
import android.widget.FrameLayout;

/** Helper For The Large Bar Chart **/
public class CustomLargeBarHelper {

    /** FrameLayout bar **/
    private FrameLayout bar;
    /** this is the View **/
    private View view;
    /** scale and width **/
    private float scale;
    private int width;
    /** this is the color red and green **/
    private int red = 0, green = 255;
    /** padding variables **/
    private int left, right, top, bottom;

    /**Construct New Instance Of The Large Bar**/
    public CustomLargeBarHelper(FrameLayout bar, View view, float scale, int width){
        this.bar = bar;
        this.scale = scale;
        this.width = width;
        this.view = view;
        // Scaled and rounded like the other bar helpers: one unit of inset on the left, top and
        // bottom, and the full width on the right.
        top = (int) (1 * this.scale + 0.5f);
        right = (int) (this.width * this.scale + 0.5f);
        left = top;
        bottom = left;
        bar.setPadding(left, top, right, bottom);
    }

    /**Set The Progress Of The Bar**/
    public void setProgress(int progress) {

        // Progress at or below 5 is drawn as a 10 percent fill rather than 5 percent.
        if(progress > 5) {
            right = (int) ((width - (progress * width) / 100) * scale + 0.5f);
            bar.setPadding(left, top, right, bottom);
        } else {
            right = (int) ((width - (10 * width) / 100) * scale + 0.5f);
            bar.setPadding(left, top, right, bottom);
        }

        // The colour moves 5 steps per point from green to red. For example, 0 gives rgb(0,255,0),
        // 50 gives (250,250,0), and 80 gives (255,100,0). Green stays capped at 255 up to progress
        // 49.
        red = progress*5;
        green = 500 - red;
	if (red > 255)
        	red = 255;
	if (green > 255)
        	green = 255;
        view.setBackgroundColor(Color.rgb(red, green, 0));
    }

}
