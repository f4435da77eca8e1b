/*
 * Browses the EVP recordings kept under "Ultimate Ghost Detector/EVP/" on external storage, going
 * one folder deep. Tapping a top-level folder opens it, and tapping a file inside it stores
 * "folder/file" under "path" and closes the dialog. A long click deletes the item, Back returns to
 * the top, and Close stores "invalid". The handlers share the fields folder, inFolder, date and
 * list; fillList rebuilds list and the adapter in the same order, so a clicked row position
 * indexes list directly.
 */
package xyz.wellelix.ultimateghostdetector.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

import xyz.wellelix.ultimateghostdetector.R;

// This class handles browsing and choosing the saved EVP files

public class Dialog_File_Manager {

    private Activity activity;
    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;
    private ListView file_list;
    /**
     * Files of the folder shown, in the same order as the list rows.
     */
    private File[] list;
    /**
     * Folder relative to the app directory: "EVP/" at the top, and "EVP/" plus a folder name, with
     * no trailing slash, once inside.
     */
    private String folder = "EVP/";
    private TextView path;
    private TextView empty;
    private Button close;
    private Button back;
    /**
     * Relative selection: first the opened folder's name plus "/", then that prefix plus the
     * chosen file name.
     */
    private String date;
    /**
     * True while a subfolder is shown; it decides whether a tap opens a folder or selects a file.
     */
    private boolean inFolder = false;

    public void showDialog(Activity activity, Dialog dialog) {
        this.activity = activity;
        dialog.setContentView(R.layout.dialog_file_manager);

        // try to set the background
        try{
            dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_background);
        }catch(NullPointerException e){
            // This exception has nothing to do here
        }

        // Get the views and buttons
        file_list = (ListView) dialog.findViewById(R.id.file_list);
        path = (TextView) dialog.findViewById(R.id.path);
        empty = (TextView) dialog.findViewById(R.id.empty);
        close = (Button) dialog.findViewById(R.id.manager_close);
        back = (Button) dialog.findViewById(R.id.manager_back);

        // get the shared preferences data
        preferences = PreferenceManager.getDefaultSharedPreferences(this.activity);
        editor = preferences.edit();

        fillList();

        // Manage the click events
        file_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // This is executed when you click on folders/files

                if (inFolder) {
                    // For example, with folder "session" open, tapping "rec.wav" stores
                    // "session/rec.wav" under "path".
                    date = date + list[i].getName();
                    path.setText("Path: " + date);
                    editor.putString("path", date);
                    editor.apply();
                    dialog.dismiss();

                } else {
                    // Opening "session" makes folder "EVP/session" and date "session/"; the next
                    // tap counts as a file selection, so browsing stays one level deep.
                    inFolder = true;
                    folder = folder + list[i].getName();
                    date = list[i].getName() + "/";
                    fillList();
                }
            }
        });

        file_list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                // This is executed when the user long-clicks on a folder or a file

                if (list[i].isDirectory()) {
                    // Each direct child is deleted first and then the folder itself.
                    String[] children = list[i].list();
                    for (int i1 = 0; i1 < children.length; i1++)
                    {
                        new File(list[i], children[i1]).delete();
                    }
                    list[i].delete();
                    Toast.makeText(activity, "Folder deleted!", Toast.LENGTH_SHORT).show();
                    fillList();
                } else {
                    list[i].delete();
                    Toast.makeText(activity, "File deleted!", Toast.LENGTH_SHORT).show();
                    // fillList reads only folder, so the list reloads the current folder; inFolder
                    // is then true unless that folder is the top "EVP/".
                    inFolder = false;
                    fillList();
                    inFolder = !folder.equals("EVP/");
                }
                return true;
            }
        });

        back.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Back always returns to the top level, whatever folder is open.
                if (inFolder) {
                    folder = "EVP/";
                    inFolder = false;
                    fillList();
                }
                else
                    Toast.makeText(activity, "This is the end", Toast.LENGTH_SHORT).show();
            }
        });


        close.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reset the stored path
                editor.putString("path", "invalid");
                editor.commit();
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    private void fillList()
    {
        ArrayList<String> fileNames = new ArrayList<>();
        // For example, with folder "EVP/session" this is the external storage root followed by
        // "/Ultimate Ghost Detector/EVP/session".
        String mPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Ultimate Ghost Detector/" + folder;
        File f = new File(mPath);
        // listFiles returns null when the path is missing or not a directory; the empty label is
        // then shown and the adapter gets no rows.
        list = f.listFiles();
        path.setText("Path: " + mPath);

        if (list != null) {
            for (int i = 0; i < list.length; i++)
                fileNames.add(list[i].getName());

            if (list.length > 0)
                empty.setVisibility(View.GONE);
            else
                empty.setVisibility(View.VISIBLE);
        } else
            empty.setVisibility(View.VISIBLE);

        ArrayAdapter<String> adapter =
                new ArrayAdapter<>(activity,android.R.layout.simple_list_item_1, fileNames);
        // Setting a new adapter keeps the rows in step with list, which the click handlers index
        // by position.
        file_list.setAdapter(adapter);
    }
}
