package xyz.wellelix.ultimateghostdetector;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;

// Tutorial screen for the motion sensors

public class Tutorial_Motion extends Activity {

    private Button close;
    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.tutorial);

        // Get the shared preferences and their editor
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The editor is created once here and reused by the close button, so nothing is written
        // until the user taps close.
        editor = preferences.edit();

        close = (Button) findViewById(R.id.close_btn);
        close.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // It makes sure the tutorial will not be shown again and finishes the activity
                editor.putBoolean("tutorial_motion", false).apply();
                // apply() updates the in-memory value at once, so "tutorial_motion" already reads
                // false after finishing, even before the disk write completes.
                finish();
            }
        });

    }
}
