/*
 * Shows three readings as a moving point on a radar background. Each updateData call copies the
 * readings, clamps them to ±max and picks two of them for the selected plane. It scales those two
 * to pixels and moves the radar background's content by changing its padding. onCreateView reads
 * preferences, finds the views and works out the resting padding and scale factors before the
 * three plane buttons are wired. The click handlers, setColor and updateData all share the views,
 * the plane index and the offsets, and the ready flag keeps setColor and updateData from touching
 * views before findViews has run.
 */
package xyz.wellelix.ultimateghostdetector.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import xyz.wellelix.ultimateghostdetector.R;

public class EMF_Screen_Radar extends Fragment {


    private Activity mActivity;
    private Context mContext;
    private SharedPreferences preferences;

    private RelativeLayout radar_back;
    private Button xy;
    private Button xz;
    private Button yz;
    private View radar_dot;
    private View line_x;
    private View line_y;
    private TextView title;

    private int colorBright;
    private int colorDark;
    private int drawableBright;
    private int drawableDark;

    private int left = 0;
    private int right = 0;
    private int top = 0;
    private int bottom = 0;

    /**
     * Selected plane: 0 uses readings 0 and 1, 1 uses readings 0 and 2, 2 uses readings 1 and 2.
     */
    private int axis = 0;

    private int right_offset = 0;
    private int top_offset = 0;

    /**
     * Clamp bound for each reading and divisor for the scale factors, so a reading of ±max moves
     * the content by a full half-span.
     */
    private int max = 90;

    /**
     * Dp of movement per reading unit, span / max; e.g. a 100dp half-span gives 100 / 90 ≈ 1.11.
     */
    private double factor_x;
    private double factor_y;

    private int x;
    private int y;

    private float[] dataLocal = new float[3];

    /**
     * Color scheme index 0–3, defaulting to 2.
     */
    private int color = 2;

    private float scale;

    /**
     * Sizes in dp, truncated to whole numbers by the int casts in initRadar.
     */
    public double radar_back_width;
    public double radar_dot_size;
    public double radar_back_height;

    public double span_x;
    public double span_y;
    public double span_dot;

