/*
 * Drives a compass screen from orientation angles: a needle image rotated to the heading, text for
 * heading, pitch and roll, and a radar dot moved by changing its container's padding. onCreateView
 * inflates the layout, init fetches preferences, and findViews looks up the views, sizes the radar
 * and sets ready, which each update method checks first. updateRotation takes new readings: it
 * rounds them, passes pitch and roll to updateData for the dot and hands the negated heading to
 * onNewSmoothedDegreesToNorth for the needle. setColor recolors all radar parts from the color_emf
 * preference.
 */
package xyz.wellelix.ultimateghostdetector.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import xyz.wellelix.ultimateghostdetector.R;

/**
 * Handles the screen for the compass orientation
 */
public class EMF_Screen_Compass extends Fragment {

    private ImageView compass;
    private TextView text_orientation;
    private TextView extras;
    private ImageView circle;

    /**
     * The last target angle given to the needle, in negative degrees; the next animation starts
     * from it.
     */
    private int currentDegree;
    private int azimuth;

    private RelativeLayout radar_back;
    private View line_x;
    private View line_y;
    private View dot;

    /**
     * Radar and dot sizes in dp, truncated to whole numbers in initRadar.
     */
    public double radar_back_height;
    public double radar_back_width;
    public double radar_dot_size;

    /**
     * Half the radar and half the dot, in dp; these fix the dot's resting padding and how far it
     * can travel.
     */
    public double span_x;
    public double span_y;
    public double span_dot;

    /**
     * dp of dot travel per degree of tilt, found as span divided by max.
     */
    private double factor_x;
    private double factor_y;

    private int y;
    private int x;

    private int pitch;
    private int roll;

    private int avg_factor = 3;
    private int[] average = new int[avg_factor];
    private int counter = 0;
    private boolean first = true;
    private int temp;

    private int left = 0;
    private int top = 0;
    private int right = 0;
    private int bottom = 0;

    /**
     * Resting top and right padding in pixels; updateData subtracts the tilt offset from these.
     */
    private int right_offset = 0;
    private int top_offset = 0;

    /**
     * Tilt in degrees that moves the dot a full span; larger readings are clamped to it.
     */
    private int max = 80;

    private float[] dataLocal = new float[3];

    private float scale;

    /**
     * False until findViews has found every view; setColor, updateRotation and updateData do
     * nothing before then.
     */
    private boolean ready;

    private Context mContext;
    private Activity mActivity;

