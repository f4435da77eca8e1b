package xyz.wellelix.ultimateghostdetector;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.widget.ListView;

import xyz.wellelix.ultimateghostdetector.utility.ListAdapter;

/**
 * Class For Help Page
 * Contains Information About List of Sensors
 */
public class Info_Sensors extends Activity {

    private final Context context = this;
    private ListView list;
    /**
     * Must not exceed the length of sensor_questions or sensor_answers, or the copy loops throw
     * ArrayIndexOutOfBoundsException. Resource entries beyond size are never shown.
     */
    private int size = 5;

    private String[] tmp = new String[size];
    private String[][] data = new String[size][2];

    /**
     * Method to Create and Initialize Starting Activity
     *
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set the Activity ContentView
        setContentView(R.layout.help_container);

        // Set Questions Array
        tmp = context.getResources().getStringArray(R.array.sensor_questions);
        for (int i = 0; i < size; i++) {
            // Column 0 holds the question and column 1 the answer at the same index.
            data[i][0] = tmp[i];
        }

        // Set Answers Array
        tmp = context.getResources().getStringArray(R.array.sensor_answers);
        for (int i = 0; i < size; i++) {
            data[i][1] = tmp[i];
        }

        // Get The Listview from View
        list = (ListView) findViewById(R.id.help_list);
        ListAdapter adapter = new ListAdapter(context, data, size);
        list.setAdapter(adapter);
    }
}
