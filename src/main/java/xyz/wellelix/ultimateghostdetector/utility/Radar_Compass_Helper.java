package xyz.wellelix.ultimateghostdetector.utility;

import android.app.Activity;
import android.view.View;
import android.view.animation.RotateAnimation;

public class Radar_Compass_Helper {

    private int present_degrees;
    private boolean is_visible = true;
    private boolean ready;
    private int azimuth;
    private int pitch;
    private int roll;
    
    private Activity mActivity;
    
    private View radar_compass;
    
    private RotateAnimation rotateAnimation;
    
    public Radar_Compass_Helper(View radar_compass, Activity mActivity) {
   
        this.radar_compass      = radar_compass;
        this.mActivity          = mActivity;

        ready = true;
        this.radar_compass.setLayerType(View.LAYER_TYPE_HARDWARE, null);
    }

    public void setVisible(boolean is_visible) {
    
        this.is_visible = is_visible;
        if (is_visible) radar_compass.setVisibility(View.VISIBLE);
        else 		    radar_compass.setVisibility(View.INVISIBLE);
    }

    public void updateRotation(float[] values) {
    
        if (ready) {
            // get the angle around the z-axis rotated
            final int local_present_degrees;
            final int local_azimuth;

            azimuth        = Math.round(values[0]);
            
            // Math.round gives a whole degree, and negative headings are shifted into 0..360, so
            // -30 becomes 330.
            if (azimuth < 0) azimuth = 360 + azimuth;
                
            local_azimuth = azimuth;
            local_present_degrees = present_degrees;
                
	        // Near the 0/360 boundary, rotate directly instead of animating the long way round.
	        if (local_present_degrees < -300 && local_present_degrees >= -360 && local_azimuth >= 0 && local_azimuth < 50) {
	        	// The view is turned straight to the heading with no animation, and
	        	// present_degrees is not changed in this branch. The kept turn is cleared first,
	        	// or the rotation would add to it.
	        	radar_compass.clearAnimation();
	        	radar_compass.setRotation(-local_azimuth);
	        } else if (local_present_degrees <= 0 && local_present_degrees > -50 && local_azimuth > 300 && local_azimuth <= 360) {
	        	radar_compass.clearAnimation();
	        	radar_compass.setRotation(-local_azimuth);
	        } else {
	        	// The dial turns against the heading, so an azimuth of 90 is shown as a rotation
	        	// of -90.
	        	onNewSmoothedDegreesToNorth(-azimuth);
	        }
        }
    }

    private void onNewSmoothedDegreesToNorth(int degree_to_go) {

        if (is_visible) {
            // Each animation starts from the last animated target and pivots on the view's centre.
            rotateAnimation = new RotateAnimation(present_degrees,
            degree_to_go, RotateAnimation.RELATIVE_TO_SELF, 0.5f,
            RotateAnimation.RELATIVE_TO_SELF, 0.5f);
            rotateAnimation.setDuration(500);
            // Keeps the final angle after the 500 ms animation ends instead of snapping back.
            rotateAnimation.setFillAfter(true);
        
            // The animation is posted to the UI thread, but present_degrees is updated at once on
            // the calling thread.
            mActivity.runOnUiThread(new Runnable() {
                public void run() {
                    // Drops any rotation a north crossing set, so it does not add to the turn.
                    radar_compass.setRotation(0);
                    radar_compass.startAnimation(rotateAnimation);
                }
            });
            present_degrees = degree_to_go;
        } else {
            // While hidden, no animation runs and present_degrees keeps its last value.
            radar_compass.setVisibility(View.INVISIBLE);
        }
    }
}
