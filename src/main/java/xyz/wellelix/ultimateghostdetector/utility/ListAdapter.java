package xyz.wellelix.ultimateghostdetector.utility;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import xyz.wellelix.ultimateghostdetector.R;

/**The adapter of the help pages: one row per question with its answer**/
public class ListAdapter extends BaseAdapter {

    private Context context;
    /** data[i][0] is the question, data[i][1] its answer **/
    private String[][] data;
    private int size;

    /**new instance of the list adapter**/
    public ListAdapter(Context context, String[][] data, int size) {
        this.context = context;
        this.data = data;
        this.size = size;
    }

    @Override
    public int getCount() {
        return size;
    }

    @Override
    public Object getItem(int position) {
        return data[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**shows the question and its answer**/
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.help_item, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.question)).setText(data[position][0]);
        ((TextView) convertView.findViewById(R.id.answer)).setText(data[position][1]);
        return convertView;
    }
}