    private boolean ready;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.emf_screen_radar, container, false);

        // init must run first because findViews reads the preferences it loads.
        init();
        findViews(view);

        xy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clicking the button that is already selected changes nothing.
                if (axis != 0) {
                    axis = 0;
                    line_x.setBackgroundResource(R.color.red);
                    line_y.setBackgroundResource(R.color.green);

                    xy.setBackgroundResource(drawableBright);
                    xz.setBackgroundResource(drawableDark);
                    yz.setBackgroundResource(drawableDark);
                    xy.setTextColor(colorBright);
                    xz.setTextColor(colorDark);
                    yz.setTextColor(colorDark);
                }
            }
        });

        xz.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (axis != 1) {
                    axis = 1;
                    line_x.setBackgroundResource(R.color.red);
                    line_y.setBackgroundResource(R.color.blue);

                    xz.setBackgroundResource(drawableBright);
                    xy.setBackgroundResource(drawableDark);
                    yz.setBackgroundResource(drawableDark);
                    xz.setTextColor(colorBright);
                    xy.setTextColor(colorDark);
                    yz.setTextColor(colorDark);
                }
            }
        });

        yz.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (axis != 2) {
                    axis = 2;
                    line_x.setBackgroundResource(R.color.green);
                    line_y.setBackgroundResource(R.color.blue);

                    yz.setBackgroundResource(drawableBright);
                    xy.setBackgroundResource(drawableDark);
                    xz.setBackgroundResource(drawableDark);
                    yz.setTextColor(colorBright);
                    xy.setTextColor(colorDark);
                    xz.setTextColor(colorDark);
                }
            }
        });

        return view;
    }

    private void init(){
        mActivity = getActivity();
        mContext = mActivity.getApplicationContext();

        preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
    }

    private void findViews(View view){

        radar_back = view.findViewById(R.id.radar_back);
        xy = view.findViewById(R.id.xy);
        xz = view.findViewById(R.id.xz);
        yz = view.findViewById(R.id.yz);
        radar_dot = view.findViewById(R.id.radar_dot);
        line_x = view.findViewById(R.id.line_x);
        line_y = view.findViewById(R.id.line_y);
        title = view.findViewById(R.id.title);

        // Set before initRadar because initRadar ends in setColor, which does nothing while ready
        // is false.
        ready = true;

        // setColor, reached through initRadar, reads "color_emf" and overwrites this value.
        color = preferences.getInt("scolor", 2);

        initRadar();
    }

    private void initRadar(){
        scale = getResources().getDisplayMetrics().density;

        // Width and height both come from the same dimension, so the radar is square; dividing the
        // pixel dimension by density gives dp.
        radar_back_width = (int) (getResources().getDimension(R.dimen.screen_height2)/scale);

        radar_back_height = (int) (getResources().getDimension(R.dimen.screen_height2)/scale);

        radar_dot_size = (int) (getResources().getDimension(R.dimen.radar_dot)/scale);

        span_x = radar_back_width / 2;
        span_y = radar_back_height / 2;
        span_dot = radar_dot_size / 2;

        // Half the radar minus half the dot, converted back to pixels and rounded; e.g. a 200dp
        // radar, a 20dp dot and density 2.0 give (100 − 10) × 2 + 0.5, so top and right are 180px.
        top = (int) ((span_y - span_dot) * scale + 0.5);
        right = (int) ((span_x - span_dot) * scale + 0.5);
        // The resting values are kept so updateData can subtract each new offset from them rather
        // than from the last padding.
        right_offset = right;
        top_offset = top;
        // Left and bottom padding stay at 1dp and never move.
        left = (int) (1 * scale + 0.5);
        bottom = (int) (1 * scale + 0.5);

        // Resting padding for a zero reading, before any data arrives.
        radar_back.setPadding(left, top, right_offset, bottom);

        factor_x = (span_x / max);
        factor_y = (span_y / max);

        setColor();
    }

    /**
     * Does nothing until findViews has run. A value outside 0–3 matches no case, so the earlier
     * colors and drawables stay in effect. The button styling is applied as for plane 0 whatever
     * axis currently holds.
     */
    public void setColor(){
        if(ready){
            color = preferences.getInt("color_emf", 2);

            switch (color) {
                case 0:
                    colorBright = getResources().getColor(R.color.red);
                    colorDark = getResources().getColor(R.color.red2);
                    drawableBright = R.drawable.radar_btns_red;
                    drawableDark = R.drawable.radar_btns_red_dark;
                    radar_dot.setBackgroundResource(R.drawable.radar_dot_xml_red);
                    radar_back.setBackgroundResource(R.drawable.red_radar_circles);
                    break;
                case 1:
                    colorBright = getResources().getColor(R.color.blue);
                    colorDark = getResources().getColor(R.color.blue2);
                    drawableBright = R.drawable.radar_btns_blue;
                    drawableDark = R.drawable.radar_btns_blue_dark;
                    radar_dot.setBackgroundResource(R.drawable.radar_dot_xml_blue);
                    radar_back.setBackgroundResource(R.drawable.blue_radar_circles);
                    break;
                case 2:
                    colorBright = getResources().getColor(R.color.green);
                    colorDark = getResources().getColor(R.color.green2);
                    drawableBright = R.drawable.radar_btns;
                    drawableDark = R.drawable.radar_btns_dark;
                    radar_dot.setBackgroundResource(R.drawable.radar_dot_xml);
                    radar_back.setBackgroundResource(R.drawable.radar_circles);
                    break;
                case 3:
                    colorBright = getResources().getColor(R.color.white);
                    colorDark = getResources().getColor(R.color.white2);
                    drawableBright = R.drawable.radar_btns_white;
                    drawableDark = R.drawable.radar_btns_white_dark;
                    radar_dot.setBackgroundResource(R.drawable.radar_dot_xml_white);
                    radar_back.setBackgroundResource(R.drawable.white_radar_circles);
                    break;
            }

            xy.setTextColor(colorBright);
            yz.setTextColor(colorDark);
            xz.setTextColor(colorDark);
            title.setTextColor(colorBright);
            xy.setBackgroundResource(drawableBright);
            yz.setBackgroundResource(drawableDark);
            xz.setBackgroundResource(drawableDark);
        }
    }

    /**
     * Expects at least three values. The three values are copied and the copy is clamped, so the
     * caller's array is left unchanged.
     */
    public void updateData(float[] data){
        // Readings that arrive before the views are found are dropped.
        if(ready) {
            System.arraycopy(data, 0, dataLocal, 0, 3);

            // Clamping keeps the offsets within ±(half-span × density), so the content moves at
            // most one half-span from rest.
            if (dataLocal[0] > max) {
                dataLocal[0] = max;
            }
            if (dataLocal[1] > max) {
                dataLocal[1] = max;
            }
            if (dataLocal[2] > max) {
                dataLocal[2] = max;
            }
            if (dataLocal[0] < -max) {
                dataLocal[0] = -max;
            }
            if (dataLocal[1] < -max) {
                dataLocal[1] = -max;
            }
            if (dataLocal[2] < -max) {
                dataLocal[2] = -max;
            }

            // Any other axis value leaves x and y from the last call.
            if (axis == 0) {
                // Reading → dp → px, truncated toward zero; e.g. a reading of 45 with factor 1.11
                // and density 2.0 gives 45 × 1.11 × 2 ≈ 100px.
                x = (int) (dataLocal[0] * factor_x * (double) scale);
                y = (int) (dataLocal[1] * factor_y * (double) scale);
            } else if (axis == 1) {
                x = (int) (dataLocal[0] * factor_x * (double) scale);
                y = (int) (dataLocal[2] * factor_y * (double) scale);
            } else if (axis == 2) {
                x = (int) (dataLocal[1] * factor_x * (double) scale);
                y = (int) (dataLocal[2] * factor_y * (double) scale);
            }
            // Positive x shrinks the right padding and positive y shrinks the top padding; with
            // the numbers above, a reading of +90 gives 180 − 200 = −20px.
            radar_back.setPadding(left, top_offset - y, right_offset - x, bottom);
        }
    }
}
