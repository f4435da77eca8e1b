/*
 * Writes sensor readings to tab-separated text files in external storage, one row per appendData
 * call, and changes a record button's look when handle is set. startRecording must run first: it
 * sets the date folder and unit fields that createFile reads, and createFile opens the writer and
 * sets readyToRecord, which gates every write. After 2500 rows saveText closes the file and
 * createFile opens the next part. finishRecording, called by toggle and by the optional countdown,
 * closes the last part and calls stop, which clears the flags and cancels the timer.
 */
package xyz.wellelix.ultimateghostdetector.utility;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.CountDownTimer;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.Toast;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import xyz.wellelix.ultimateghostdetector.R;

public class Recorder {

    /**
     * Part number in each file name; it is only ever incremented, so parts keep counting across
     * sessions of the same Recorder.
     */
    private int file_counter                            = 1;
    private int unit, timeout;
    /**
     * Row number written in the first column, running from 1 to 2500 within each part.
     */
    private int record_counter                          = 1;
    private String date;
    private String time;
    private boolean isRecording                         = false;
    /**
     * True only while a writer is open; appendData and finishRecording do nothing while it is
     * false.
     */
    private boolean readyToRecord                       = false;
    private boolean gauss, emf, handle, timer;
    
    private Button button;
    private AnimationDrawable anim;
    private Context context;
    private FileWriter writer ;
    private File myfile;
    private SharedPreferences preferences;
    /**
     * Both formats use the default locale's symbols: EMF gets exactly two decimals (45.678 becomes
     * 45.68), and the axes get one or two (1.5 stays 1.5, 1.234 becomes 1.23).
     */
    DecimalFormat Format                                = new DecimalFormat("##0.00");
    DecimalFormat decFormat                             = new DecimalFormat("##0.0#");  
    
    private Calendar calendar_time;

    private CountDownTimer countDownTimer;
    
    public Recorder(Context context, Button button, boolean handle) {
        this.context    = context;
        this.button     = button;
        this.handle     = handle;

        preferences     = PreferenceManager.getDefaultSharedPreferences(context);
        timer           = preferences.getBoolean("timer",false);
        
        // timeout counts minutes and is read only when the timer is on; otherwise it keeps its
        // last value.
        if (timer) timeout  = preferences.getInt("timeout", 1);
    }
    
    public void reload() {
        preferences     = PreferenceManager.getDefaultSharedPreferences(context);//reload preferences when changed
        timer           = preferences.getBoolean("timer",false);
        
        if (timer) timeout = preferences.getInt("timeout", 1);
    }
    
    public boolean toggle(){//Start & stop recording
    
        // Starting only changes the button and the flag. The caller must still call startRecording
        // before any rows are written, because only createFile sets readyToRecord.
        if (isRecording) {
            if (handle)	{
                button.setBackgroundResource(R.drawable.blank_btn);
        	    if (anim.isRunning()) anim.stop();           
        	}
        	
            finishRecording();
            return false;
            
        } else{
            if (handle)	{
                button.setBackgroundResource(R.drawable.rec_anim);
        	    anim = (AnimationDrawable) button.getBackground();
                anim.start();
            }

            isRecording = true;
            return true;
    	}
    }
    
    public void stop() {
    
        isRecording     = false;
        readyToRecord   = false;
        // The timer of a stopped session must not end a later one.
        if (countDownTimer != null) countDownTimer.cancel();
        
       	if (handle)	{
            button.setBackgroundResource(R.drawable.blank_btn);
        }           
    }
    
