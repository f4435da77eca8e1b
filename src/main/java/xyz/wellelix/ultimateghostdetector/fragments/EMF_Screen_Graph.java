/*
 * Shows one reading as a scrolling line graph with running minimum, maximum and average labels.
 * onCreateView runs init, which loads the shared preferences and clears the statistics. It then
 * runs findViews, which binds the views and calls setGraph to build the series, fix the axes and
 * set ready. Callers push each reading through updateData and may change the Y limit through
 * setLimit; both do nothing until ready is set. Tapping any label clears the statistics, through a
 * confirmation dialog unless the stored resetDialog flag has been turned off.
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

public class EMF_Screen_Graph extends Fragment {

    private Activity mActivity;
    private Context mContext;
    public GraphView graph_view;

    public TextView text_min, text_max, text_avg;

    private LineGraphSeries<DataPoint> field_line;
    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;
    /**
     * Upper Y bound of the plot and ceiling for plotted points, first read from the srange
     * preference and later replaced by setLimit.
     */
    private int max_value;

    /**
     * min starts at 3000 so the first smaller reading replaces it; the 45.0 in Average is
     * discarded on the first update because it is multiplied by an AVGCounter of 0.
     */
    private double max = 0.0, min = 3000, Average = 45.0;
    private int AVGCounter = 0;

    /**
     * X coordinate of the newest point, advanced by one per accepted reading.
     */
    private double graphLastXValue = 0.0;
    /**
     * Both the number of points each series keeps and the width of the visible X window, so the
     * line scrolls once 100 points are shown.
     */
    private int datapoints = 100;
    private boolean gauss = true;
    /**
     * Set at the end of setGraph; updateData and setLimit ignore calls while it is false because
     * the series and views do not exist yet.
     */
    private boolean ready = false;

    /**
     * Prints at least two and at most three decimals, e.g. 1234 / 100 becomes "12.34".
     */
    DecimalFormat format = new DecimalFormat("##0.00#");

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.emf_screen_graph, container, false);

        // init must run before findViews, because setGraph, reached from findViews, reads
        // preferences and mActivity.
        init();
        findViews(root);

        text_min.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The flag defaults to true, so the dialog appears until the user picks "Always
                // OK"; after that a tap clears the statistics at once.
                if (preferences.getBoolean("resetDialog", true)) {
                    resetDialog();
                } else {
                    min = 3000;
                    max = 0.0;
                    Average = 45.0;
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
                    min = 3000;
                    max = 0.0;
                    Average = 45.0;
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
                    min = 3000;
                    max = 0.0;
                    Average = 45.0;
                    AVGCounter = 0;
                }
            }
        });

        return root;
    }

    private void resetDialog() {

        AlertDialog.Builder resetAlertDialog = new AlertDialog.Builder(mActivity);
        resetAlertDialog.setTitle(R.string.resetDialog);
        resetAlertDialog.setMessage(R.string.resetDialog2);

        resetAlertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {

                min = 3000;
                max = 0.0;
                Average = 45.0;
                AVGCounter = 0;
                dialog.cancel();
            }
        });

        // Clears the statistics and also stores resetDialog as false, so the label listeners skip
        // this dialog from then on.
        resetAlertDialog.setNeutralButton("Always OK", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {

                min = 3000;
                max = 0.0;
                Average = 45.0;
                AVGCounter = 0;
                editor.putBoolean("resetDialog", false);
                editor.commit();
                dialog.cancel();
            }
        });

        resetAlertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        // Showing Alert Message
        AlertDialog dialog = resetAlertDialog.create();

        dialog.show();
    }

    private void init() {
        mActivity = getActivity();
        mContext = mActivity.getApplicationContext();
        preferences = PreferenceManager.getDefaultSharedPreferences(mContext);

        editor = preferences.edit();

        max = 0.0;
        min = 3000;
        Average = 45.0;
        AVGCounter = 0;
    }

    private void findViews(View root) {

        graph_view = (GraphView) root.findViewById(R.id.graph);

        text_max = (TextView) root.findViewById(R.id.text_max);
        text_min = (TextView) root.findViewById(R.id.text_min);
        text_avg = (TextView) root.findViewById(R.id.text_avg);

        setGraph();
    }

    /**
     * Each call plots one point, updates whichever of min and max the reading beats, and
     * recomputes the running average.
     */
    public void updateData(double EMF) {

        if (ready == true) {

            graphLastXValue++;

            // Readings above max_value are drawn at max_value, e.g. 200 with a limit of 150 plots
            // at 150; the statistics still use the raw reading.
            if (EMF <= max_value) {
                field_line.appendData(new DataPoint(graphLastXValue, (int) EMF), true, datapoints);
            } else {
                field_line.appendData(new DataPoint(graphLastXValue, max_value), true, datapoints);
            }

            // The max and min labels are rewritten only when a new extreme arrives; the average
            // label changes on every call.
            if (EMF > max) {

                max = EMF;

                // With gauss on, values are divided by 100 and shown with format; otherwise the
                // truncated integer is shown.
                if (gauss == true) {
                    text_max.setText("Max: " + format.format(max / 100.0D));
                } else {
                    text_max.setText("Max: " + String.valueOf((int) max));
                }
            }

            if (EMF < min) {

                min = EMF;

                if (gauss == true) {
                    text_min.setText("Min: " + format.format(min / 100.0D));
                } else {
                    text_min.setText("Min: " + String.valueOf((int) min));
                }
            }

            // Rebuilds the sum from the old mean, adds the reading and divides by the new count,
            // e.g. mean 10 over 2 readings plus 40 gives (20 + 40) / 3 = 20.
            Average = Average * AVGCounter;
            Average = Average + EMF;
            AVGCounter++;
            Average = Average / AVGCounter;

            // After a million readings the mean restarts from zero, so the next reading becomes
            // the whole average.
            if (AVGCounter > 1000000) {
                Average = 0.0;
                AVGCounter = 0;
            }

            if (gauss == true) {
                text_avg.setText("Avg: " + format.format(Average / 100.0D));
            } else {
                text_avg.setText("Avg: " + String.valueOf((int) Average));
            }
        }
    }

    /**
     * Applies a new Y limit, re-reads the gauss preference and redraws all three labels in the
     * chosen form without clearing the statistics.
     */
    public void setLimit(int max_value) {

        if (ready == true) {

            this.max_value = max_value;

            // A limit of exactly 1500 turns manual Y bounds off; any other value pins the Y axis
            // to 0..limit.
            if (this.max_value == 1500) {
                graph_view.getViewport().setYAxisBoundsManual(false);
            } else {
                graph_view.getViewport().setYAxisBoundsManual(true);
                graph_view.getViewport().setMaxY(this.max_value);
                graph_view.getViewport().setMinY(0);
            }

            gauss = preferences.getBoolean("gauss", false);

            if (gauss == true) {
                text_max.setText("Max: " + format.format(max / 100.0D));
            } else {
                text_max.setText("Max: " + String.valueOf((int) max));
            }

            if (gauss == true) {
                text_min.setText("Min: " + format.format(min / 100.0D));
            } else {
                text_min.setText("Min: " + String.valueOf((int) min));
            }

            if (gauss == true) {
                text_avg.setText("Avg: " + format.format(Average / 100.0D));
            } else {
                text_avg.setText("Avg: " + String.valueOf((int) Average));
            }
        }
    }

    public void setGraph() {

        // Starts from the stored range (150 if none) and the stored gauss flag, and clears the
        // statistics each time the graph is built.
        max_value = preferences.getInt("srange", 150);
        gauss = preferences.getBoolean("gauss", false);

        max = 0.0;
        min = 3000;
        Average = 45.0;
        AVGCounter = 0;

        if (max_value == 1500) {
            graph_view.getViewport().setYAxisBoundsManual(false);
        } else {
            graph_view.getViewport().setYAxisBoundsManual(true);
            graph_view.getViewport().setMaxY(max_value);
            graph_view.getViewport().setMinY(0);
        }

        DisplayMetrics metrics = new DisplayMetrics();
        mActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int thickness = (int) mActivity.getResources().getDimension(R.dimen.line);
        // The line is drawn 4 pixels thicker than the line dimension resource.
        thickness = thickness + 4;

        field_line = new LineGraphSeries<DataPoint>();
        field_line.setTitle("X");
        field_line.setThickness(thickness);
        graph_view.addSeries(field_line);

        graph_view.getViewport().setXAxisBoundsManual(true);
        graph_view.getViewport().setMinX(0);
        graph_view.getViewport().setMaxX(datapoints);
        // Repeats the choice made above: Y bounds are manual unless the limit is 1500.
        graph_view.getViewport().setYAxisBoundsManual(max_value != 1500);
        graph_view.getViewport().setMinY(0);

        graph_view.getGridLabelRenderer().setHorizontalLabelsVisible(false);
        graph_view.getGridLabelRenderer().setVerticalLabelsVisible(false);
        graph_view.getGridLabelRenderer().setPadding(0);

        // ready is set before setColor runs and before any reading can be accepted.
        ready = true;

        setColor();
    }

    public void setColor() {

        // Index 0 to 3 picks red, blue, green or white for the line and grid, with a darker tone
        // for the labels; the default is 2, and any other value leaves the colours unchanged.
        int col = preferences.getInt("color_emf", 2);

        if (col == 0) {
            field_line.setColor(Color.RED);
            graph_view.getGridLabelRenderer().setGridColor(Color.RED);
            text_max.setTextColor(Color.parseColor("#aa0000"));
            text_min.setTextColor(Color.parseColor("#aa0000"));
            text_avg.setTextColor(Color.parseColor("#aa0000"));
        } else if (col == 1) {
            field_line.setColor(Color.parseColor("#00a9ff"));
            graph_view.getGridLabelRenderer().setGridColor(Color.BLUE);
            text_max.setTextColor(Color.parseColor("#0099aa"));
            text_min.setTextColor(Color.parseColor("#0099aa"));
            text_avg.setTextColor(Color.parseColor("#0099aa"));
        } else if (col == 2) {
            field_line.setColor(Color.GREEN);
            graph_view.getGridLabelRenderer().setGridColor(Color.GREEN);
            text_max.setTextColor(Color.parseColor("#00aa00"));
            text_min.setTextColor(Color.parseColor("#00aa00"));
            text_avg.setTextColor(Color.parseColor("#00aa00"));
        } else if (col == 3) {
            field_line.setColor(Color.WHITE);
            graph_view.getGridLabelRenderer().setGridColor(Color.WHITE);
            text_max.setTextColor(Color.parseColor("#aaaaaa"));
            text_min.setTextColor(Color.parseColor("#aaaaaa"));
            text_avg.setTextColor(Color.parseColor("#aaaaaa"));
        }
    }
}
