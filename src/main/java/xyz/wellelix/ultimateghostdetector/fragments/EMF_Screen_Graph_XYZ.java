/*
 * Plots three readings per sample as red, green and blue scrolling lines titled X, Y and Z.
 * onCreateView calls init to load the shared preferences, then findViews, which binds the views,
 * runs setGraph to create the three series and fix the X window, and hides the min, max and
 * average labels. updateData adds one point to each series and setColor tints only the grid; both
 * wait for ready, which setGraph sets at its end.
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

public class EMF_Screen_Graph_XYZ extends Fragment {

    private Activity mActivity;
    private Context mContext;
    public GraphView graph_view;

    public TextView text_min, text_max, text_avg;

    private LineGraphSeries<DataPoint> ac_x_line;
    private LineGraphSeries<DataPoint> ac_y_line;
    private LineGraphSeries<DataPoint> ac_z_line;

    private SharedPreferences preferences;

    private double max = 0.0, min = 3000;

    private double graphLastXValue = 0.0;
    /**
     * Number of points each series keeps and width of the visible X window.
     */
    private int datapoints = 100;
    private boolean gauss = true;
    /**
     * Stays false until setGraph has built the three series, so earlier calls to updateData or
     * setColor do nothing.
     */
    private boolean ready = false;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.emf_screen_graph, container, false);

        init();
        findViews(root);

        return root;
    }

    private void init() {

        mActivity = getActivity();
        mContext = mActivity.getApplicationContext();
        preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
    }

    private void findViews(View root) {

        graph_view = (GraphView) root.findViewById(R.id.graph);

        text_min = (TextView) root.findViewById(R.id.text_min);
        text_max = (TextView) root.findViewById(R.id.text_max);
        text_avg = (TextView) root.findViewById(R.id.text_avg);

        setGraph();

        // The labels are hidden after setGraph, which itself never touches them.
        text_max.setVisibility(View.GONE);
        text_min.setVisibility(View.GONE);
        text_avg.setVisibility(View.GONE);

    }

    /**
     * The array must hold at least three values; indices 0, 1 and 2 go to the X, Y and Z lines,
     * all at the same shared X coordinate.
     */
    public void updateData(float x_y_z[]) {

        if (ready == true) {

            // One shared counter keeps the three lines aligned point for point.
            graphLastXValue++;

            ac_x_line.appendData(new DataPoint(graphLastXValue, x_y_z[0]), true, datapoints);
            ac_y_line.appendData(new DataPoint(graphLastXValue, x_y_z[1]), true, datapoints);
            ac_z_line.appendData(new DataPoint(graphLastXValue, x_y_z[2]), true, datapoints);
        }
    }

    /**
     * Only the X window is fixed at 0..datapoints; no Y bounds are set here.
     */
    public void setGraph() {

        gauss = preferences.getBoolean("gauss", false);

        DisplayMetrics metrics = new DisplayMetrics();
        mActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int thickness = (int) mActivity.getResources().getDimension(R.dimen.line);
        // Every line is drawn 4 pixels thicker than the line dimension resource.
        thickness = thickness + 4;

        ac_x_line = new LineGraphSeries<DataPoint>();
        ac_x_line.setColor(Color.RED);
        ac_x_line.setTitle("X");
        ac_x_line.setThickness(thickness);
        graph_view.addSeries(ac_x_line);

        ac_y_line = new LineGraphSeries<DataPoint>();
        ac_y_line.setColor(Color.GREEN);
        ac_y_line.setTitle("Y");
        ac_y_line.setThickness(thickness);
        graph_view.addSeries(ac_y_line);

        ac_z_line = new LineGraphSeries<DataPoint>();
        ac_z_line.setColor(Color.BLUE);
        ac_z_line.setTitle("Z");
        graph_view.addSeries(ac_z_line);
        ac_z_line.setThickness(thickness);

        graph_view.getViewport().setXAxisBoundsManual(true);
        graph_view.getViewport().setMinX(0);
        graph_view.getViewport().setMaxX(datapoints);

        graph_view.getGridLabelRenderer().setHorizontalLabelsVisible(false);
        graph_view.getGridLabelRenderer().setVerticalLabelsVisible(false);
        graph_view.getGridLabelRenderer().setPadding(0);

        ready = true;

        setColor();
    }

    /**
     * Index 0 to 3 picks a red, blue, green or white grid; the line colours stay fixed, and other
     * values leave the grid as it is.
     */
    public void setColor() {

        if (ready == true) {

            int col = preferences.getInt("color_emf", 2);

            if (col == 0) {
                graph_view.getGridLabelRenderer().setGridColor(Color.RED);
            } else if (col == 1) {
                graph_view.getGridLabelRenderer().setGridColor(Color.BLUE);
            } else if (col == 2) {
                graph_view.getGridLabelRenderer().setGridColor(Color.GREEN);
            } else if (col == 3) {
                graph_view.getGridLabelRenderer().setGridColor(Color.WHITE);
            }
        }
    }
}
