/*
 * Shows one motion reading as a scrolling line graph with running max, min and average labels, all
 * driven by values pushed in through updateData. onCreateView runs init, which loads the
 * preferences and activity, and then findViews, which binds the views and calls setGraph. setGraph
 * reads the range, gravity, unit and colour settings, builds the series and sets ready, and every
 * later update or limit change is ignored until then. The stats fields hold raw values and are
 * multiplied by operator only when shown. Tapping any label clears the stats, either at once or
 * after a confirmation dialog, depending on a stored preference.
 */
package xyz.wellelix.ultimateghostdetector.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.series.DataPoint;
import com.jjoe64.graphview.series.LineGraphSeries;

import java.text.DecimalFormat;

import xyz.wellelix.ultimateghostdetector.R;

public class Motion_Screen_Graph extends Fragment {

    public GraphView graph_view;
    public TextView text_max, text_min, text_avg;

    private LineGraphSeries<DataPoint> field_line;

    private Activity mActivity;
    private Context mContext;

    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;

    /**
     * Running stats in raw units: max starts at 0 and min at a high sentinel, so the first sample
     * replaces both.
     */
    private double max = 0.0;
    private double min = 3000.0;
    /**
     * Average is weighted by AVGCounter in updateData, so its starting value of 1 drops out when
     * the count is 0.
     */
    private double Average = 1;
    private int AVGCounter = 0;
    private double graphLastXValue = 0.0;
    /**
     * max_value caps plotted values and sets the Y-axis top, while unit selects operator.
     */
    private int unit, max_value;

    /**
     * Display-only factor applied to max, min and Average when they are written to the labels.
     */
    private double operator = 1.0;

    /**
     * X-axis width and the number of points each series keeps.
     */
    private int datapoints = 100;

    /**
     * Becomes true at the end of setGraph, and updateData and setLimit do nothing before that.
     */
    private boolean ready = false;

