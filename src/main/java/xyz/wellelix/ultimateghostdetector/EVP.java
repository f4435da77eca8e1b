/*
 * Runs the EVP screen: it records and plays audio through a Sound_Recorder, and a slide-out menu
 * offers settings, a flashlight toggle, the camera app and help. onCreate calls init, then
 * findViews builds the recorder and the menu helper, then the listeners are attached. onResume
 * reloads the click and filter settings, creates the SoundPool and applies the background and
 * keep-screen-on. Record and play go through getPermissionRecord and then getPermission, where the
 * play field picks the final action. onPause and onDestroy stop any active audio, turn the flash
 * off and release the recorder and the SoundPool.
 */
package xyz.wellelix.ultimateghostdetector;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

import xyz.wellelix.ultimateghostdetector.dialogs.Dialog_EVP_Sound;
import xyz.wellelix.ultimateghostdetector.dialogs.Dialog_File_Manager;
import xyz.wellelix.ultimateghostdetector.utility.Menu;
import xyz.wellelix.ultimateghostdetector.utility.Sound_Recorder;

public class EVP extends Activity {

	/**
	 * Holds the stream id of the last click sound, or 1993 before any click has played. clickDown
	 * uses it to stop the previous click.
	 */
	private int spID;
	private SoundPool sp;
	private boolean click, filters;
	private int beep;
	private Sound_Recorder sound_recorder;
	private Context context;
	private Activity mActivity; 
	private SharedPreferences preferences;
	private SharedPreferences.Editor editor;
	public Button sound_btn, rec_btn;
	private ImageView file_btn, menu_btn, record_btn, play_btn, stop_btn, pause_btn, player_status;
	private boolean menu_visible = false, isFlashOn = false;
	private ImageView[] menu_btns = new ImageView[5];
	private RelativeLayout menu;
	private TextView path, timer, duration;
	private View menu_view;
	private Menu menu_helper;
	/**
	 * Cached recorder state. These flags change only when this class stores the return value of
	 * onRecord or onPlay, so handlers that need the current state call ismStartPlaying and
	 * ismStartRecording first.
	 */
	boolean mStartPlaying, mStartRecording;
	/**
	 * play_btn sets this and record_btn clears it. At the end of the permission chain,
	 * getPermission reads it to choose between playback and a new recording.
	 */
	private boolean play = false;
	/**
	 * Static and used only before Android M. It holds the camera opened for the torch until
	 * flashLightOff releases it.
	 */
	public static Camera cam;
	private CameraManager camManager;
	private String cameraId, currentPath;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_evp);
		spID = 1993;
		init();
		findViews();
		
		sound_btn.setOnClickListener(new View.OnClickListener() { 
		 	@Override 
		 	public void onClick(View v) {
		 		Dialog_EVP_Sound dialog = new Dialog_EVP_Sound();
				Dialog d = new Dialog(mActivity);
				dialog.showDialog(mActivity, d);
				// The listener is set after showDialog, so the values are read again only when the
				// dialog closes. The new filters setting then reaches the recorder without waiting
				// for onResume.
				d.setOnDismissListener(new DialogInterface.OnDismissListener(){
					@Override
					public void onDismiss(DialogInterface dialog) {
						click = preferences.getBoolean("click", true);
						filters = preferences.getBoolean("filters", true);
						if (sound_recorder != null) {
							sound_recorder.setSource(filters);
						}
					}
				});	
		 	}	
        });
		
		rec_btn.setOnClickListener(new View.OnClickListener() { 
		 	@Override 
		 	public void onClick(View v) {
		 		record_btn.performClick();
		 	}	
        });
		
		record_btn.setOnClickListener(new View.OnClickListener() { 
		 	@Override 
		 	public void onClick(View v) {
		 		play = false;
		 		// A recording in progress is toggled off directly. Otherwise any playback is
		 		// stopped first, and a new recording goes through the permission chain with play
		 		// set to false.
		 		if (mStartRecording) {
					mStartRecording = sound_recorder.onRecord();
				} else {
					mStartPlaying = sound_recorder.ismStartPlaying();
					if (mStartPlaying) {
						mStartPlaying = sound_recorder.onPlay();
						sound_recorder.setButtons();
					}
					getPermissionRecord();
				}
		 		clickDown();
		 	}	
        });
		
		play_btn.setOnClickListener(new View.OnClickListener() { 
		 	@Override 
		 	public void onClick(View v) {
		 		// Only sets play and enters the permission chain. getPermission decides whether to
		 		// resume, play the current file or ask for a file.
		 		clickDown();
		 		play = true;
		 		getPermissionRecord();
		 	}	
        });
		
		stop_btn.setOnClickListener(new View.OnClickListener() { 
		 	@Override 
		 	public void onClick(View v) {
		 		clickDown();
		 		// Reads both flags from the recorder rather than using the cached fields. If both
		 		// report true, recording takes precedence.
		 		mStartPlaying = sound_recorder.ismStartPlaying();
		 		mStartRecording = sound_recorder.ismStartRecording();
		 		if (mStartRecording) {
					mStartRecording = sound_recorder.onRecord();
				} else if (mStartPlaying) {
					mStartPlaying = sound_recorder.onPlay();
					sound_recorder.setButtons();
				}
		 	}	
        });
		
		pause_btn.setOnClickListener(new View.OnClickListener() { 
		 	@Override 
		 	public void onClick(View v) {
		 		clickDown();
		 		// Pause acts only while the recorder reports playback; otherwise the tap only
		 		// plays the click sound.
		 		if (sound_recorder.ismStartPlaying()) {
		 			sound_recorder.onPlayerPause();
		 			sound_recorder.setButtons();
		 		}
		 	}	
        });
		
		file_btn.setOnClickListener(new View.OnClickListener() { 
		 	@Override 
		 	public void onClick(View v) {
		 		clickDown();
		 		Dialog_File_Manager manager = new Dialog_File_Manager();
				Dialog d = new Dialog(mActivity);
				manager.showDialog(mActivity, d);
				d.setOnDismissListener(new DialogInterface.OnDismissListener(){
					@Override
					public void onDismiss(DialogInterface dialog) {
						// After the dialog closes, any value other than the sentinel "invalid" is
						// taken as the chosen file's full path. matches reads its argument as a
						// regex, but with no special characters this is plain equality.
						String s = preferences.getString("path", "invalid"); //full path
						if (!(s.matches("invalid"))) { //user chose a path
							currentPath = s;
							File f = new File(currentPath);
							path.setText(getString(R.string.name) + " " + f.getName());
							sound_recorder.setCurrentFile(currentPath);
							//set "invalid" again
							editor = preferences.edit();
							// Resetting to the sentinel means a later dismiss without a choice is
							// not mistaken for this one; that dismiss goes to setNoFile instead.
							editor.putString("path", "invalid");
							editor.apply();
						} else {
							sound_recorder.setNoFile(); //user did not choose a path
						}
					}
				});
		 	}	
        });
		
		menu_btn.setOnClickListener(new View.OnClickListener() { 
		 	@Override 
		 	public void onClick(View v) {
		 		// Each tap toggles the menu, and the Menu helper runs the matching open or close
		 		// animation.
		 		menu_visible = !menu_visible;
			   	if (menu_visible) {
			   		menu.setVisibility(View.VISIBLE);
			   		menu_helper.animate();
			   	} else {
			   		menu.setVisibility(View.GONE);  
			   		menu_helper.closeAnimate();
			   	}
		 	}	
        });
		
		menu_view.setOnClickListener(new View.OnClickListener() { 
		 	@Override 
		 	public void onClick(View v) {
		 		// Tapping menu_view only ever closes the menu.
		 		menu_visible = false;
			   	if (!menu_visible) {
			   		menu.setVisibility(View.GONE);  
			   		menu_helper.closeAnimate();
			   	}
		 	}	
        });
		
		menu_btns[0].setOnClickListener(new View.OnClickListener() { 
		 	@Override 
		 	public void onClick(View v) {
		 		menu_visible = false;
			   	if (!menu_visible) {
			   		menu.setVisibility(View.GONE);  
			   		menu_helper.closeAnimate();
			   	}
			   	// Any active recording or playback is stopped before leaving for the settings
			   	// screen.
			   	if (mStartRecording) {
					mStartRecording = sound_recorder.onRecord();
				} else if (mStartPlaying) {
					mStartPlaying = sound_recorder.onPlay();
				}
		 		Intent i = new Intent();
		 		i.setClass(getApplicationContext(),EVP_Settings.class);
		 		startActivity(i);
		 	}	
        });
		
		menu_btns[1].setOnClickListener(new View.OnClickListener() { 
		 	@Override 
		 	public void onClick(View v) {
		 		menu_visible = false;
			   	if (!menu_visible) {
			   		menu.setVisibility(View.GONE);  
			   		menu_helper.closeAnimate();
			   	}
			   	if (mStartRecording) {
					mStartRecording = sound_recorder.onRecord();
				} else if (mStartPlaying) {
					mStartPlaying = sound_recorder.onPlay();
				}
		 		// Toggles the flash after the camera permission check. If the permission is
		 		// granted later, onRequestPermissionsResult turns the flash on.
		 		getPermissionCamera();
		 	}	
        });
		
		menu_btns[2].setOnClickListener(new View.OnClickListener() { 
		 	@Override 
		 	public void onClick(View v) {
		 		menu_visible = false;
			   	if (!menu_visible) {
			   		menu.setVisibility(View.GONE);   
			   		menu_helper.closeAnimate();
			   	}
			   	// The torch is switched off first, so that the flash and, before Android M, the
			   	// opened Camera are released before another app starts.
			   	if (isFlashOn) {
					flashLightOff();
				}
			   	// launch the default camera app as a standalone activity
			   	Intent start = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				try {
					// Finds the app that handles image capture and starts that activity by
					// component, with MAIN and LAUNCHER, so it opens as a normal app instead of
					// returning a photo here. If nothing resolves, info is null and the resulting
					// exception ends in the toast.
					ResolveInfo info = context.getPackageManager().resolveActivity(start, 0);
					Intent i = new Intent();
					i.setComponent(new ComponentName(info.activityInfo.packageName, info.activityInfo.name));
					i.setAction(Intent.ACTION_MAIN);
					i.addCategory(Intent.CATEGORY_LAUNCHER);
					startActivity(i);
				} catch(Exception e) {
					Toast.makeText(context, "Unable to launch camera", Toast.LENGTH_LONG).show();
				}
		 	}	
        });
		
		menu_btns[3].setOnClickListener(new View.OnClickListener() { 
		 	@Override 
		 	public void onClick(View v) {
		 		Intent i = new Intent();
		 		i.setClass(getApplicationContext(),Help_EVP.class);
		 		startActivity(i);
		 	}	
        });
	}	
	
	private void init() {
		// Dialogs are built on mActivity. Toasts, preferences and the recorder use the application
		// context stored here.
		mActivity = this;
		context = mActivity.getApplicationContext();
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
	}
	
	private void findViews() {
		record_btn = (ImageView) findViewById(R.id.record_btn);
		play_btn = (ImageView) findViewById(R.id.play_btn);
		stop_btn = (ImageView) findViewById(R.id.stop_btn);
		file_btn = (ImageView) findViewById(R.id.file_btn);
		path = (TextView) findViewById(R.id.path);
		timer = (TextView) findViewById(R.id.timer);
		duration = (TextView) findViewById(R.id.duration);
		player_status = (ImageView) findViewById(R.id.player_status);
		pause_btn = (ImageView) findViewById(R.id.pause_btn);
		ImageView[] image_btn = {record_btn, play_btn, pause_btn, stop_btn, player_status};
		sound_recorder = new Sound_Recorder(context, path, image_btn, timer, duration);
		// filters still has its default false at this point. onResume passes the stored value
		// before the screen is shown.
		sound_recorder.setSource(filters);
		
		rec_btn = (Button) findViewById(R.id.rec_btn);
		sound_btn = (Button) findViewById(R.id.sound_btn);
		menu_btn = (ImageView) findViewById(R.id.menu_btn);
		menu_btns[0] = (ImageView) findViewById(R.id.menu_btn2);
		menu_btns[1] = (ImageView) findViewById(R.id.menu_btn3);
		menu_btns[2] = (ImageView) findViewById(R.id.menu_btn4);
		menu_btns[3] = (ImageView) findViewById(R.id.menu_btn5);
		menu_btns[4] = (ImageView) findViewById(R.id.menu_btn6);
		menu_view = findViewById(R.id.menu_view);
		menu = (RelativeLayout) findViewById(R.id.menu);
		menu_helper = new Menu(mActivity, menu_btn, menu_btns, menu_view, menu);	
	}
	
	/**
	 * Plays the click only when the click setting is on. spID keeps the returned stream id so the
	 * next call can stop it first. The arguments mean full volume on both channels, priority 0, no
	 * loop and normal rate.
	 */
	public void clickDown() {
		if (click) { 
			// 1993 marks that no click sound has been played yet
			if (spID != 1993) {
				sp.stop(spID);
			}
			spID = sp.play(beep, 1, 1, 0, 0, 1);
		}
	}
	
	public void flashLightOn() {
		isFlashOn = true;
		// From Android M, the torch is set through CameraManager on the first listed camera, and
		// camManager and cameraId are kept for flashLightOff. Older releases open the legacy
		// Camera, set torch mode and start a preview.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) { 
			camManager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
			cameraId = null;
			try {
				cameraId = camManager.getCameraIdList()[0];
				camManager.setTorchMode(cameraId, true);
			} catch (CameraAccessException | IllegalArgumentException e) {
				e.printStackTrace();
				// A failure resets isFlashOn, so later code does not try to switch off a torch
				// that never came on.
				isFlashOn = false;
				Toast.makeText(getBaseContext(), "Flashlight Error", Toast.LENGTH_SHORT).show();
			}
		} else {
			try {
				if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
					cam = Camera.open();
					Camera.Parameters p = cam.getParameters();
					p.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
					cam.setParameters(p);
					cam.startPreview();
				}
			} catch (Exception e) {
				e.printStackTrace();
				isFlashOn = false;
				Toast.makeText(getBaseContext(), "Flashlight Error", Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	public void flashLightOff() {
		// Every call shown here is guarded by isFlashOn, so on Android M and later, camManager and
		// cameraId are the ones set by the earlier flashLightOn.
		isFlashOn = false;
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
			try {
				camManager.setTorchMode(cameraId, false);
			} catch (CameraAccessException e) {
				e.printStackTrace();
			}
		} else {
			try {
				if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
					cam.stopPreview();
					cam.release();
				}
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(getBaseContext(), "Flashlight Error", Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	/**
	 * Request codes for requestPermissions. onRequestPermissionsResult tells the three requests
	 * apart by these distinct values.
	 */
	private static final int PERMISSION_CAMERA = 100;
	public static final int PERMISSION_STORAGE = 0;
	public static final int PERMISSION_RECORD = 1;
	
	private void getPermissionCamera() {
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
	        ActivityCompat.requestPermissions(this, new String[] { android.Manifest.permission.CAMERA}, PERMISSION_CAMERA);
		} else {
			if (isFlashOn) {
				flashLightOff();
			} else {
				flashLightOn();
			}
		}
	}
	
	private void getPermission() {
		// Reached once RECORD_AUDIO is granted. If storage is also granted, play chooses between
		// resuming paused playback, playing the loaded file or asking for a file; otherwise a new
		// path is set and recording starts.
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
	        ActivityCompat.requestPermissions(this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, PERMISSION_STORAGE);
		} else {
			if (play) {
				// Playback is skipped while recording is active. play is cleared after this
				// branch, so the next pass defaults to recording.
				if (!mStartRecording) {
					if (sound_recorder.ismPaused()) {
						sound_recorder.onPlayerPause();
						sound_recorder.setButtons();
					} else if (sound_recorder.hasFile()) {
		 				mStartPlaying = sound_recorder.onPlay();
		 			} else {
		 				Dialog_File_Manager manager = new Dialog_File_Manager();
		 				Dialog d = new Dialog(mActivity);
		 				manager.showDialog(mActivity, d);
		 				d.setOnDismissListener(new DialogInterface.OnDismissListener(){
		 					@Override
		 					public void onDismiss(DialogInterface dialog) {
		 						String s = preferences.getString("path", "invalid"); //full path
		 						if (!(s.matches("invalid"))) { //user chose a path
		 							currentPath = s;
		 							File f = new File(currentPath);
		 							path.setText(getString(R.string.name) + " " + f.getName());
		 							sound_recorder.setCurrentFile(currentPath);
		 							//set "invalid" again
		 							editor = preferences.edit();
		 							editor.putString("path", "invalid");
		 							editor.apply();
		 						} else {
		 							sound_recorder.setNoFile(); //user did not choose a path
		 						}
		 					}
		 				});
		 			}
				}
				play = false;
			} else {
				// A path is set on the recorder first; onRecord then starts recording, and its
				// return value becomes the cached flag.
				sound_recorder.setFilePath();
				mStartRecording = sound_recorder.onRecord();
			}
		}
	}
	
	private void getPermissionRecord() {
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
	        ActivityCompat.requestPermissions(this, new String[] { android.Manifest.permission.RECORD_AUDIO }, PERMISSION_RECORD);
		} else {
			getPermission();
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case PERMISSION_STORAGE: {
				// The length check covers an interrupted request, which gives empty arrays.
				// Granting storage only shows a toast, so the user taps record or play again to
				// continue.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	            	Toast.makeText(context,"Ready to record", Toast.LENGTH_LONG).show();
	            } else {
	                Toast.makeText(context,"Please accept the permission in order to record to storage", Toast.LENGTH_LONG).show();
	            }
	            break;
			}
			case PERMISSION_RECORD: {
				// Granting audio continues the chain at getPermission, which may then request
				// storage. play keeps the value it had before the request.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	            	Toast.makeText(context,"Ready to record EVP", Toast.LENGTH_LONG).show();
	            	getPermission();
	            } else {
	                Toast.makeText(context,"Please accept the permission in order to record EVP", Toast.LENGTH_LONG).show();
	            }
	            break;
			}
			case PERMISSION_CAMERA: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	                Toast.makeText(context,"Ready to use the Flashlight", Toast.LENGTH_LONG).show();
	                // A grant turns the flash on at once, without another tap.
	                flashLightOn();
	            } else {
	                Toast.makeText(context,"Please accept the permission in order to use the Flashlight", Toast.LENGTH_LONG).show();
	            }
	            break;
			}
		}
	}
	
	private void setStuff() {
		RelativeLayout app = (RelativeLayout) findViewById(R.id.evp_layout);
		// Values 0 to 3 pick one of four backgrounds; for example, the default 1 gives back2. Any
		// other value leaves the layout's own background.
		int back = preferences.getInt("background_evp", 1);
		
		try {
			if (back == 0) {
				app.setBackgroundResource(R.drawable.back);
			} else if (back == 1)  {
				app.setBackgroundResource(R.drawable.back2); 
			} else if (back == 2)  {
				app.setBackgroundResource(R.drawable.back3); 
			} else if (back == 3)  {
				app.setBackgroundResource(R.drawable.back4); 
			}		
		} catch (Exception ignore) {
			Toast.makeText(context, getString(R.string.failed), Toast.LENGTH_LONG).show();
		}

		// Keep-screen-on defaults to true. Clearing the flag when the setting is off undoes a flag
		// added on an earlier resume.
		boolean screen = preferences.getBoolean("screen_evp", true);
		if (!screen) {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} else {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}
	
	@Override
	public void onResume() {
		if (preferences == null) {
			preferences = PreferenceManager.getDefaultSharedPreferences(context);
		}
		
		click = preferences.getBoolean("click", true);
		filters = preferences.getBoolean("filters", true);
		sound_recorder.setSource(filters);
		// Made on every resume, since onPause releases it. One stream is enough, because clickDown
		// stops the previous click before playing the next.
		sp = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
		// load works asynchronously, so a click right after resume can play nothing until loading
		// finishes.
		beep = sp.load(context, R.raw.btn_down, 1);
		
		setStuff();
		super.onResume();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Same shutdown as onPause: stop an active recording or playback, turn off the flash, then
		// release the recorder and the SoundPool, ignoring release errors.
		mStartPlaying = sound_recorder.ismStartPlaying();
		mStartRecording = sound_recorder.ismStartRecording();
		if (mStartRecording) {
			mStartRecording = sound_recorder.onRecord();
		} else if (mStartPlaying) {
			mStartPlaying = sound_recorder.onPlay();
			sound_recorder.setButtons();
		}
		if (isFlashOn) {
			flashLightOff();
		}
		sound_recorder.releaseAll();
		try {sp.release();} catch (Exception ignore) {}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Stopping here means nothing keeps recording, playing or lighting once the screen is
		// hidden. The next onResume creates a new SoundPool.
		mStartPlaying = sound_recorder.ismStartPlaying();
		mStartRecording = sound_recorder.ismStartRecording();
		if (mStartRecording) {
			mStartRecording = sound_recorder.onRecord();
		} else if (mStartPlaying) {
			mStartPlaying = sound_recorder.onPlay();
			sound_recorder.setButtons();
		}
		if (isFlashOn) {
			flashLightOff();
		}
		sound_recorder.releaseAll();
		try {sp.release();} catch (Exception ignore) {}
	}
	
}
