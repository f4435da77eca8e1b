/*
 * Activity that, when created, only shows the status_bar layout and has no other logic of its own.
 */
package xyz.wellelix.ultimateghostdetector.utility;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import xyz.wellelix.ultimateghostdetector.R;

public class StatusBar extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.status_bar);
    }
}
