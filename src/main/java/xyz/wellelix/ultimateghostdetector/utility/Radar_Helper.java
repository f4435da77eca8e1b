/*
 * Places one or two dots on a round radar view from an x/y reading and moves a coloured bar from a
 * field value, in both cases by changing layout padding. The constructor measures the radar and
 * dot sizes once and works out the centring padding and scale factors. updateData and updateBar
 * then turn each reading into padding offsets from those values. setDots picks which dot views
 * later updateData calls show, fade and move.
 */
package xyz.wellelix.ultimateghostdetector.utility;

import android.app.Activity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import xyz.wellelix.ultimateghostdetector.R;

public class Radar_Helper {

    private View radar_dot;
    private View radar_dot_mirror;
    private double factor_x, factor_y;
    private double bar_offset;
    private double color_width;
    private int x, y;
    private int dot_timer = 45;
    private boolean ready                       = false;
    private boolean normalDot                   = true;
    private boolean reverseDot                  = false;
    private int left                            = 0;
    private int top                             = 0;
    private int right                           = 0;
    private int bottom                          = 0;
    private int right_offset                    = 0;
    private int top_offset                      = 0;
    /**
     * Reading units that map to the radar's half-width: factor_x and factor_y are span divided by
     * this, so a distance of 90 reaches the edge.
     */
    private int max                             = 90;
    private Activity  mActivity;
    private FrameLayout  radar_bar;
    private float scale;
    public double span_x;
    public double span_y;
    public double span_dot;
    public double radar_back_height;
    public double radar_back_width;
    public double radar_dot_size;
    private RelativeLayout radar_dot_layout;
    private RelativeLayout radar_dot_layout_mirror;
    private int radar_size;
    private double[] dataLocal = new double[3];
    
    
    public Radar_Helper(View radar_dot, View radar_dot_mirror, RelativeLayout radar_dot_layout, RelativeLayout radar_dot_layout_mirror, FrameLayout radar_bar, Activity mActivity){
    
        this.radar_dot              = radar_dot;
        this.radar_dot_layout       = radar_dot_layout;
        this.radar_dot_mirror       = radar_dot_mirror;
        this.radar_dot_layout_mirror= radar_dot_layout_mirror;
        this.mActivity              = mActivity;
        this.radar_bar              = radar_bar;
        
        initRadar();
    }

    private void initRadar() {

        scale                   = mActivity.getResources().getDisplayMetrics().density;
        // Dimensions come back in pixels, so dividing by density gives whole dp; the spans below
        // stay in dp until padding turns them back into pixels.
        radar_back_width        = (int)(mActivity.getResources().getDimension(R.dimen.radar_size)        / scale);
        radar_back_height       = radar_back_width;
        radar_dot_size          = (int)(mActivity.getResources().getDimension(R.dimen.radar_dot_large)  / scale);
       
        span_x                  = radar_back_width  / 2.0;
        span_y                  = radar_back_height / 2.0;
        span_dot                = radar_dot_size    / 2.0;
      
        // Centring padding in pixels, rounded by the +0.5: a 210 dp radar, a 30 dp dot and density
        // 2 give spans of 105 and 15, so (105 - 15) * 2 = 180 px.
        top                     = (int)((span_y - span_dot) * scale + 0.5);
        right                   = (int)((span_x - span_dot) * scale + 0.5);
        top_offset              = top;
        right_offset            = right;
        left                    = (int)(1 * scale + 0.5f);
        bottom                  = (int)(1 * scale + 0.5f);

        radar_dot_layout.setPadding(left,top,right_offset,bottom);
        
        factor_x                = span_x / max;
        factor_y                = span_y / max;

	    // Bar start and step width as fixed shares of the radar size: a 420 px radar gives 29 *
	    // 420 / 1050 = 11.6 and 47 * 420 / 1050 = 18.8.
	    bar_offset      = (29f * mActivity.getResources().getDimension(R.dimen.radar_size)) / 1050f;
	    color_width     = (47f * mActivity.getResources().getDimension(R.dimen.radar_size)) / 1050f; 
	        
	    ready = true;    
    }

