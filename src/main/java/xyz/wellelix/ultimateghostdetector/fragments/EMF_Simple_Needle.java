/*
 * Draws a reading as a needle gauge with an LED strip. Each updateData call caps the reading at
 * 150 and maps it linearly to a needle angle from −46 to 36 degrees. It then animates the needle
 * from the last angle and chooses one of seven LED drawables by thresholds. currentDegree carries
 * the end angle from one rotation to the next so that each animation starts where the previous one
 * stopped.
 */
package xyz.wellelix.ultimateghostdetector.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import xyz.wellelix.ultimateghostdetector.R;

public class EMF_Simple_Needle extends Fragment {

    private Activity mActivity;
    private Context mContext;

    private ImageView needle;
    private ImageView leds;

    /**
     * Angle of the last rotation and the start of the next. It starts at 0, so the first call to
     * −46 animates from 0.
     */
    private int currentDegree;

    private int rotation;

    private boolean ready = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.emf_simple_needle, container, false);

        init();
        findViews(view);

        return view;
    }

    private void init(){
        mActivity = getActivity();
        mContext = mActivity.getApplicationContext();
    }

    private void findViews(View view){
        needle = view.findViewById(R.id.needle);
        leds = view.findViewById(R.id.leds);

        // Resting position, the angle updateData gives for a reading of 0.
        rotateNeedle(-46);

        ready = true;
    }

    public void updateData(double data){
        if(ready) {
            // Only the top is capped; a negative reading turns the needle below −46.
            if (data > 150) {
                data = 150;
            }

            // e.g. 100 gives (int) 55.3 − 46 = 9, and 150 gives 82 − 46 = 36.
            rotation = ((int) (0.553 * data)) - 46;
            rotateNeedle(rotation);

            // Thresholds run in ascending order, so the first one the reading is below wins; 149
            // and above, including the capped 150, show led_bar_6.
            if (data < 15) {
                leds.setBackgroundResource(R.drawable.led_bar_off);
            } else if (data < 50) {
                leds.setBackgroundResource(R.drawable.led_bar_1);
            } else if (data < 60) {
                leds.setBackgroundResource(R.drawable.led_bar_2);
            } else if (data < 90) {
                leds.setBackgroundResource(R.drawable.led_bar_3);
            } else if (data < 120) {
                leds.setBackgroundResource(R.drawable.led_bar_4);
            } else if (data < 149) {
                leds.setBackgroundResource(R.drawable.led_bar_5);
            } else {
                leds.setBackgroundResource(R.drawable.led_bar_6);
            }
        }
    }

    /**
     * The pivot is the horizontal center at 82.92% of the needle image's height. The animation
     * starts through runOnUiThread, so callers need not be on the UI thread. mActivity must
     * already be set by init.
     */
    public void rotateNeedle(int degrees) {

        RotateAnimation ra = new RotateAnimation(
                currentDegree,
                degrees,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.8292f);

        //in milliseconds
        ra.setDuration(210);
        // Keeps the needle at its end angle after the 210 ms animation instead of snapping back.
        ra.setFillAfter(true);

        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                needle.startAnimation(ra);
            }
        });

        // Updated at once, before the posted animation runs, so a quick next call starts from this
        // target angle.
        currentDegree = degrees;
    }
}