    /**
     * At least one integer digit and at most one decimal, so 32.808 shows as "32.8".
     */
    DecimalFormat decFormat = new DecimalFormat("##0.#");

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.emf_screen_graph, container, false);

        // init must run first, because findViews calls setGraph, which needs preferences and
        // mActivity.
        init();
        findViews(view);

        text_min.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Shows the confirmation dialog by default until the user picks "Always OK", which
                // stores false here.
                if (preferences.getBoolean("resetDialog", true)) {

                    resetDialog();

                } else {

                    // Clearing resets min to 1000.0 rather than the 3000.0 used by init. The
                    // labels keep their old text until the next updateData redraws them.
                    min = 1000.0;
                    max = 0.0;
                    Average = 1;
                    AVGCounter = 0;
                }
            }
        });

        text_max.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (preferences.getBoolean("resetDialog", true)) {

                    resetDialog();

                } else {

                    min = 1000.0;
                    max = 0.0;
                    Average = 1;
                    AVGCounter = 0;

                }
            }
        });

        text_avg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (preferences.getBoolean("resetDialog", true)) {

                    resetDialog();

                } else {

                    min = 1000.0;
                    max = 0.0;
                    Average = 1;
                    AVGCounter = 0;

                }
            }
        });

        return view;
    }

    /**
     * Only the OK and "Always OK" buttons clear the stats, and Cancel leaves them untouched.
     */
    private void resetDialog() {

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(
                mActivity);

        alertDialog.setTitle(R.string.resetDialog);
        alertDialog.setMessage(R.string.resetDialog2);

        alertDialog.setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        min = 1000.0;
                        max = 0.0;
                        Average = 1;
                        AVGCounter = 0;

                        dialog.cancel();
                    }
                });

        alertDialog.setNeutralButton("Always OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        min = 1000.0;
                        max = 0.0;
                        Average = 1;
                        AVGCounter = 0;

                        // commit writes synchronously, so the next tap on a label already skips
                        // the dialog.
                        editor.putBoolean("resetDialog", false);
                        editor.commit();

                        dialog.cancel();
                    }
                });

        alertDialog.setNegativeButton("Cancel",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        dialog.cancel();
                    }
                });

        AlertDialog alert = alertDialog.create();
        alert.show();
    }

    /**
     * Resets the stats to the same starting values that setGraph sets again.
     */
    private void init() {

        mActivity = getActivity();
        mContext = mActivity.getApplicationContext();
        preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        editor = preferences.edit();

        max = 0.0;
        min = 3000.0;
        Average = 1;
        AVGCounter = 0;
    }

    private void findViews(View view) {

        graph_view = (GraphView) view.findViewById(R.id.graph);
        text_max = (TextView) view.findViewById(R.id.text_max);
        text_min = (TextView) view.findViewById(R.id.text_min);
        text_avg = (TextView) view.findViewById(R.id.text_avg);


        // setGraph needs graph_view and the three labels, so it must come after the findViewById
        // calls.
        setGraph();
    }

    /**
     * Each call moves x on by one, so x counts samples.
     */
    public void updateData(double value) {

        if (ready) {

            graphLastXValue += 1;

            // Values above max_value are drawn at max_value, but the max, min and average stats
            // below still use the unclamped value.
            if (value <= max_value) {

                // scrollToEnd is true and the point cap is datapoints, so the series keeps the
                // latest 100 samples in view.
                field_line.appendData(new DataPoint(graphLastXValue, value), true, datapoints);

            } else {

                field_line.appendData(new DataPoint(graphLastXValue, max_value), true, datapoints);
            }

            // The max and min labels update only when a new extreme arrives, while the average
            // label updates every call.
            if (value > max) {
                max = value;
                text_max.setText(
                        "Max: " + decFormat.format(max * operator));
            }

            if (value < min) {
                min = value;
                text_min.setText(
                        "Min: " + decFormat.format(min * operator));
            }

            // Incremental mean: Average = (Average * n + value) / (n + 1). For example, with
            // Average 2, n 2 and value 5, the result is (4 + 5) / 3 = 3.
            Average = Average * AVGCounter;
            Average = Average + value;
            AVGCounter++;
            Average = Average / AVGCounter;

            // restart the running average after a million samples
            if (AVGCounter > 1000000) {
                AVGCounter = 0;
                Average = 0;
            }

            text_avg.setText(
                    "Avg: " + decFormat.format(Average * operator));
        }
    }

    /**
     * Reapplies the Y-axis range and the unit factor at runtime, then redraws all three labels
     * with the current stats.
     */
    public void setLimit(int limit, boolean gravity) {

        if (ready) {

            max_value = limit;

            // A limit of exactly 160 switches the Y axis to automatic bounds. Any other limit uses
            // a fixed 0-to-limit range.
            if (max_value == 160) {

                graph_view.getViewport().setYAxisBoundsManual(false);

            } else {

                graph_view.getViewport().setYAxisBoundsManual(true);

                // With gravity on, the top of the axis is lowered by 10. For example, a limit of
                // 20 gives MaxY 10.
                if (gravity) {

                    graph_view.getViewport().setMaxY(max_value - 10);

                } else {

                    graph_view.getViewport().setMaxY(max_value);

                }

                graph_view.getViewport().setMinY(0);
            }

            // A unit outside 0 to 2 leaves operator at its previous value.
            unit = preferences.getInt("unit", 0);

            if (unit == 0) {

                operator = 1;

            } else if (unit == 1) {

                operator = 3.2808;

            } else if (unit == 2) {

                operator = 0.10197162129779283;
            }

            text_max.setText(
                    "Max: " + decFormat.format(max * operator));

            text_min.setText(
                    "Min: " + decFormat.format(min * operator));

            text_avg.setText(
                    "Avg: " + decFormat.format(Average * operator));
        }
    }

    /**
     * Reads the same range and gravity rules as setLimit, clears the stats, builds the single
     * series and fixes the X window. Each call adds a new series to graph_view.
     */
    public void setGraph() {

        // Default range is 20 when no "rangeMotion" value is stored.
        max_value = preferences.getInt("rangeMotion", 20);
        boolean gravity = preferences.getBoolean("gravity", false);

        unit = preferences.getInt("unit", 0);

        if (unit == 0) {

            operator = 1;

        } else if (unit == 1) {

            operator = 3.2808;

        } else if (unit == 2) {

            operator = 0.10197162129779283;
        }

        max = 0.0;
        min = 3000.0;
        Average = 1;
        AVGCounter = 0;

        if (max_value == 160) {

            graph_view.getViewport().setYAxisBoundsManual(false);

        } else {

            graph_view.getViewport().setYAxisBoundsManual(true);

            if (gravity) {

                graph_view.getViewport().setMaxY(max_value - 10);

            } else {

                graph_view.getViewport().setMaxY(max_value);

            }

            graph_view.getViewport().setMinY(0);
        }

        DisplayMetrics metrics = new DisplayMetrics();
        mActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // Line thickness is the "line" dimension in pixels plus 4.
        int thickness = (int) mActivity.getResources().getDimension(R.dimen.line) + 4;

        field_line = new LineGraphSeries<>();

        field_line.setTitle("X");
        field_line.setThickness(thickness);

        graph_view.addSeries(field_line);
        // The X window is pinned to 0 to datapoints, and the labels and padding are hidden so the
        // plot fills the view.
        graph_view.getViewport().setXAxisBoundsManual(true);
        graph_view.getViewport().setMinX(0);
        graph_view.getViewport().setMaxX(datapoints);
        graph_view.getGridLabelRenderer().setHorizontalLabelsVisible(false);
        graph_view.getGridLabelRenderer().setVerticalLabelsVisible(false);
        graph_view.getGridLabelRenderer().setPadding(0);

        // Set before setColor, because setColor uses field_line, which exists only from this
        // point.
        ready = true;

        setColor();
    }

    /**
     * Colour index 0 to 3 picks the line, grid and label colours, and any other index leaves the
     * current colours unchanged. It requires field_line and the labels to be set, which setGraph
     * ensures.
     */
    public void setColor() {

        // Index 2 is the default when no "color_motion" value is stored.
        int color = preferences.getInt("color_motion", 2);

        if (color == 0) {

            field_line.setColor(Color.parseColor("#ff0000"));

            graph_view.getGridLabelRenderer().setGridColor(Color.parseColor("#ff0000"));

            text_max.setTextColor(Color.parseColor("#aa0000"));
            text_min.setTextColor(Color.parseColor("#aa0000"));
            text_avg.setTextColor(Color.parseColor("#aa0000"));

        } else if (color == 1) {

            field_line.setColor(Color.parseColor("#00a9ff"));

            graph_view.getGridLabelRenderer().setGridColor(Color.parseColor("#0000ff"));

            text_max.setTextColor(Color.parseColor("#0099aa"));
            text_min.setTextColor(Color.parseColor("#0099aa"));
            text_avg.setTextColor(Color.parseColor("#0099aa"));

        } else if (color == 2) {

            field_line.setColor(Color.parseColor("#00ff00"));

            graph_view.getGridLabelRenderer().setGridColor(Color.parseColor("#00ff00"));

            text_max.setTextColor(Color.parseColor("#00aa00"));
            text_min.setTextColor(Color.parseColor("#00aa00"));
            text_avg.setTextColor(Color.parseColor("#00aa00"));

        } else if (color == 3) {

            field_line.setColor(Color.parseColor("#ffffff"));

            graph_view.getGridLabelRenderer().setGridColor(Color.parseColor("#ffffff"));

            text_max.setTextColor(Color.parseColor("#aaaaaa"));
            text_min.setTextColor(Color.parseColor("#aaaaaa"));
            text_avg.setTextColor(Color.parseColor("#aaaaaa"));
        }
    }

}