    public void setDots(int dot_type) {
    
        switch(dot_type) {//0 normal, 1 reverse, 2 normal&reverse
            case 0: normalDot = true;   reverseDot = false; break;
            case 1: normalDot = false;  reverseDot = true;  break;
            case 2: normalDot = true;   reverseDot = true;  break;
        }
    }

    public void updateBar(double EMF_value) {
    
        double progress_EMF = EMF_value;
        int offset;
        
        // Readings over 100 are capped, and the int cast turns 0 to 100 into whole steps 0 to 15,
        // so the bar moves in jumps of color_width.
        if (progress_EMF > 100) progress_EMF = 100;

        progress_EMF = (int) (progress_EMF * 0.15); 
         
        // With the 420 px example, a reading of 60 gives step 9 and a left padding of (int)(11.6 +
        // 9 * 18.8) = 180.
        offset = (int) (bar_offset + (progress_EMF * color_width));  
        radar_bar.setPadding(offset, bottom, bottom, bottom);
    }

    public void updateData(float x, float y,float z) {

        if (ready) {
        
	        if (x > 100) { x = 100; }
	        if (y > 100) { y = 100; }
	        if (x < -100){ x = -100; }
	        if (y < -100){ y = -100; }
	        
	        dataLocal[0] = x;
	        dataLocal[1] = y;
	        dataLocal[2] = z;
	        
	        // Calculate angle
	        double angle_rad = Math.atan2(dataLocal[1],dataLocal[0]);
	        // Length is inverted so a stronger reading puts the dot nearer the centre: x = 30, y =
	        // 40 has length 50, so radius 32 and new offsets (19.2, 25.6) at the same angle; a
	        // length above 82 makes the radius negative and puts the dot on the opposite side.
	        double radius = 82 - (Math.sqrt(Math.abs(dataLocal[0]*dataLocal[0]+dataLocal[1]*dataLocal[1])));
	        dataLocal[0] = Math.cos(angle_rad) * (float) radius;
	        dataLocal[1] = (float) radius * Math.sin(angle_rad);

	        // With factor 105 / 90 and density 2, the example gives x = (int)44.8 = 44 and y =
	        // (int)59.7 = 59 pixels.
	        this.x = (int)(dataLocal[0] * factor_x * scale);
	        this.y = (int)(dataLocal[1] * factor_y * scale);
	        
	        if (radius > 83) {
	           if (normalDot)    radar_dot_mirror.setVisibility(View.INVISIBLE);
		       if (reverseDot)   radar_dot_mirror.setVisibility(View.INVISIBLE);
	        }
	           
	        else{	           
                if (normalDot)   radar_dot.setVisibility(View.VISIBLE);
                if (reverseDot)  radar_dot_mirror.setVisibility(View.VISIBLE);
                
                // Each reading shows the chosen dots and fades them over 1500 ms; fill-after keeps
                // them transparent until the next reading restarts the fade.
                AlphaAnimation animation = new AlphaAnimation(1f, 0f);
                
                animation.setStartTime(500); 
                animation.setDuration(1500);
                animation.setFillAfter(true); 
            
                if (normalDot)  radar_dot.startAnimation(animation);
                if (reverseDot) radar_dot_mirror.startAnimation(animation);
            	   
            }
            
            // Both layouts start from the initRadar centring padding: the normal dot takes y off
            // its top and x off its right padding, and the mirror layout takes the same amounts
            // off its bottom and left.
            if (normalDot)  radar_dot_layout.setPadding(         left, top_offset-this.y, right_offset-this.x, bottom);
            if (reverseDot) radar_dot_layout_mirror.setPadding(right_offset-this.x,bottom, left, top_offset-this.y);
        }
    }
}
