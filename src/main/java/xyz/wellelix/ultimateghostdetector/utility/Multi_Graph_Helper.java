/*
 * Sets up and feeds two GraphView line charts found in the activity: a field chart and a motion
 * chart. The constructor reads the default shared preferences, then builds the field chart and
 * then the motion chart. The motion setup ends with setColor(), which touches both series, so the
 * field series must exist first. Each chart takes samples through its update method, which gives
 * them a running x counter and caps them at the current limit. The limit methods change the Y
 * range later, and both act only after the matching setup has set its ready flag.
 */
package xyz.wellelix.ultimateghostdetector.utility;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;

import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.series.DataPoint;
import com.jjoe64.graphview.series.LineGraphSeries;

import xyz.wellelix.ultimateghostdetector.R;

public class Multi_Graph_Helper {

    /** New GraphViews **/
    public GraphView graph_view, graph_view_motion;
    /** LineGraphSeries Graph **/
    private LineGraphSeries<DataPoint> field_line, field_line_motion;
    /** Last Points And Value **/
    private double graphLastXValue = 0;
    /**
     * datapoints is both the width of the fixed x window and the most points the series keeps.
     */
    private int max_value, datapoints = 100;
    /** Boolean Graph **/
    private boolean gauss = true, ready = false, scrollToEnd = false;
    /**Points And Boolean Last Point**/
    private double graphLastXValue_motion = 0;
    private int datapoints_motion = 100, max_value_motion;
    private boolean ready_motion = false, scrollToEnd_motion = false;
    /** Context and Shared Preferences and Activity**/
    private SharedPreferences preferences;
    private Context context;
    private Activity mActivity;

    /**New Instance Of The Multi Graph**/
    public Multi_Graph_Helper(Activity activity, Context context){

        mActivity = activity;
        this.context = context;
        graph_view = (GraphView) activity.findViewById(R.id.graph);
        graph_view_motion = (GraphView) activity.findViewById(R.id.graph_motion);
        preferences = PreferenceManager.getDefaultSharedPreferences(this.context);
        setGraph();
        setGraph_motion();

    }

    /**Update the data on the graph**/
    public void updateData(double value){
        // Samples arriving before setGraph() has run are dropped.
        if (ready) {
            graphLastXValue++;
            // At x = 100 the window is full; from then on appendData scrolls to the newest point
            // and drops the oldest beyond datapoints.
            if(graphLastXValue == 100.0){
                scrollToEnd = true;
            }
            // Values above the limit are drawn at the cap: with limit 150, a reading of 400 plots
            // at 150. Field values are truncated to int; motion values keep their decimals.
            if(value <= max_value) {
                field_line.appendData(new DataPoint(graphLastXValue, (int) value), scrollToEnd, datapoints);
            } else {
                field_line.appendData(new DataPoint(graphLastXValue, max_value), scrollToEnd, datapoints);
            }
        }
    }

    public void setLimit(int limit){
        if (ready) {
            max_value = limit;
            // A limit of 1500 switches the Y axis to automatic scaling instead of a fixed
            // 0-to-limit range.
            if(max_value == 1500) {
                graph_view.getViewport().setYAxisBoundsManual(false);
            } else {
                graph_view.getViewport().setYAxisBoundsManual(true);
                graph_view.getViewport().setMaxY(max_value);
                graph_view.getViewport().setMinY(0);
            }
            // Re-reads the gauss preference so it follows the current setting.
            gauss = preferences.getBoolean("gauss", false);
        }
    }

    public void setGraph(){
        // Defaults when unset: range 150, gauss off.
        max_value = preferences.getInt("srange", 150);
        gauss = preferences.getBoolean("gauss", false);
        if(max_value == 1500) {
            graph_view.getViewport().setYAxisBoundsManual(false);
        } else {
            graph_view.getViewport().setYAxisBoundsManual(true);
            graph_view.getViewport().setMaxY(max_value);
            graph_view.getViewport().setMinY(0);
        }
        DisplayMetrics metrics = new DisplayMetrics();
        this.mActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Line thickness is the line dimension in pixels plus 4; it is the same for both charts.
        int line_size = ((int) this.mActivity.getResources().getDimension(R.dimen.line)) + 4;
        field_line = new LineGraphSeries<DataPoint>();
        field_line.setTitle("X");
        field_line.setThickness(line_size);
        graph_view.addSeries(field_line);
        // X runs fixed from 0 to datapoints, so the line fills the window left to right before
        // scrolling starts.
        graph_view.getViewport().setXAxisBoundsManual(true);
        graph_view.getViewport().setMinX(0);
        graph_view.getViewport().setMaxX(datapoints);
        graph_view.getViewport().setYAxisBoundsManual(true);
        graph_view.getViewport().setMinY(0);
        graph_view.getGridLabelRenderer().setHorizontalLabelsVisible (false);
        graph_view.getGridLabelRenderer().setVerticalLabelsVisible (false);
        graph_view.getGridLabelRenderer().setPadding(1);
        ready = true;
    }

