/*
 * Plots three motion axes as red, green and blue line series that scroll over the same 100-sample
 * window. onCreateView calls init to load the activity and preferences, then findViews, which
 * binds the views, builds the series through setGraph and hides the stats labels. updateData
 * appends one point per axis for each call, but only after setGraph has set ready. The stored
 * colour preference changes only the grid colour here, because the series colours are fixed.
 */
package xyz.wellelix.ultimateghostdetector.fragments;

import android.app.Activity;
import android.content.Context;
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

import xyz.wellelix.ultimateghostdetector.R;

public class Motion_Screen_Graph_XYZ extends Fragment {

    public GraphView graph_view;

    public TextView text_max, text_min, text_avg;

    /**
     * One series per axis, fed from values[0], values[1] and values[2] in that order.
     */
    private LineGraphSeries<DataPoint> ac_x_line, ac_y_line, ac_z_line;

    private Activity mActivity;
    private Context mContext;

    private SharedPreferences preferences;

    private double max = 0.0;
    private double min = 3000.0;
    private double graphLastXValue = 0.0;

    private int datapoints = 100;
    private boolean gauss = true;
    private boolean ready = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Reuses the single-graph layout, so the unused stats labels exist and are hidden in
        // findViews.
        View view = inflater.inflate(R.layout.emf_screen_graph,
                container, false);

        init();
        findViews(view);

        return view;
    }

    private void init() {

        mActivity = getActivity();
        mContext = mActivity.getApplicationContext();
        preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
    }

    private void findViews(View view) {

        graph_view = (GraphView) view.findViewById(R.id.graph);

        text_min = (TextView) view.findViewById(R.id.text_min);
        text_max = (TextView) view.findViewById(R.id.text_max);
        text_avg = (TextView) view.findViewById(R.id.text_avg);

        // setGraph runs before the labels are hidden, so the series are set up even if a later
        // step fails.
        setGraph();

        text_max.setVisibility(View.GONE);
        text_min.setVisibility(View.GONE);
        text_avg.setVisibility(View.GONE);
    }

    /**
     * values must hold at least three entries, and all three series share the same x so the points
     * stay aligned.
     */
    public void updateData(float[] values) {

        if (ready) {

            graphLastXValue += 1;
            // With scrollToEnd true and a cap of datapoints, each series keeps the latest 100
            // samples.
            ac_x_line.appendData(new DataPoint(graphLastXValue, values[0]), true, datapoints);
            ac_y_line.appendData(new DataPoint(graphLastXValue, values[1]), true, datapoints);
            ac_z_line.appendData(new DataPoint(graphLastXValue, values[2]), true, datapoints);
        }
    }

    /**
     * Each call adds three new series to graph_view. No Y bounds are set, so the vertical range
     * follows the data.
     */
    public void setGraph() {

        gauss = preferences.getBoolean("gauss", false);

        DisplayMetrics metrics = new DisplayMetrics();
        mActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        int thickness = (int) mActivity.getResources().getDimension(R.dimen.line) + 4;

        ac_x_line = new LineGraphSeries<>();

        ac_x_line.setColor(Color.parseColor("#ff0000"));
        ac_x_line.setTitle("X");
        ac_x_line.setThickness(thickness);
        graph_view.addSeries(ac_x_line);

        ac_y_line = new LineGraphSeries<>();

        ac_y_line.setColor(Color.parseColor("#00ff00"));
        ac_y_line.setTitle("Y");
        ac_y_line.setThickness(thickness);
        graph_view.addSeries(ac_y_line);

        ac_z_line = new LineGraphSeries<>();

        ac_z_line.setColor(Color.parseColor("#0000ff"));
        ac_z_line.setTitle("Z");
        graph_view.addSeries(ac_z_line);

        ac_z_line.setThickness(thickness);

        // Only the X window is fixed, to 0 to datapoints, and the labels and padding are removed.
        graph_view.getViewport().setXAxisBoundsManual(true);
        graph_view.getViewport().setMinX(0);
        graph_view.getViewport().setMaxX(datapoints);
        graph_view.getGridLabelRenderer().setHorizontalLabelsVisible(false);
        graph_view.getGridLabelRenderer().setVerticalLabelsVisible(false);
        graph_view.getGridLabelRenderer().setPadding(0);

        // Set before setColor, whose ready check would otherwise skip the grid colour.
        ready = true;

        setColor();
    }

    /**
     * Values 0 to 3 pick the grid colour, and any other value, or a call before setGraph, leaves
     * the grid unchanged.
     */
    public void setColor() {

        if (ready) {

            int color = preferences.getInt("color_motion", 2);

            if (color == 0) {

                graph_view.getGridLabelRenderer().setGridColor(Color.parseColor("#ff0000"));

            } else if (color == 1) {

                graph_view.getGridLabelRenderer().setGridColor(Color.parseColor("#0000ff"));

            } else if (color == 2) {

                graph_view.getGridLabelRenderer().setGridColor(Color.parseColor("#00ff00"));

            } else if (color == 3) {

                graph_view.getGridLabelRenderer().setGridColor(Color.parseColor("#ffffff"));
            }
        }
    }
}
