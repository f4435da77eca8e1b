package xyz.wellelix.ultimateghostdetector.utility;

import android.view.View;
import android.widget.FrameLayout;

/**The helper For The BarChart **/
public class CustomVerticalBarHelper {

    /** FrameLayout bar **/
    private FrameLayout bar;
    /** scale and height **/
    private float scale;
    private int height;
    /** padding for the vertical bar chart **/
    private int left, right, top, bottom;
    /**view for the vertical bar chart**/
    private View view;

    /**new instance of a custom vertical bar helper**/
    public CustomVerticalBarHelper(FrameLayout bar, View view, float scale, int height){
        this.bar = bar;
        this.scale = scale;
        this.height = height;
        this.view = view;
        top = (int) (1 * this.scale + 0.5f);
        right = top;
        left = right;
        // Bottom padding equal to the full scaled height starts the bar empty. The other sides get
        // one scaled unit.
        bottom = (int) (this.height * this.scale + 0.5f);
        bar.setPadding(left, top, right, bottom);
    }

    /**set the progress of the bar**/
    public void setProgress(int progress) {

        if(progress > 5) {
            // Here the padding grows with progress. With height 100 and progress 40, the bottom
            // padding is 40 * scale px. At 5 or below, 10 percent is used.
            bottom = (int) ((height * progress) / 100 * scale + 0.5f);
            bar.setPadding(left, top, right, bottom);
        } else {
            bottom = (int) ((height * 10) / 100 * scale + 0.5f);
            bar.setPadding(left, top, right, bottom);
        }

    }

}