    private SharedPreferences preferences;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.emf_screen_compass, container, false);

        init();
        findViews(view);
        return view;
    }

    private void init() {
        mActivity = getActivity();
        try {
            mContext = mActivity.getApplicationContext();
            preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        } catch (NullPointerException e) {
            // If reaching the application context throws a NullPointerException, the activity
            // itself serves as the preferences context.
            preferences = PreferenceManager.getDefaultSharedPreferences(mActivity);
        }
    }

    public void findViews(View view) {
        compass = (ImageView) view.findViewById(R.id.compass);
        text_orientation = (TextView) view.findViewById(R.id.orientation);
        extras = (TextView) view.findViewById(R.id.extras);

        circle = (ImageView) view.findViewById(R.id.circle);

        radar_back = (RelativeLayout) view.findViewById(R.id.radar_back);

        line_x = view.findViewById(R.id.line_x);
        line_y = view.findViewById(R.id.line_y);

        dot = view.findViewById(R.id.radar_dot);

        initRadar();
        ready = true;
        // The setColor call inside initRadar runs while ready is still false and changes nothing,
        // so this call is the one that applies the colors.
        setColor();
    }

    public void setColor() {
        if (ready) {
            // 0 is red, 1 blue, 2 green (the default) and 3 white; any other value keeps the
            // current colors.
            int color = preferences.getInt("color_emf", 2);

            if (color == 0) {
                line_x.setBackgroundColor(Color.RED);
                line_y.setBackgroundColor(Color.RED);
                text_orientation.setTextColor(Color.RED);
                extras.setTextColor(getResources().getColor(R.color.red));

                dot.setBackgroundResource(R.drawable.radar_dot_xml_red);

                radar_back.setBackgroundResource(R.drawable.red_radar);
                circle.setImageResource(R.drawable.red_radar);

            } else if (color == 1) {
                line_x.setBackgroundColor(Color.parseColor("#00a9ff"));
                line_y.setBackgroundColor(Color.parseColor("#00a9ff"));
                text_orientation.setTextColor(Color.parseColor("#00a9ff"));
                extras.setTextColor(Color.parseColor("#00a9ff"));

                dot.setBackgroundResource(R.drawable.radar_dot_xml_blue);

                radar_back.setBackgroundResource(R.drawable.blue_radar);
                circle.setImageResource(R.drawable.blue_radar);

            } else if (color == 2) {
                line_x.setBackgroundColor(Color.GREEN);
                line_y.setBackgroundColor(Color.GREEN);
                text_orientation.setTextColor(Color.GREEN);
                extras.setTextColor(Color.GREEN);

                dot.setBackgroundResource(R.drawable.radar_dot_xml);

                radar_back.setBackgroundResource(R.drawable.radar);
                circle.setImageResource(R.drawable.radar);

            } else if (color == 3) {
                line_x.setBackgroundColor(Color.WHITE);
                line_y.setBackgroundColor(Color.WHITE);
                text_orientation.setTextColor(Color.WHITE);
                extras.setTextColor(Color.WHITE);

                dot.setBackgroundResource(R.drawable.radar_dot_xml_white);

                radar_back.setBackgroundResource(R.drawable.white_radar);
                circle.setImageResource(R.drawable.white_radar);
            }


        }
    }

    /**
     * Updates the compass, the orientation texts and the radar from the given orientation angles
     */
    public void updateRotation(float[] vectors) {
        if (ready) {
            // Index 0 is the heading, 1 pitch and 2 roll, all in degrees and rounded to whole
            // numbers.
            azimuth = Math.round(vectors[0]);
            pitch = Math.round(vectors[1]);
            roll = Math.round(vectors[2]);
            extras.setText("Pitch: " + String.valueOf((pitch)) + "°\n" + "Roll: " + String.valueOf((roll)) + "°");
            updateData(pitch, roll);

            //Azimuth degrees
            if (azimuth < 0) {
                // A reading of -30 becomes 330, so the text shows a non-negative heading.
                azimuth += 360;
            }
            //Orientation text
            text_orientation.setText(String.valueOf(azimuth) + "°");
            // Avoiding -> 360° / -0°: across north the needle jumps, starting from the new angle
            if (-currentDegree > 300 && -currentDegree <= 360 && azimuth >= 0 && azimuth < 50) {
                // Example: the needle sits at -350 (heading 350) and the new heading is 10.
                // Animating from -350 to -10 would spin 340 degrees the long way, so currentDegree
                // is first set to -10 and the animation starts and ends at the new angle.
                currentDegree = -azimuth;
                onNewSmoothedDegreesToNorth(-azimuth);
            } else if (-currentDegree >= 0 && -currentDegree < 50 && azimuth > 300 && azimuth <= 360) {
                currentDegree = -azimuth;
                onNewSmoothedDegreesToNorth(-azimuth);
            } else {
                onNewSmoothedDegreesToNorth(-azimuth);
            }
        }
    }

    /**
     * This method is used to update the On-screen compass
     */
    public void onNewSmoothedDegreesToNorth(int degree) {
        // Rotates about the image centre, from the previous target angle to the new one.
        final RotateAnimation ra = new RotateAnimation(currentDegree, degree, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        ra.setDuration(210);
        // Keeps the image at the end angle after the 210 ms animation instead of snapping back.
        ra.setFillAfter(true);

        // Posted to the UI thread, so the animation starts there whichever thread calls this
        // method.
        mActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                compass.startAnimation(ra);
            }
        });
        // Stored at once, so a call made before the animation ends starts from this target, not
        // from the angle drawn so far.
        currentDegree = degree;
    }

    private void initRadar() {

        setColor();

        // Get dimensions
        scale = getResources().getDisplayMetrics().density;
        // getDimension returns pixels, and dividing by density gives dp. Width and height both
        // read the same dimension, so span_x equals span_y.
        float dp = getResources().getDimension(R.dimen.radar_compass_height) / scale;
        radar_back_width = (int) dp;
        dp = getResources().getDimension(R.dimen.radar_compass_height) / scale;
        radar_back_height = (int) dp;

        dp = getResources().getDimension(R.dimen.radar_dot) / scale;
        radar_dot_size = (int) dp;

        span_x = radar_back_width / 2.0;
        span_y = radar_back_height / 2.0;

        span_dot = radar_dot_size / 2.0;

        // Worked example: density 2, a 200 dp radar and a 20 dp dot give spans of 100 and 10, so
        // top = (90 × 2 + 0.5) = 180 px, and right is the same; the + 0.5 rounds to the nearest
        // pixel.
        top = (int) ((span_y - span_dot) * scale + 0.5);
        right = (int) ((span_x - span_dot) * scale + 0.5);

        top_offset = top;
        right_offset = right;

        // One dp in pixels, rounded.
        left = (int) (scale + 0.5f);
        bottom = (int) (scale + 0.5f);

        radar_back.setPadding(left, top, right, bottom);

        // With a span of 100 dp and max 80, each degree moves the dot 1.25 dp.
        factor_x = span_x / max;
        factor_y = span_y / max;

    }

    public void updateData(float data1, float data2) {
        if (ready) {

            // Pitch and roll are negated and shifted by one degree. Readings beyond ±max are
            // replaced below by max with the sign of the negated value.
            dataLocal[0] = -data1 - 1f;
            dataLocal[1] = -data2 + 1f;

            if (data1 > max) {
                dataLocal[0] = -max;
            }

            if (data2 > max) {
                dataLocal[1] = -max;
            }

            if (data1 < -max) {
                dataLocal[0] = max;
            }

            if (data2 < -max) {
                dataLocal[1] = max;
            }

            // Continuing the example: pitch 20 gives dataLocal[0] = -21 and y = (int)(-21 × 1.25 ×
            // 2) = -52, so the top padding becomes 180 + 52 = 232 px. Pitch sets the vertical
            // offset and roll the horizontal one.
            y = (int) ((dataLocal[0] * factor_x) * scale);
            x = (int) ((dataLocal[1] * factor_y) * scale);

            // Left and bottom padding stay fixed, so only changing top and right moves the dot
            // within radar_back.
            radar_back.setPadding(left, top_offset - y, right_offset - x, bottom);
        }
    }

}