    /**
     * Same flow as updateData, using the motion chart's counter, limit and scroll flag.
     */
    public void updateData_motion(double value){
        if (ready_motion) {
            graphLastXValue_motion++;
            if(graphLastXValue_motion == 100.0){
                scrollToEnd_motion = true;
            }
            if(value <= max_value_motion) {
                field_line_motion.appendData(new DataPoint(graphLastXValue_motion, value), scrollToEnd_motion, datapoints_motion);
            } else {
                field_line_motion.appendData(new DataPoint(graphLastXValue_motion, max_value_motion), scrollToEnd_motion, datapoints_motion);
            }
        }
    }

    public void setLimit_motion(int limit, boolean grav){
        if (ready_motion) {
            max_value_motion = limit;
            // 160 is the motion chart's value for automatic Y scaling.
            if(max_value_motion == 160) {
                graph_view_motion.getViewport().setYAxisBoundsManual(false);
            } else {
                graph_view_motion.getViewport().setYAxisBoundsManual(true);
                // With grav set, the top of the axis is lowered by 10: a limit of 20 gives a
                // maximum Y of 10.
                if(grav){
                    graph_view_motion.getViewport().setMaxY(max_value_motion - 10);
                } else {
                    graph_view_motion.getViewport().setMaxY(max_value_motion);
                }
                graph_view_motion.getViewport().setMinY(0);

            }
        }
    }

    public void setGraph_motion(){
        // Defaults when unset: motion range 20, gravity off.
        max_value_motion = preferences.getInt("rangeMotion", 20);
        boolean grav = preferences.getBoolean("gravity", false);
        if(max_value_motion == 160) {
            graph_view_motion.getViewport().setYAxisBoundsManual(false);
        } else {
            graph_view_motion.getViewport().setYAxisBoundsManual(true);
            if(grav){
                graph_view_motion.getViewport().setMaxY(max_value_motion - 10);
            } else {
                graph_view_motion.getViewport().setMaxY(max_value_motion);
            }
            graph_view_motion.getViewport().setMinY(0);
        }
        DisplayMetrics metrics = new DisplayMetrics();
        this.mActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int line_size = ((int) this.mActivity.getResources().getDimension(R.dimen.line)) + 4;
        field_line_motion = new LineGraphSeries<DataPoint>();
        field_line_motion.setTitle("X");
        field_line_motion.setThickness(line_size);
        graph_view_motion.addSeries(field_line_motion);
        graph_view_motion.getViewport().setXAxisBoundsManual(true);
        graph_view_motion.getViewport().setMinX(0);
        graph_view_motion.getViewport().setMaxX(datapoints_motion);
        graph_view_motion.getGridLabelRenderer().setHorizontalLabelsVisible (false);
        graph_view_motion.getGridLabelRenderer().setVerticalLabelsVisible (false);
        graph_view_motion.getGridLabelRenderer().setPadding(1);
        // Set before setColor(), which needs both series already created.
        ready_motion = true;
        setColor();
    }

    public void setColor(){

        // color_multi picks the field grid color: 0 red, 1 blue, 2 green (the default), 3 white.
        // Other values leave the grid as it was.
        int color = preferences.getInt("color_multi", 2);
        // Series colors are fixed whatever the preference, and the motion chart's grid is hidden.
        field_line.setColor(Color.GREEN);
        field_line_motion.setColor(Color.RED);
        graph_view_motion.getGridLabelRenderer().setGridColor(Color.TRANSPARENT);
        if(color == 0) {
            graph_view.getGridLabelRenderer().setGridColor(Color.RED);
        } else if(color == 1) {
            graph_view.getGridLabelRenderer().setGridColor(Color.BLUE);
        } else if(color == 2) {
            graph_view.getGridLabelRenderer().setGridColor(Color.GREEN);
        } else if(color == 3) {
            graph_view.getGridLabelRenderer().setGridColor(Color.WHITE);
        }


    }

}
