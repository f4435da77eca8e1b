/*
 * Shows a single reading as a vertical bar. findViews builds a CustomVerticalBarHelper from the
 * bar views, the screen density and the bar height in dp. Each updateData call then scales the
 * reading to a progress value capped at 100 and passes it to the helper; calls that arrive before
 * the views exist are ignored.
 */
package xyz.wellelix.ultimateghostdetector.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import xyz.wellelix.ultimateghostdetector.R;
import xyz.wellelix.ultimateghostdetector.utility.CustomVerticalBarHelper;

public class EMF_Simple_Bar extends Fragment {

    private Activity mActivity;
    private Context mContext;

    private FrameLayout bar_field;
    CustomVerticalBarHelper verticalBarHelper;

    private boolean ready = false;

    @Override
    public View  onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.emf_simple_bar, container, false);

        init();
        findViews(view);

        return view;
    }

    private void init(){
        mActivity = getActivity();
        mContext = mActivity.getApplicationContext();
    }

    private void findViews(View view){

        bar_field = view.findViewById(R.id.bar_field);
        View field_view = view.findViewById(R.id.field_view);

        // Converts the pixel dimension to dp, truncated, which the helper receives together with
        // the density.
        int bar_height = (int)(getResources().getDimension(R.dimen.bars_height_sim) / getResources().getDisplayMetrics().density);
        verticalBarHelper = new CustomVerticalBarHelper(bar_field, field_view, getResources().getDisplayMetrics().density, bar_height);
        ready = true;
    }

    public void updateData(double data){
        if(ready) {
            // Equivalent to data / 15, truncated; e.g. 75 gives 5, and 1500 or more reaches the
            // cap of 100. There is no lower bound, so a negative reading gives a negative
            // progress.
            int progress = (int) (data * 10.0 / 150.0);
            if (progress > 100) {
                progress = 100;
            }
            verticalBarHelper.setProgress(progress);
        }
    }
}