    public boolean startRecording(boolean emf, boolean gauss, int unit, boolean handle) {
        
	    Calendar calendar = Calendar.getInstance();
        // The date names the day folder and appears in the save message; it is set once per
        // session, so later parts stay in the same folder even past midnight.
        date = new SimpleDateFormat("dd-MMM-yyyy").format(calendar.getTime());
        
        this.gauss  = gauss;
        this.unit   = unit;
        this.emf    = emf;
        this.handle = handle;

        record_counter = 1;
            
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
             Toast.makeText(context, "SD card not available", Toast.LENGTH_LONG).show();
             stop();
    		return false;
        } else{  
        	createFile();
        	// createFile has stopped the recorder if the file could not be made.
        	if (!readyToRecord) return false;
        	if (timer){
        	    startTimer();
        	    // timeout is in minutes, so 90 is shown as 1 hour and 30 minutes.
        	    Toast.makeText(context, context.getString(R.string.duration) + " " + Integer.toString(timeout/60) + " " + context.getString(R.string.hour) + " " + context.getString(R.string.and) + " " + String.valueOf(timeout % 60)  + " " + context.getString(R.string.minutes), Toast.LENGTH_LONG).show();
        	}
        return true;
        }
    }
    
    public void createFile() {
    
        File savefile;
        String filename;
        calendar_time = Calendar.getInstance(Locale.getDefault());
        
        int hours   = calendar_time.get(Calendar.HOUR_OF_DAY);
        int minutes = calendar_time.get(Calendar.MINUTE );
        int seconds = calendar_time.get(Calendar.SECOND);
        
        // No zero padding: part 2 made at 14:05:09 is named h14m5s9 Part 2.txt.
        filename 	= "h" + String.valueOf(hours) + "m" + String.valueOf(minutes) + "s" + String.valueOf(seconds) + " Part " + String.valueOf(file_counter) + ".txt";

        try{      
    		if (emf){
    		
    			savefile 	= new File(Environment.getExternalStorageDirectory() + "/Ultimate Ghost Detector/EMF/" + date);
                savefile.mkdirs();
                
                myfile      = new File(savefile, filename);
        		myfile.createNewFile();
        		
        	    // Opening the writer replaces any earlier contents of the file.
        	    writer      = new FileWriter(myfile);
	        
                if (!gauss) writer.append("Unit is microTesla\n\n");
                else 	    writer.append("Unit is Gauss\n\n");
    		} else {
    			savefile 	= new File(Environment.getExternalStorageDirectory() + "/Ultimate Ghost Detector/Motion/" + date);
                savefile.mkdirs();
                myfile      = new File(savefile, filename);
        		myfile.createNewFile();

        		writer 		= new FileWriter(myfile);
	        
                // A unit outside 0 to 2 writes no unit line, only the column header.
                switch (unit){
            		case 0: writer.append("Unit is m/s\u00B2\n\n");  break;
                    case 1: writer.append("Unit is ft/s\u00B2\n\n"); break;
                    case 2: writer.append("Unit is g\n\n");          break;
            	}
    		}
            writer.append("#\tValue \tX \tY \tZ \tTime\n\n");            
            if (handle)	Toast.makeText(context, "Recording...", Toast.LENGTH_LONG).show();	
            // Set last, so a failure in any step above leaves it false and the catch calls stop.
            readyToRecord = true;        	
		
		} catch(IOException e){
    	    e.printStackTrace();
    		Toast.makeText(context, "Error creating file", Toast.LENGTH_SHORT).show();
    		stop();
        }  
    }
    
    public void saveText() {
    
        try{
        	// Runs mid-session when a part is full. The file is closed and handed to the media
        	// scanner, whose callback does nothing. createFile then opens the next part with the
        	// already raised file_counter and sets readyToRecord again.
        	writer.flush();
            writer.close();
            myfile.setExecutable(true);
            myfile.setReadable(true);
            myfile.setWritable(true);
            
            MediaScannerConnection.OnScanCompletedListener listener = new MediaScannerConnection.OnScanCompletedListener(){
            		@Override
            		public void onScanCompleted(String path, Uri uri){
            		}  
            };
        
            String[] files = new String[1];
            files[0] = myfile.toString();
        
            MediaScannerConnection.scanFile(context, files, null, listener);
            if (handle) Toast.makeText(context, "Saved to /Ultimate Ghost Detector/" + (emf ? "EMF/" : "Motion/") + date, Toast.LENGTH_LONG).show();
                
            createFile();

		} catch(IOException e){
		    e.printStackTrace();
		    Toast.makeText(context, "Error saving file", Toast.LENGTH_SHORT).show();
		    stop();
		}  
    }
    
    public void appendData(double EMF, float xCal, float yCal, float zCal) {
    
    	if (readyToRecord) {
    	    try{
    		    calendar_time 	= Calendar.getInstance(Locale.getDefault());
    		    // Time of day without padding, as H:M:S:ms, for example 9:3:7:45.
    		    time 		= String.valueOf(calendar_time.get(Calendar.HOUR_OF_DAY)) + ":" + String.valueOf(calendar_time.get(Calendar.MINUTE)) + ":" + String.valueOf(calendar_time.get(Calendar.SECOND)) + ":" + String.valueOf(calendar_time.get(Calendar.MILLISECOND));

    		    writer.append(String.valueOf(record_counter) + "\t" + Format.format(EMF) + "\t" + decFormat.format(xCal) + "\t" + decFormat.format(yCal) + "\t" + decFormat.format(zCal) + "\t" + time + "\n");
		    
    		} catch(IOException e) {
    			e.printStackTrace();
   	    		Toast.makeText(context, "Error appending data", Toast.LENGTH_SHORT).show();
    		}  
    		
        	// The counter rises even when the write failed. After the 2500th row it passes 2500,
        	// so writing is paused, the part number goes up and saveText rolls over to a new file.
        	record_counter++;
        	if (record_counter > 2500) {
    	    	record_counter = 1;
    	    	readyToRecord = false;
    	    	file_counter++;
    	    	saveText();
        	}
		}
    }
    
    public void finishRecording() {
    
        // Does nothing unless a file is open, so a second call leaves the recorder as it is.
        if (readyToRecord) {  
    		try{
            	writer.flush();
            	writer.close();
            	myfile.setExecutable(true);
            	myfile.setReadable(true);
            	myfile.setWritable(true);
            
            	MediaScannerConnection.OnScanCompletedListener listener = new MediaScannerConnection.OnScanCompletedListener(){
                	@Override
                	public void onScanCompleted(String path, Uri uri){
                	}  
            	};
        
            	String[] files = new String[1];
            	files[0] = myfile.toString();
        
            	MediaScannerConnection.scanFile(context, files, null, listener);

            	if (handle)	Toast.makeText(context, "Saved to /Ultimate Ghost Detector/" + (emf ? "EMF/" : "Motion/") + date, Toast.LENGTH_LONG).show();	
                
            	// stop clears both flags, so later appendData calls do nothing until
            	// startRecording runs again.
            	stop();
            
            } catch(IOException e) {
                e.printStackTrace();
		        Toast.makeText(context, "Error saving file", Toast.LENGTH_SHORT).show();
		        stop();
	        }
    	}
    }
    
    private void startTimer() {
    
        // Counts the whole duration in milliseconds. Ticks are ignored; only the end matters, when
        // finishRecording closes the file.
        countDownTimer = new CountDownTimer(timeout*60000, 1000) {
        	@Override
        	public void onTick(long millis){
   		    }

    	    @Override
    	    public void onFinish(){
                finishRecording();
	        }

	    }.start();
    }
}
