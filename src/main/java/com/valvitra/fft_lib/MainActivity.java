/*
 * Runs a full-screen survey kiosk. A cocos2d OpenGL scene shows the questions, and a
 * passcode-guarded side drawer opens admin dialogs that read and write questions, responses, media
 * and settings through Database. onCreate sets up the kiosk window flags, a status-bar blocking
 * overlay, the drawer, an idle video player and the GL view, then starts repeating handlers and
 * Timers; onStart checks whether the app is the home launcher and builds the first scene. The
 * timers upload monthly CSV exports to Dropbox and download a per-device ini and per-location
 * config files and images for remote administration. Most fields are static and shared across
 * dialogs, the drawer and other classes, so onDestroy dismisses and clears them.
 */
package com.valvitra.fft_lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.text.Html;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.session.AppKeyPair;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.cocos2d.layers.CCScene;
import org.cocos2d.nodes.CCDirector;
import org.cocos2d.nodes.CCTextureCache;
import org.cocos2d.opengl.CCGLSurfaceView;
import org.cocos2d.sound.SoundEngine;
import org.cocos2d.types.CGSize;

public class MainActivity extends Activity {

	/**
	 * Build variant codes compared with appVersion; they choose the Dropbox key pair, the
	 * FileProvider authority, the default questions and the welcome, launcher and help messages.
	 */
	private final int FREE = 0;
	private final int FFT = 1;
	private final int SK = 2;

	/**
	 * Set from the launching intent's APPVERSION extra; Bundle.getInt returns 0 when the key is
	 * absent, which selects FREE.
	 */
	static public int appVersion;

	/**
	 * Each dialog is held in a static field so its own listeners can dismiss it and onDestroy can
	 * dismiss and release it; opening another dialog of the same kind replaces the reference.
	 */
	private static AlertDialog dialogPasscode = null;
	private static AlertDialog dialogChangePasscode = null;
	private static AlertDialog dialogDateRange = null;
	private static AlertDialog dialogViewRespones = null;
	private static AlertDialog dialogDeleteRespones = null;
	private static AlertDialog dialogResetLauncher = null;
	private static AlertDialog dialogWelcome = null;
	private static AlertDialog helpWelcome = null;
	private static AlertDialog FFTCompChkMsg = null;
	private static AlertDialog dialogChangeQuestions = null;
	private static AlertDialog dialogChangeResponse = null;
	private static AlertDialog dialogLoadQuestions = null;
	private static AlertDialog dialogLogoVideo = null;
	private static AlertDialog dialogLocation = null;
	private static AlertDialog dialogRespImgURL = null;
	private static AlertDialog dialogDropbox = null;
	private static AlertDialog dialogChangeThankYou = null;

	/**
	 * Set only when the passcode dialog accepts a code and cleared whenever the drawer closes;
	 * DrawerItemClickListener ignores menu taps while it is false, so every drawer opening needs
	 * the passcode again.
	 */
	private boolean correctPassword = false;
	/**
	 * Keeps the repeating compatibility message from stacking a new dialog every five minutes
	 * while one is still open.
	 */
	private boolean FFTCompChkMsgShowing = false;
	/**
	 * Mirrors the dropboxSync setting; while true, runSelected refuses the question, response,
	 * thank-you and logo menu items with a toast.
	 */
	private static boolean mRemoteAdmin = false;

	/**
	 * The overlay view and the WindowManager it was added to; both are nulled once removed, so a
	 * later removal attempt fails inside its try block instead of acting twice.
	 */
	private static WindowManager windowManager = null;
	private static View systembarBlocker = null;
	/**
	 * True only when the default home activity resolves to this package (see
	 * checkCurrentLauncherIsThisApp); it decides whether the overlay stays and how drawer item 8
	 * is labelled.
	 */
	private static Boolean kioskMode = false;
	/**
	 * True from the moment playVideo starts the idle video until stopVideo runs; it stops each
	 * one-minute poll from restarting playback.
	 */
	private static Boolean videoPlaying = false;

	private static int currentApiVersion;
	private static View decorView;
	private static DrawerLayout drawerLayout;
	private static LinearLayout linearLayout;
	private static FrameLayout content_frame;
	private static ListView drawerList;
	private static ArrayAdapter<String> drawerAdapter;
	private static ArrayList<String> _menuOptions;
	protected static CCGLSurfaceView _glSurfaceView;
	private static VideoView videoView;
	private static LinearLayout videoLayout;
	/**
	 * Time of the last detected touch; playVideo subtracts it from the current time to decide
	 * whether the kiosk has been idle for the configured delay.
	 */
	public static Calendar lastClickTime = null;

	/**
	 * App key and secret pairs for each build variant; dropboxSessionSetup picks one pair by
	 * appVersion.
	 */
	private static final String DROPBOX_APP_KEY_FREE = "YOUR_DROPBOX_APP_KEY_FREE";
	private static final String DROPBOX_APP_SECRET_FREE = "YOUR_DROPBOX_APP_SECRET_FREE";
	private static final String DROPBOX_APP_KEY_FFT = "YOUR_DROPBOX_APP_KEY_FFT";
	private static final String DROPBOX_APP_SECRET_FFT = "YOUR_DROPBOX_APP_SECRET_FFT";
	private static final String DROPBOX_APP_KEY_SF = "YOUR_DROPBOX_APP_KEY_SF";
	private static final String DROPBOX_APP_SECRET_SF = "YOUR_DROPBOX_APP_SECRET_SF";
	/**
	 * SharedPreferences file and keys for the stored OAuth 2 token; storeAuth writes them,
	 * dropboxSessionSetup reads them back and dropboxLink clears the whole file.
	 */
	private static final String DROPBOX_PREFS_NAME = "prefs";
	private static final String DROPBOX_PREFS_KEY = "ACCESS_KEY";
	private static final String DROPBOX_PREFS_SECRET = "ACCESS_SECRET";
	private DropboxAPI<AndroidAuthSession> mDropboxApi;
	/**
	 * Handlers and Timers started in onCreate and stopped in onDestroy; the Timer tasks run on
	 * background threads, and the Handlers run on the main thread.
	 */
	private Handler chkrHandler, playVideoHandler;
	private Timer dropboxUploadCSVMidnight, dropboxUploadCSV, dropboxDeviceConfig, dropboxAppConfig;

	public MainActivity() {
	}

	/**
	 * Builds the whole kiosk once: window flags and the status-bar overlay first, then the layout
	 * and its views, the GL view and director, and finally the handlers and timers, whose tasks
	 * need the Dropbox session created just before them.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Stored statically because the static setFullScreenLayout needs it without an instance.
		currentApiVersion = android.os.Build.VERSION.SDK_INT;
		final Method method;
		final Object service;

		Bundle extras = getIntent().getExtras();
		appVersion = extras.getInt("APPVERSION");

		// Collapse the status bar panel
		try {
			// Reflection on the hidden StatusBarManager: the panel-collapse method is named
			// collapse up to API 16 and collapsePanels after that, and any failure is ignored so
			// the activity still starts.
			service = getSystemService("statusbar");
			Class<?> statusbarManager = Class
					.forName("android.app.StatusBarManager");

			if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
				method = statusbarManager.getMethod("collapse");
				method.setAccessible(true);

			} else {
				method = statusbarManager.getMethod("collapsePanels");
				method.setAccessible(true);

			}

			method.invoke(service);

		} catch (Exception ex) {
			// do nothing
		}

		// The title feature must be requested before setContentView; the flags then keep the
		// window fullscreen, show it over the lock screen, dismiss the keyguard, keep the screen
		// on and turn it on.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED,
				WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD,
				WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
		getWindow().setAttributes(layoutParams);

		// Cached statically so setFullScreenLayout can reach it from focus changes, onResume and
		// the drawer listener.
		decorView = getWindow().getDecorView();

		setFullScreenLayout();
		// Overlay that blocks the status bar from being pulled down
		WindowManager.LayoutParams localLayoutParams = new WindowManager.LayoutParams();
		// A system-level window across the top of the screen that never takes focus and lets
		// touches outside it pass to the windows behind, so it absorbs swipes on the status-bar
		// strip while the app below keeps its input.
		localLayoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
		localLayoutParams.gravity = Gravity.TOP;
		localLayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
				| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
				| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
		localLayoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
		// Height is 50 scaled pixels, so at a scaledDensity of 2.0 the overlay is 100 px tall; the
		// width matches the screen and the view is transparent.
		localLayoutParams.height = (int) (50 * getResources()
				.getDisplayMetrics().scaledDensity);
		localLayoutParams.format = PixelFormat.TRANSPARENT;

		systembarBlocker = new View(this);
		windowManager = (WindowManager) getApplicationContext()
				.getSystemService(Context.WINDOW_SERVICE);
		// configureKioskMode removes this overlay again in onStart unless the app is the home
		// launcher, and resetLauncher and onDestroy remove it as well.
		windowManager.addView(systembarBlocker, localLayoutParams);

		// The hardware volume keys then change the media volume, which is the stream the idle
		// video plays on.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		setContentView(R.layout.activity_main);

		// The drawer holds the admin menu; its listener pauses the GL view and asks for the
		// passcode every time the drawer opens.
		drawerLayout = (DrawerLayout) findViewById(R.id.layout);
		drawerLayout.setDrawerShadow(R.drawable.drawer_shadow,
				GravityCompat.START);
		drawerLayout.setDrawerListener(drawerListener);
		linearLayout = (LinearLayout) findViewById(R.id.linear_layout);
		// Copied into a mutable ArrayList because configureKioskMode and updateMenuLocation
		// rewrite items 8 and 5 in place; the order of this array must match the case numbers in
		// runSelected.
		_menuOptions = new ArrayList<String>(Arrays.asList(getResources()
				.getStringArray(R.array.fft_options_array)));
		// Set the adapter as the list adapter.
		drawerAdapter = new ArrayAdapter<String>(this, R.layout.drawer,
				_menuOptions);
		drawerAdapter.setNotifyOnChange(true);
		drawerList = (ListView) findViewById(R.id.drawer_list);
		drawerList.setAdapter(drawerAdapter);
		// Set the list's click listener
		drawerList.setOnItemClickListener(new DrawerItemClickListener());

		// The video layout covers the GL view while the idle video plays; a tap on it goes to
		// videoLayoutListener, which calls stopVideo.
		videoLayout = (LinearLayout) findViewById(R.id.videoLayout);
		videoLayout.setClickable(true);
		videoLayout.setOnClickListener(videoLayoutListener);

		videoView = (VideoView) findViewById(R.id.videoView);
		videoView.setOnCompletionListener(videoCompletionListener); 
		videoView.setOnErrorListener(videoErrorListener); 
		// No media controller is attached, so no playback controls appear over the idle video.
		videoView.setMediaController(null);
				
		// Starting the idle clock here means the video cannot start until the full configured
		// delay has passed after launch.
		lastClickTime = Calendar.getInstance();
		
		// create a OpenGL view
		_glSurfaceView = new CCGLSurfaceView(this);
		content_frame = (FrameLayout) findViewById(R.id.main_view);

		// attach the OpenGL view to a window
		content_frame.addView(_glSurfaceView);

		// A frame interval of 1/60 s for the cocos2d director, which then draws into the GL view
		// attached below.
		CCDirector.sharedDirector().setAnimationInterval(1 / 60f);
		// landscape
		CCDirector.sharedDirector().setDeviceOrientation(2);
		CCDirector.sharedDirector().attachInView(_glSurfaceView);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		
		// Only the FREE variant repeats the compatibility message: first after 2 s, then every
		// 300000 ms (five minutes), because the runnable re-posts itself each time it runs.
		if (appVersion == FREE) {

			chkrHandler = new Handler();
			chkrHandler.postDelayed(new Runnable() {
				public void run() {
					FFTCompChkMsg();
					chkrHandler.postDelayed(this, 300000);
				}
			}, 2000);

		}

		// The session must exist before the timers below first fire, because every Dropbox task
		// starts by checking mDropboxApi.getSession().isLinked().
		AndroidAuthSession session = dropboxSessionSetup();
		mDropboxApi = new DropboxAPI<AndroidAuthSession>(session);

		// Setup a timer to upload CSV export each night
		Calendar midnight = Calendar.getInstance();
		// The first run is at 23:59:00 today, repeating every 24 h; if that time has already
		// passed, java.util.Timer runs the task at once and then every 24 h from then.
		midnight.set(Calendar.HOUR_OF_DAY, 23);
		midnight.set(Calendar.MINUTE, 59);
		midnight.set(Calendar.SECOND, 0);
		midnight.set(Calendar.MILLISECOND, 0);
		dropboxUploadCSVMidnight = new Timer();
		dropboxUploadCSVMidnight.schedule(new DropboxUploadCSVTask(),
				midnight.getTime(),
				TimeUnit.MILLISECONDS.convert(24, TimeUnit.HOURS));
		
		// Setup a timer to upload CSV output every 15 mins
		Calendar timeNow = Calendar.getInstance();
		dropboxUploadCSV = new Timer();
		// timeNow is advanced cumulatively, so the CSV upload first runs after 10 s, the
		// device-config download after 20 s and the app-config download after 40 s, spreading the
		// first Dropbox calls apart.
		timeNow.add(Calendar.SECOND, 10);
		dropboxUploadCSV.schedule(new DropboxUploadCSVTask(), timeNow.getTime(),
				TimeUnit.MILLISECONDS.convert(15, TimeUnit.MINUTES));

		// Check if dropbox remote admin is turned on
		Database dB = new Database();
		// Only a stored value of 1 turns remote admin on; any other value leaves it off.
		if (dB.getSetting("dropboxSync") == 1) {
			mRemoteAdmin = true;
		} else {
			mRemoteAdmin = false;
		}

		// Set time for Dropbox to retrieve the device config file
		dropboxDeviceConfig = new Timer();
		timeNow.add(Calendar.SECOND, 10);
		// Repeats every 7 minutes; the task checks the link state itself on each run.
		dropboxDeviceConfig.schedule(new DropboxGetDeviceConfigTask(),
				timeNow.getTime(),
				TimeUnit.MILLISECONDS.convert(7, TimeUnit.MINUTES));

		// Set time for Dropbox to retrieve config.ini file
		dropboxAppConfig = new Timer();
		timeNow.add(Calendar.SECOND, 20);
		// Repeats every 8 minutes; the task also requires remote admin to be on before it does
		// anything.
		dropboxAppConfig.schedule(new DropboxGetAppConfigTask(),
				timeNow.getTime(),
				TimeUnit.MILLISECONDS.convert(8, TimeUnit.MINUTES));

		// Polls once a minute, starting 2 s after creation, to see whether the idle video should
		// start.
		playVideoHandler = new Handler();
		playVideoHandler.postDelayed(new Runnable() {
			public void run() {
				playVideo();
				playVideoHandler.postDelayed(this, 60000);
			}
		}, 2000);
		
	}

	/**
	 * Runs on every return to the foreground, so the launcher check, the kiosk overlay state, the
	 * first-run defaults and the language check are repeated each time.
	 */
	@Override
	public void onStart() {
		super.onStart();
		CCScene scene;

		// Passing true lets the stored checkLauncher choice suppress the check; a false result
		// means this app is not the home launcher, so the user is prompted.
		boolean carryOnB = checkCurrentLauncherIsThisApp(true);
		if (!carryOnB) {
			resetLauncherDialogThread();
		}

		// Must follow the launcher check, because that check sets kioskMode.
		configureKioskMode();
		// A blank passcode marks the first run; the defaults are written before the scene below
		// reads the questions.
		checkFirstInstall();

		// A fresh start builds the question 1 scene; after a restart the existing running scene is
		// passed back to runWithScene.
		if (CCDirector.sharedDirector().getRunningScene() == null) {
			scene = MainLayer.scene(1, null, 0);
			CCDirector.sharedDirector().runWithScene(scene);
		} else {
			scene = CCDirector.sharedDirector().getRunningScene();
			CCDirector.sharedDirector().runWithScene(scene);
		}

		// Runs after the scene starts because it replaces that scene when the default questions
		// have to be created in the device language.
		checkQuestionsInSystemLanguage();
		updateMenuLocation();

	}

	/**
	 * KitKat and later hide the status bar in sticky immersive mode, which hides the bars again
	 * after a swipe; older versions can only dim them. It is reapplied on focus change, resume and
	 * drawer close because the system can reset these flags.
	 */
	public static void setFullScreenLayout() {
		// Set the fullscreen layout
		if (currentApiVersion >= android.os.Build.VERSION_CODES.KITKAT) {
			decorView
					.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN
							| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
		} else {
			decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
		}
	}

	/**
	 * Sets drawer item 8 to the action it will perform and, outside kiosk mode, removes the
	 * status-bar overlay; the removal is wrapped because the overlay may already be gone and its
	 * fields nulled.
	 */
	private void configureKioskMode() {
		// check which device mode setting user had chosen
		if (kioskMode) {
			_menuOptions.set(8, "Disable Kiosk Mode");

		} else {
			// not in kiosk mode, so remove the status bar blocker
			_menuOptions.set(8, "Enable Kiosk Mode");
			try {
				windowManager.removeView(systembarBlocker);
				systembarBlocker = null;
				windowManager = null;

			} catch (Exception e) {
				// do nothing
			}

		}
		// setNotifyOnChange reacts only to the adapter's own add and remove methods, not to set()
		// on the backing list, so the adapter is told directly.
		drawerAdapter.notifyDataSetChanged();
	}

	/**
	 * Regaining focus after dialogs or the system UI restores the fullscreen flags.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		setFullScreenLayout();
	}

	// Handle critical key codes
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true consumes the key: Home, Menu and Search are swallowed; the volume keys
		// return false so the system still changes the volume; every other key closes the drawer
		// and goes to the cocos2d director, whose result is returned.
		boolean returnVal = false;
		switch (keyCode) {

		case KeyEvent.KEYCODE_HOME:
			returnVal = true;
			break;

		case KeyEvent.KEYCODE_VOLUME_UP:
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			break;

		case KeyEvent.KEYCODE_MENU:
			returnVal = true;
			break;

		case KeyEvent.KEYCODE_SEARCH:
			returnVal = true;
			break;

		default:
			drawerLayout.closeDrawer(linearLayout);
			returnVal = CCDirector.sharedDirector().onKeyDown(event);
			break;
		}
		return returnVal;
	}

	/**
	 * Dispatches a drawer item by its position, so the numbers follow the order of
	 * fft_options_array. The content-editing items 1 to 4 are refused with a toast while
	 * mRemoteAdmin is true.
	 */
	private void runSelected(int selected) {

		// address each menu call
		switch (selected) {

		case 0:// view/export responses
			dateRangeDialog(true);
			break;

		case 1:// edit questions and responses

			if (!mRemoteAdmin) {
				changeQuestionsDialog(null, 1);
			} else {
				toastMsg(getString(R.string.syncEnabled));
			}
			break;

		case 2:// edit response text

			if (!mRemoteAdmin) {
				changeResponseDialog(1);
			} else {
				toastMsg(getString(R.string.syncEnabled));
			}
			break;

		case 3:// edit thank you and comments text

			if (!mRemoteAdmin) {
				changeThankYouTxtDialog();
			} else {
				toastMsg(getString(R.string.syncEnabled));
			}

			break;

		case 4:// change logo/video

			if (!mRemoteAdmin) {
				changeLogoDialog();
			} else {
				toastMsg(getString(R.string.syncEnabled));
			}
			break;

		case 5:// change location name

			changeLocationDialog();
			break;

		case 6:// change dropbox settings

			dropboxDialog();
			break;

		case 7:// change passcode

			changePasscodeDialog();
			break;

		case 8:// launcher switcher

			resetLauncher();
			break;

		case 9:// delete responses

			dateRangeDialog(false);
			break;

		case 10:// show welcome message

			welcomeDialog();
			break;

		case 11:// close/restart

			// In kiosk mode, close goes through resetLauncher so the user can pick another home
			// app before the activity finishes; otherwise the activity only finishes.
			if (kioskMode) {
				resetLauncher();
			} else finish();

			break;
		}

	}

	/**
	 * Shows two passcode fields with an on-screen digit pad; Save stores the code only when both
	 * entries match and are non-empty, and otherwise toasts the reason and opens a fresh dialog.
	 */
	private void changePasscodeDialog() {

		// Change Passcode

		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View formElementsView = inflater.inflate(R.layout.changepasscode_dialog, null, false);

		// Taps on either field hide the soft keyboard, so the dialog's own digit pad is the only
		// way to enter digits.
		final EditText password1 = (EditText) formElementsView.findViewById(R.id.passcode1);
		password1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				hideKeyboard(v);
			}
		});
		password1.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				hideKeyboard(v);
				return false;
			}
		});

		final EditText password2 = (EditText) formElementsView.findViewById(R.id.passcode2);
		password2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				hideKeyboard(v);
			}
		});

		password2.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				hideKeyboard(v);
				return false;
			}
		});

		// Buttons are found by their tags "0" to "9"; the tag string is also the digit inserted at
		// the cursor of whichever field has focus.
		final Button[] _btns = new Button[10];
		for (int i = 0; i < 10; i++) {
			_btns[i] = (Button) formElementsView.findViewWithTag(Integer.toString(i));
			_btns[i].setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View btn) {
					if (password1.hasFocus()) {
						password1.getText().insert(password1.getSelectionStart(), (String) (btn.getTag()));
					} else if (password2.hasFocus()) {
						password2.getText().insert(password2.getSelectionStart(), (String) (btn.getTag()));
					}
				}

			});
		}

		// Deletes the character before the cursor in the focused field; an empty field or a cursor
		// at 0 is left alone, so delete never gets a start index of -1.
		final ImageButton btnDel = (ImageButton) formElementsView.findViewById(R.id.btnDel);
		btnDel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (password1.hasFocus() && !password1.getText().toString().equalsIgnoreCase("")
						&& password1.getSelectionStart() != 0) {
					password1.getText().delete(password1.getSelectionStart() - 1, password1.getSelectionStart());
				} else if (password2.hasFocus() && !password2.getText().toString().equalsIgnoreCase("")
						&& password2.getSelectionStart() != 0) {
					password2.getText().delete(password2.getSelectionStart() - 1, password2.getSelectionStart());
				}
			}
		});
		dialogChangePasscode = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
				.setView(formElementsView)
				.setTitle("Enter New Passcode")
				.setIcon(android.R.drawable.ic_lock_idle_lock)
				.setPositiveButton("Save", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {

						// Example: entries 1234 and 1234 are saved; 1234 and 1243 give the
						// mismatch toast; two empty entries give the blank toast.
						if (password1.getText().toString().equals(password2.getText().toString())
								&& !password1.getText().toString().equals("")) {
							updatePasscode(password1.getText().toString());
							toastMsg("Passcode updated");
						} else {
							String toastMsg = "";
							if (!password1.getText().toString().equals(password2.getText().toString())) {
								toastMsg = "Passcodes do not match";
							} else if (password1.getText().toString().equals("")) {
								toastMsg = "Passcodes cannot be blank";
							}
							toastMsg(toastMsg);
							// Any dialog button closes the dialog, so a new one is built to let
							// the user try again.
							changePasscodeDialog();
						}
					}

				}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// I do nothing
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						dialogChangePasscode.dismiss();
					}

				}).create();

		dialogChangePasscode.show();

		// Sized after show(), once the dialog's window exists; the dialog then fills the whole
		// display.
		Display display = getWindowManager().getDefaultDisplay();
		Point winSize = new Point();
		display.getSize(winSize);
		dialogChangePasscode.getWindow().setLayout(winSize.x, winSize.y);

		// hideKeyboard waits 100 ms, so it runs after the new dialog has taken focus.
		hideKeyboard(formElementsView);
	}

	private void updatePasscode(String code) {
		Database dB = new Database();
		dB.updatePasscode(code);
	}

	/**
	 * Asks for the passcode each time the drawer opens. There is no submit button: every digit
	 * press compares the whole entry with the stored passcode and with the master code, and a
	 * match sets correctPassword and dismisses the dialog.
	 */
	private void passcodeDialog() {

		// Enter Passcode
		Database dB = new Database();
		final String PASSCODE = dB.getPasscode();
		// The master code is the stored secret number multiplied by 3; for example, a secret of
		// 123456 makes 370368 an accepted entry.
		Long longValSecret = Long.parseLong(dB.getSecretPasscode()) * 3;
		final String SECRET = Long.toString(longValSecret);
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View formElementsView = inflater.inflate(R.layout.passcode_dialog, null, false);
		final EditText password = (EditText) formElementsView.findViewById(R.id.passcode1);

		password.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				hideKeyboard(v);
				return false;
			}
		});
		password.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				hideKeyboard(v);
			}
		});
		// tag each button from 0 to 9 and set onclick listeners
		final Button[] _btns = new Button[10];
		for (int i = 0; i < 10; i++) {
			_btns[i] = (Button) formElementsView.findViewWithTag(Integer.toString(i));
			_btns[i].setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View btn) {
					password.getText().insert(password.getSelectionStart(), (String) (btn.getTag()));
					// Checked after each insertion, so entry ends as soon as the field equals a
					// valid code, without any confirm press.
					if (password.getText().toString().equals(PASSCODE)) {
						correctPassword = true;
						dialogPasscode.dismiss();
					}
					// handle master passcode
					else if (password.getText().toString().equals(SECRET)) {
						correctPassword = true;
						// After the master code is accepted, Database is asked for a new secret,
						// and then the change-passcode dialog opens so a new passcode can be set.
						Database dB = new Database();
						dB.createNewSecretPasscode();

						dialogPasscode.dismiss();
						changePasscodeDialog();
					}
				}

			});
		}

		final ImageButton btnDel = (ImageButton) formElementsView.findViewById(R.id.btnDel);
		btnDel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (!password.getText().toString().equalsIgnoreCase("") && password.getSelectionStart() != 0) {
					password.getText().delete(password.getSelectionStart() - 1, password.getSelectionStart());
				}
			}
		});

		// Help closes this dialog and shows the recovery code; helpDialog opens a fresh passcode
		// dialog when it is dismissed.
		final ImageButton btnHelp = (ImageButton) formElementsView.findViewById(R.id.btnHelp);
		btnHelp.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				helpDialog();
				dialogPasscode.dismiss();
			}
		});

		// Cancelling (back or a touch outside) also closes the drawer, whose close listener clears
		// correctPassword.
		dialogPasscode = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT).setView(formElementsView)
				.setTitle("Enter Passcode")
				.setIcon(android.R.drawable.ic_lock_idle_lock).setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						drawerLayout.closeDrawer(linearLayout);
						dialogPasscode.dismiss();

					}

				}).create();
		// Set before show() so the window uses the slide animation style when it first appears.
		dialogPasscode.getWindow().getAttributes().windowAnimations = R.style.dialog_animation_down_up;
		dialogPasscode.show();
		hideKeyboard(formElementsView);

	}

	/**
	 * Edits the three text lines of the question assigned to slot multiQID (1 to 9) and the number
	 * of active slots. When questionIDToDisplay is given, it is a question id chosen in
	 * loadQuestionsDialog; null means the question currently stored for the slot.
	 */
	private void changeQuestionsDialog(String questionIDToDisplay, final int multiQID) {

		// A one-element array so the anonymous listeners can change the current slot; captured
		// locals must be effectively final.
		final int[] _multVariableHack = { multiQID };
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View formElementsView = inflater.inflate(R.layout.changequestion_dialog, null, false);

		final TextView questionTextView = (TextView) formElementsView.findViewById(R.id.QuestionNumText);
		questionTextView.setText("Question " + _multVariableHack[0]);
		Database dB = new Database();
		if (questionIDToDisplay == null) {
			questionIDToDisplay = dB.getMultiQustionIDs(_multVariableHack[0]);
		}

		// The lines are read at indexes 0 to 2 below, so getQuestionText must return at least
		// three entries.
		final String[] _lines = dB.getQuestionText(questionIDToDisplay);

		// Allows 1 to 9 active slots, the same bounds the next and previous buttons use for the
		// slot number.
		final NumberPicker numOfQs = (NumberPicker) formElementsView.findViewById(R.id.numberOfQuestions);
		numOfQs.setMinValue(1);
		numOfQs.setMaxValue(9);
		numOfQs.setValue(dB.getSetting("maxQuestionCount"));
		numOfQs.setWrapSelectorWheel(true);

		final EditText line1 = (EditText) formElementsView.findViewById(R.id.line1);
		final EditText line2 = (EditText) formElementsView.findViewById(R.id.line2);
		final EditText line3 = (EditText) formElementsView.findViewById(R.id.line3);

		line1.setText(_lines[0]);
		line2.setText(_lines[1]);
		line3.setText(_lines[2]);

		Button btnClear = (Button) formElementsView.findViewById(R.id.btnClear);
		btnClear.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				line1.setText("");
				line2.setText("");
				line3.setText("");
			}
		});

		// Also an array, because the next and previous buttons change which question id a later
		// Load starts from.
		final String[] _loadQuestionsDialogID = { questionIDToDisplay };

		Button btnLoad = (Button) formElementsView.findViewById(R.id.btnLoad);
		// Load saves only the slot count and then leaves this dialog; text typed into the line
		// fields is not saved on this path.
		btnLoad.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Database dB = new Database();
				dB.updateSetting("maxQuestionCount", numOfQs.getValue());
				// The current id is parsed as an int, so it must be numeric; loadQuestionsDialog
				// preselects it in the list.
				loadQuestionsDialog(Integer.parseInt(_loadQuestionsDialogID[0]), _multVariableHack[0]);
				dialogChangeQuestions.dismiss();
			}
		});

		// Edit Responses button to change acitivity to responses
		// depending on which question you currently have loaded
		final Button btnEditResps = (Button) formElementsView.findViewById(R.id.btnEditResps);
		btnEditResps.setText("Edit Question " + multiQID + " Responses...");
		btnEditResps.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Saves first, so the response dialog reads the question id that the slot points
				// to after this edit.
				saveQuestionData(line1.getText().toString(), line2.getText().toString(), line3.getText().toString(),
						_multVariableHack[0], numOfQs.getValue());
				changeResponseDialog(_multVariableHack[0]);
				dialogChangeQuestions.dismiss();

			}
		});

		final ImageButton btnNextQuestion = (ImageButton) formElementsView.findViewById(R.id.btnNextQuestion);
		btnNextQuestion.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Upper bound 9. Each move saves the current slot's text first, so typed text is
				// kept, and then loads the question the next slot points to.
				if (_multVariableHack[0] < 9) {
					saveQuestionData(line1.getText().toString(), line2.getText().toString(), line3.getText().toString(),
							_multVariableHack[0], numOfQs.getValue());
					_multVariableHack[0] = _multVariableHack[0] + 1;
					questionTextView.setText("Question " + _multVariableHack[0]);
					btnEditResps.setText("Edit Question " + _multVariableHack[0] + " Responses...");

					Database dB = new Database();
					_loadQuestionsDialogID[0] = dB.getMultiQustionIDs(_multVariableHack[0]);
					String[] _lines = dB.getQuestionText(_loadQuestionsDialogID[0]);

					line1.setText(_lines[0]);
					line2.setText(_lines[1]);
					line3.setText(_lines[2]);
				}
			}
		});

		final ImageButton btnPrevQuestion = (ImageButton) formElementsView.findViewById(R.id.btnPrevQuestion);
		btnPrevQuestion.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Lower bound 1; otherwise the same save-then-load sequence as the next button.
				if (_multVariableHack[0] > 1) {
					saveQuestionData(line1.getText().toString(), line2.getText().toString(), line3.getText().toString(),
							_multVariableHack[0], numOfQs.getValue());
					_multVariableHack[0] = _multVariableHack[0] - 1;
					questionTextView.setText("Question " + _multVariableHack[0]);
					btnEditResps.setText("Edit Question " + _multVariableHack[0] + " Responses...");

					Database dB = new Database();
					_loadQuestionsDialogID[0] = dB.getMultiQustionIDs(_multVariableHack[0]);
					String[] _lines = dB.getQuestionText(_loadQuestionsDialogID[0]);

					line1.setText(_lines[0]);
					line2.setText(_lines[1]);
					line3.setText(_lines[2]);
				}
			}
		});

		dialogChangeQuestions = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
				.setView(formElementsView).setTitle("Edit Questions")
				.setIcon(android.R.drawable.ic_menu_edit).setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// OK saves the current slot and rebuilds the first scene at once only when
						// the kiosk is on question 1 or MainLayer.initiated is set; otherwise a
						// toast says the change applies at question 1.
						saveQuestionData(line1.getText().toString(), line2.getText().toString(), line3.getText()
								.toString(), _multVariableHack[0], numOfQs.getValue());

						if (MainLayer.currentQuestion == 1 || MainLayer.initiated) {
							CCDirector.sharedDirector().replaceScene(MainLayer.scene(1, null, 0));
						} else {
							toastMsg("Changes will be applied at Quesion 1");
						}
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						dialogChangeQuestions.dismiss();

					}

				}).create();

		dialogChangeQuestions.show();
		Display display = getWindowManager().getDefaultDisplay();
		Point winSize = new Point();
		display.getSize(winSize);
		dialogChangeQuestions.getWindow().setLayout(winSize.x, winSize.y);

		hideKeyboard(formElementsView);
	}

	/**
	 * Saves by text rather than by id: if these three lines already form a question, its id is
	 * reused; otherwise a new question is created and given a copy of the slot's current
	 * responses. The slot is then pointed at that id, the slot count is stored, and
	 * multipleQuestions is set to 1 for a count above 1, else 0.
	 */
	private void saveQuestionData(String line1, String line2, String line3, int multiQuestionID, int maxQs) {

		Database dB = new Database();

		String newQID = dB.getQuestionID(line1, line2, line3);

		// An empty id means no stored question has exactly this text.
		if (newQID.equalsIgnoreCase("")) {
			dB.createNewQuestion(line1, line2, line3);

			// Looked up again because createNewQuestion does not return the new id.
			newQID = dB.getQuestionID(line1, line2, line3);

			// Copies from the id the slot held before the update below, so editing the text keeps
			// the old responses. Example: slot 2 points at question 5 and the new text creates
			// question 9; question 5's responses are copied to 9, then slot 2 is pointed at 9.
			dB.copyRepsonsesToNewQuestion(dB.getMultiQustionIDs(multiQuestionID), newQID);
		}
		dB.updateMultiQustionIDs(multiQuestionID, newQID);
		dB.updateSetting("maxQuestionCount", maxQs);
		if (maxQs > 1) {
			dB.updateSetting("multipleQuestions", 1);
		} else {
			dB.updateSetting("multipleQuestions", 0);
		}
	}

	/**
	 * Edits the six response buttons of slot multiQID: two text lines and an enabled switch per
	 * response, plus an image URL edited in a separate dialog. Every way of leaving the slot (OK,
	 * next, previous, Edit Question) writes all twelve lines, six flags and six URLs through
	 * updateResponses.
	 */
	private void changeResponseDialog(final int multiQID) {

		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View formElementsView = inflater.inflate(R.layout.changeresponses_dialog, null, false);
		final TextView respQuestionTextView = (TextView) formElementsView.findViewById(R.id.RespQuestionNumText);
		final int[] _multVariableHack = { multiQID };
		respQuestionTextView.setText("Question " + _multVariableHack[0] + " Responses");

		// Ordered R1L1, R1L2, R2L1 and so on to R6L2, so response n's lines sit at indexes 2n-2
		// and 2n-1; every save call relies on this order.
		final ArrayList<EditText> _editTextRLs = new ArrayList<EditText>();
		EditText R1L1 = (EditText) formElementsView.findViewById(R.id.R1L1);
		_editTextRLs.add(R1L1);
		EditText R1L2 = (EditText) formElementsView.findViewById(R.id.R1L2);
		_editTextRLs.add(R1L2);
		EditText R2L1 = (EditText) formElementsView.findViewById(R.id.R2L1);
		_editTextRLs.add(R2L1);
		EditText R2L2 = (EditText) formElementsView.findViewById(R.id.R2L2);
		_editTextRLs.add(R2L2);
		EditText R3L1 = (EditText) formElementsView.findViewById(R.id.R3L1);
		_editTextRLs.add(R3L1);
		EditText R3L2 = (EditText) formElementsView.findViewById(R.id.R3L2);
		_editTextRLs.add(R3L2);
		EditText R4L1 = (EditText) formElementsView.findViewById(R.id.R4L1);
		_editTextRLs.add(R4L1);
		EditText R4L2 = (EditText) formElementsView.findViewById(R.id.R4L2);
		_editTextRLs.add(R4L2);
		EditText R5L1 = (EditText) formElementsView.findViewById(R.id.R5L1);
		_editTextRLs.add(R5L1);
		EditText R5L2 = (EditText) formElementsView.findViewById(R.id.R5L2);
		_editTextRLs.add(R5L2);
		EditText R6L1 = (EditText) formElementsView.findViewById(R.id.R6L1);
		_editTextRLs.add(R6L1);
		EditText R6L2 = (EditText) formElementsView.findViewById(R.id.R6L2);
		_editTextRLs.add(R6L2);

		final ArrayList<Switch> _chkbox = new ArrayList<Switch>();
		Switch R1ChkBx = (Switch) formElementsView.findViewById(R.id.resp1Switch);
		_chkbox.add(R1ChkBx);
		Switch R2ChkBx = (Switch) formElementsView.findViewById(R.id.resp2Switch);
		_chkbox.add(R2ChkBx);
		Switch R3ChkBx = (Switch) formElementsView.findViewById(R.id.resp3Switch);
		_chkbox.add(R3ChkBx);
		Switch R4ChkBx = (Switch) formElementsView.findViewById(R.id.resp4Switch);
		_chkbox.add(R4ChkBx);
		Switch R5ChkBx = (Switch) formElementsView.findViewById(R.id.resp5Switch);
		_chkbox.add(R5ChkBx);
		Switch R6ChkBx = (Switch) formElementsView.findViewById(R.id.resp6Switch);
		_chkbox.add(R6ChkBx);
		// Switches start on; a response whose stored flag is "0" is switched off below.
		for (int i = 0; i < 6; i++) {
			_chkbox.get(i).setChecked(true);
		}

		Database dB = new Database();
		final String[] _questionID = { dB.getMultiQustionIDs(_multVariableHack[0]) };

		// rLine advances by two for each response found, filling the pairs of boxes in order.
		int rLine = 0;
		final String[] _URLs = new String[6];

		boolean allNull = true;
		String[] responseTxt;
		for (int respID = 1; respID < 7; respID++) {
			// Field 0 and field 1 are the text lines, field 2 the enabled flag and field 3 the
			// image URL; a null result leaves that response's boxes and URL untouched.
			responseTxt = dB.getResponseText(_questionID[0], respID);
			if (responseTxt != null) {
				_editTextRLs.get(rLine).setText(responseTxt[0]);
				rLine++;
				if (responseTxt[0].trim().length() != 0) {
					allNull = false;
				}
				_editTextRLs.get(rLine).setText(responseTxt[1]);
				rLine++;
				if (responseTxt[1].trim().length() != 0) {
					allNull = false;
				}
				if (responseTxt[2].equalsIgnoreCase("0")) {
					_chkbox.get(respID - 1).setChecked(false);
				}
				_URLs[respID - 1] = responseTxt[3];
			}
		}

		// If every stored line is blank, the boxes show the string-resource defaults with all six
		// responses switched on, so an unconfigured question starts with usable text.
		if (allNull) {
			_editTextRLs.get(0).setText(getString(R.string.a1l1));
			_editTextRLs.get(1).setText(getString(R.string.a1l2));
			_editTextRLs.get(2).setText(getString(R.string.a2l1));
			_editTextRLs.get(3).setText(getString(R.string.a2l2));
			_editTextRLs.get(4).setText(getString(R.string.a3l1));
			_editTextRLs.get(5).setText(getString(R.string.a3l2));
			_editTextRLs.get(6).setText(getString(R.string.a4l1));
			_editTextRLs.get(7).setText(getString(R.string.a4l2));
			_editTextRLs.get(8).setText(getString(R.string.a5l1));
			_editTextRLs.get(9).setText(getString(R.string.a5l2));
			_editTextRLs.get(10).setText(getString(R.string.a6l1));
			_editTextRLs.get(11).setText(getString(R.string.a6l2));
			for (int i = 0; i < 6; i++) {
				_chkbox.get(i).setChecked(true);
			}
		}

		// Each image button opens the URL dialog for its response number 1 to 6, passing the URL
		// read when the slot was loaded.
		final Button R1URLBtn = (Button) formElementsView.findViewById(R.id.BtnR1Img);
		final Button R2URLBtn = (Button) formElementsView.findViewById(R.id.BtnR2Img);
		final Button R3URLBtn = (Button) formElementsView.findViewById(R.id.BtnR3Img);
		final Button R4URLBtn = (Button) formElementsView.findViewById(R.id.BtnR4Img);
		final Button R5URLBtn = (Button) formElementsView.findViewById(R.id.BtnR5Img);
		final Button R6URLBtn = (Button) formElementsView.findViewById(R.id.BtnR6Img);

		R1URLBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				changeRespImgURLDialog(_questionID[0], 1, _URLs[0], _multVariableHack[0]);

			}
		});
		R2URLBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				changeRespImgURLDialog(_questionID[0], 2, _URLs[1], _multVariableHack[0]);

			}
		});
		R3URLBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				changeRespImgURLDialog(_questionID[0], 3, _URLs[2], _multVariableHack[0]);

			}
		});
		R4URLBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				changeRespImgURLDialog(_questionID[0], 4, _URLs[3], _multVariableHack[0]);

			}
		});
		R5URLBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				changeRespImgURLDialog(_questionID[0], 5, _URLs[4], _multVariableHack[0]);

			}
		});
		R6URLBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				changeRespImgURLDialog(_questionID[0], 6, _URLs[5], _multVariableHack[0]);

			}
		});

		// Reset puts the default texts and switches into the boxes, but it also clears all six
		// image URLs in the database at once, before any OK.
		final Button btnReset = (Button) formElementsView.findViewById(R.id.btnResetRespsTxt);
		btnReset.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				_editTextRLs.get(0).setText(getString(R.string.a1l1));
				_editTextRLs.get(1).setText(getString(R.string.a1l2));
				_editTextRLs.get(2).setText(getString(R.string.a2l1));
				_editTextRLs.get(3).setText(getString(R.string.a2l2));
				_editTextRLs.get(4).setText(getString(R.string.a3l1));
				_editTextRLs.get(5).setText(getString(R.string.a3l2));
				_editTextRLs.get(6).setText(getString(R.string.a4l1));
				_editTextRLs.get(7).setText(getString(R.string.a4l2));
				_editTextRLs.get(8).setText(getString(R.string.a5l1));
				_editTextRLs.get(9).setText(getString(R.string.a5l2));
				_editTextRLs.get(10).setText(getString(R.string.a6l1));
				_editTextRLs.get(11).setText(getString(R.string.a6l2));

				Database dB = new Database();

				for (int i = 0; i < 6; i++) {
					_chkbox.get(i).setChecked(true);
					dB.updateRespURL(_questionID[0], "", i + 1);
				}

			}
		});

		final Button btnEditQuestion = (Button) formElementsView.findViewById(R.id.btnEditQuestion);
		btnEditQuestion.setText("Edit Question " + _multVariableHack[0] + "...");
		btnEditQuestion.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The URLs are re-read from the database just before saving because the image URL
				// dialog writes them directly; the values loaded with the slot would overwrite any
				// URL changed in the meantime.
				Database dB = new Database();
				String[] responseTxt;
				for (int respID = 1; respID < 7; respID++) {
					responseTxt = dB.getResponseText(_questionID[0], respID);
					if (responseTxt != null) {
						_URLs[respID - 1] = responseTxt[3];
					}
				}
				dB.updateResponses(_questionID[0], _editTextRLs.get(0).getText().toString(),
						_editTextRLs.get(1).getText().toString(), _editTextRLs.get(2).getText().toString(),
						_editTextRLs.get(3).getText().toString(), _editTextRLs.get(4).getText().toString(),
						_editTextRLs.get(5).getText().toString(), _editTextRLs.get(6).getText().toString(),
						_editTextRLs.get(7).getText().toString(), _editTextRLs.get(8).getText().toString(),
						_editTextRLs.get(9).getText().toString(), _editTextRLs.get(10).getText().toString(),
						_editTextRLs.get(11).getText().toString(), _chkbox.get(0).isChecked() ? 1 : 0,
						_chkbox.get(1).isChecked() ? 1 : 0, _chkbox.get(2).isChecked() ? 1 : 0,
						_chkbox.get(3).isChecked() ? 1 : 0, _chkbox.get(4).isChecked() ? 1 : 0,
						_chkbox.get(5).isChecked() ? 1 : 0,
						_URLs[0], _URLs[1], _URLs[2], _URLs[3], _URLs[4], _URLs[5]);
				// Reopens the question editor on the same slot, and then this dialog closes.
				changeQuestionsDialog(null, _multVariableHack[0]);
				dialogChangeResponse.dismiss();

			}
		});

		final ImageButton btnNextRespQuestion = (ImageButton) formElementsView.findViewById(R.id.btnNextRespQuestion);
		btnNextRespQuestion.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Saves the current slot, moves one slot up (at most 9), then reloads the boxes,
				// switches and URLs for the question that slot points to.
				if (_multVariableHack[0] < 9) {
					Database dB = new Database();
					String[] responseTxt;
					for (int respID = 1; respID < 7; respID++) {
						responseTxt = dB.getResponseText(_questionID[0], respID);
						if (responseTxt != null) {
							_URLs[respID - 1] = responseTxt[3];
						}
					}
					dB.updateResponses(_questionID[0], _editTextRLs.get(0).getText().toString(), _editTextRLs.get(1)
							.getText().toString(), _editTextRLs.get(2).getText().toString(), _editTextRLs.get(3)
							.getText().toString(), _editTextRLs.get(4).getText().toString(), _editTextRLs.get(5)
							.getText().toString(), _editTextRLs.get(6).getText().toString(), _editTextRLs.get(7)
							.getText().toString(), _editTextRLs.get(8).getText().toString(), _editTextRLs.get(9)
							.getText().toString(), _editTextRLs.get(10).getText().toString(), _editTextRLs.get(11)
							.getText().toString(), _chkbox.get(0).isChecked() ? 1 : 0,
							_chkbox.get(1).isChecked() ? 1 : 0, _chkbox.get(2).isChecked() ? 1 : 0,
							_chkbox.get(3).isChecked() ? 1 : 0, _chkbox.get(4).isChecked() ? 1 : 0,
							_chkbox.get(5).isChecked() ? 1 : 0,
							_URLs[0], _URLs[1], _URLs[2], _URLs[3], _URLs[4], _URLs[5]);

					_multVariableHack[0] = _multVariableHack[0] + 1;
					_questionID[0] = dB.getMultiQustionIDs(_multVariableHack[0]);

					respQuestionTextView.setText("Question " + _multVariableHack[0] + " Responses");
					btnEditQuestion.setText("Edit Question " + _multVariableHack[0] + "...");

					int rLine = 0;
					boolean allNull = true;
					String[] responseTxt2;
					// The switches are reset to on before loading, so an off flag from the
					// previous slot does not carry over.
					for (int i = 0; i < 6; i++) {
						_chkbox.get(i).setChecked(true);
					}
					for (int respID = 1; respID < 7; respID++) {
						responseTxt2 = dB.getResponseText(_questionID[0], respID);
						if (responseTxt2 != null) {
							_editTextRLs.get(rLine).setText(responseTxt2[0]);
							rLine++;
							if (!responseTxt2[0].equalsIgnoreCase("")) {
								allNull = false;
							}
							_editTextRLs.get(rLine).setText(responseTxt2[1]);
							rLine++;
							if (!responseTxt2[1].equalsIgnoreCase("")) {
								allNull = false;
							}
							if (responseTxt2[2].equalsIgnoreCase("0")) {
								_chkbox.get(respID - 1).setChecked(false);
							}
							_URLs[respID - 1] = responseTxt2[3];
						}
					}

					if (allNull) {
						_editTextRLs.get(0).setText(getString(R.string.a1l1));
						_editTextRLs.get(1).setText(getString(R.string.a1l2));
						_editTextRLs.get(2).setText(getString(R.string.a2l1));
						_editTextRLs.get(3).setText(getString(R.string.a2l2));
						_editTextRLs.get(4).setText(getString(R.string.a3l1));
						_editTextRLs.get(5).setText(getString(R.string.a3l2));
						_editTextRLs.get(6).setText(getString(R.string.a4l1));
						_editTextRLs.get(7).setText(getString(R.string.a4l2));
						_editTextRLs.get(8).setText(getString(R.string.a5l1));
						_editTextRLs.get(9).setText(getString(R.string.a5l2));
						_editTextRLs.get(10).setText(getString(R.string.a6l1));
						_editTextRLs.get(11).setText(getString(R.string.a6l2));
						for (int i = 0; i < 6; i++) {
							_chkbox.get(i).setChecked(true);
						}
					}
				}
			}
		});

		final ImageButton btnPrevRespQuestion = (ImageButton) formElementsView.findViewById(R.id.btnPrevRespQuestion);
		btnPrevRespQuestion.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The same save-and-reload sequence as the next button, moving down to slot 1 at
				// the lowest.
				if (_multVariableHack[0] > 1) {
					Database dB = new Database();
					String[] responseTxt;
					for (int respID = 1; respID < 7; respID++) {
						responseTxt = dB.getResponseText(_questionID[0], respID);
						if (responseTxt != null) {
							_URLs[respID - 1] = responseTxt[3];
						}
					}
					dB.updateResponses(_questionID[0], _editTextRLs.get(0).getText().toString(), _editTextRLs.get(1)
							.getText().toString(), _editTextRLs.get(2).getText().toString(), _editTextRLs.get(3)
							.getText().toString(), _editTextRLs.get(4).getText().toString(), _editTextRLs.get(5)
							.getText().toString(), _editTextRLs.get(6).getText().toString(), _editTextRLs.get(7)
							.getText().toString(), _editTextRLs.get(8).getText().toString(), _editTextRLs.get(9)
							.getText().toString(), _editTextRLs.get(10).getText().toString(), _editTextRLs.get(11)
							.getText().toString(), _chkbox.get(0).isChecked() ? 1 : 0,
							_chkbox.get(1).isChecked() ? 1 : 0, _chkbox.get(2).isChecked() ? 1 : 0,
							_chkbox.get(3).isChecked() ? 1 : 0, _chkbox.get(4).isChecked() ? 1 : 0,
							_chkbox.get(5).isChecked() ? 1 : 0,
							_URLs[0], _URLs[1], _URLs[2], _URLs[3], _URLs[4], _URLs[5]);

					_multVariableHack[0] = _multVariableHack[0] - 1;

					_questionID[0] = dB.getMultiQustionIDs(_multVariableHack[0]);

					int rLine = 0;
					respQuestionTextView.setText("Question " + _multVariableHack[0] + " Responses");
					btnEditQuestion.setText("Edit Question " + _multVariableHack[0] + "...");
					boolean allNull = true;
					for (int i = 0; i < 6; i++) {
						_chkbox.get(i).setChecked(true);
					}
					for (int respID = 1; respID < 7; respID++) {
						responseTxt = dB.getResponseText(_questionID[0], respID);
						if (responseTxt != null) {
							_editTextRLs.get(rLine).setText(responseTxt[0]);
							rLine++;
							if (!responseTxt[0].equalsIgnoreCase("")) {
								allNull = false;
							}
							_editTextRLs.get(rLine).setText(responseTxt[1]);
							rLine++;
							if (!responseTxt[1].equalsIgnoreCase("")) {
								allNull = false;
							}
							if (responseTxt[2].equalsIgnoreCase("0")) {
								_chkbox.get(respID - 1).setChecked(false);
							}
							_URLs[respID - 1] = responseTxt[3];
						}
					}

					if (allNull) {
						_editTextRLs.get(0).setText(getString(R.string.a1l1));
						_editTextRLs.get(1).setText(getString(R.string.a1l2));
						_editTextRLs.get(2).setText(getString(R.string.a2l1));
						_editTextRLs.get(3).setText(getString(R.string.a2l2));
						_editTextRLs.get(4).setText(getString(R.string.a3l1));
						_editTextRLs.get(5).setText(getString(R.string.a3l2));
						_editTextRLs.get(6).setText(getString(R.string.a4l1));
						_editTextRLs.get(7).setText(getString(R.string.a4l2));
						_editTextRLs.get(8).setText(getString(R.string.a5l1));
						_editTextRLs.get(9).setText(getString(R.string.a5l2));
						_editTextRLs.get(10).setText(getString(R.string.a6l1));
						_editTextRLs.get(11).setText(getString(R.string.a6l2));
						for (int i = 0; i < 6; i++) {
							_chkbox.get(i).setChecked(true);
						}
					}
				}
			}
		});

		dialogChangeResponse = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
				.setView(formElementsView).setTitle("Question " + _multVariableHack[0] + " Responses")
				.setIcon(android.R.drawable.ic_menu_edit)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					// OK saves like the navigation buttons, then rebuilds the question 1 scene
					// only when MainLayer allows it; unlike the question editor, it shows no toast
					// when the scene is not rebuilt.
					public void onClick(DialogInterface dialog, int whichButton) {
						Database dB = new Database();
						String[] responseTxt;
						for (int respID = 1; respID < 7; respID++) {
							responseTxt = dB.getResponseText(_questionID[0], respID);
							if (responseTxt != null) {
								_URLs[respID - 1] = responseTxt[3];
							}
						}

						dB.updateResponses(_questionID[0], _editTextRLs.get(0).getText().toString(), _editTextRLs.get(1)
								.getText().toString(), _editTextRLs.get(2).getText().toString(), _editTextRLs.get(3)
								.getText().toString(), _editTextRLs.get(4).getText().toString(), _editTextRLs.get(5)
								.getText().toString(), _editTextRLs.get(6).getText().toString(), _editTextRLs.get(7)
								.getText().toString(), _editTextRLs.get(8).getText().toString(), _editTextRLs.get(9)
								.getText().toString(), _editTextRLs.get(10).getText().toString(), _editTextRLs.get(11)
								.getText().toString(), _chkbox.get(0).isChecked() ? 1 : 0, _chkbox.get(1)
								.isChecked() ? 1 : 0, _chkbox.get(2).isChecked() ? 1 : 0,
								_chkbox.get(3).isChecked() ? 1 : 0, _chkbox.get(4).isChecked() ? 1 : 0,
								_chkbox.get(5).isChecked() ? 1 : 0,
								_URLs[0], _URLs[1], _URLs[2], _URLs[3], _URLs[4], _URLs[5]);
						if (MainLayer.currentQuestion == 1 || MainLayer.initiated) {
							CCDirector.sharedDirector().replaceScene(MainLayer.scene(1, null, 0));
						}
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						dialogChangeResponse.dismiss();

					}

				}).create();

		dialogChangeResponse.show();
		Display display = getWindowManager().getDefaultDisplay();
		Point winSize = new Point();
		display.getSize(winSize);
		dialogChangeResponse.getWindow().setLayout(winSize.x, winSize.y);

		hideKeyboard(formElementsView);
	}

	/**
	 * Edits the image URL of one response button. OK starts the download and stores the URL; Reset
	 * To Default Image stores an empty URL; Cancel and back only dismiss the dialog.
	 */
	private void changeRespImgURLDialog(final String questionID, final int respID, String currentURLString,
			final int currentQ) {

		// Editing images
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View formElementsView = inflater.inflate(R.layout.respimg_dialog, null, false);
		final EditText lineURL = (EditText) formElementsView.findViewById(R.id.urlImgText);

		lineURL.setText(currentURLString);
		lineURL.setSelection(lineURL.getText().length());

		dialogRespImgURL = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
				.setView(formElementsView).setTitle("Question " + currentQ + " Button " + respID + " Image URL")
				.setIcon(android.R.drawable.ic_menu_edit)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// The download runs asynchronously, so the URL is stored in the database
						// before the image file has arrived.
						changeRespImage(lineURL.getText().toString(), respID, questionID, currentQ);
						Database dB = new Database();
						dB.updateRespURL(questionID, lineURL.getText().toString(), respID);

						dialogRespImgURL.dismiss();
					}
				}).setNeutralButton("Reset To Default Image", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {

						Database dB = new Database();
						dB.updateRespURL(questionID, "", respID);

						dialogRespImgURL.dismiss();
					}
				}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialogRespImgURL.dismiss();
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						dialogRespImgURL.dismiss();

					}

				}).create();

		dialogRespImgURL.show();
		Display display = getWindowManager().getDefaultDisplay();
		Point winSize = new Point();
		display.getSize(winSize);
		dialogRespImgURL.getWindow().setLayout(winSize.x, WindowManager.LayoutParams.WRAP_CONTENT);
	}

	/**
	 * Lists every stored question and returns the chosen one to changeQuestionsDialog for slot
	 * multiQuestionID. List position p is treated as question id p + 1, both when questionID is
	 * preselected and when a choice is stored.
	 */
	private void loadQuestionsDialog(int questionID, final int multiQuestionID) {

		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View formElementsView = inflater.inflate(R.layout.loadquestion_dialog, null, false);
		final ListView questionList = (ListView) formElementsView.findViewById(R.id.questionListView);
		Database dB = new Database();
		questionList.setAdapter(new ArrayAdapter<String>(this, R.layout.drawer, dB.getListOfQuestions()));
		questionList.setItemChecked(questionID - 1, true);
		// The tag holds the chosen id; it starts as the current id, so Load without a tap keeps
		// the current question.
		questionList.setTag(questionID);
		questionList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view, int selected, final long id) {
				questionList.setTag(selected + 1);
			}
		});

		dialogLoadQuestions = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT).setView(formElementsView)
				.setTitle("Select a Question to Load").setIcon(android.R.drawable.ic_menu_edit)
				.setPositiveButton("Load", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// The tag holds an Integer, which becomes the string id that
						// changeQuestionsDialog expects.
						changeQuestionsDialog(questionList.getTag().toString(), multiQuestionID);

					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancel returns to the editor showing the question that was shown before.
						changeQuestionsDialog(String.valueOf(questionID), multiQuestionID);
						dialogLoadQuestions.dismiss();

					}

				}).create();

		dialogLoadQuestions.show();
	}

	/**
	 * Picks a from/to date range and passes it as yyyy-MM-dd strings to viewResponses when export
	 * is true, or to confirmDeleteResponses when it is false. Both pickers start on the current
	 * month, and the shortcut buttons set today, this month or last month.
	 */
	private void dateRangeDialog(boolean export) {

		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View formElementsView = inflater.inflate(R.layout.export_dialog, null, false);
		final DatePicker dateFromPick = (DatePicker) formElementsView.findViewById(R.id.dateFrom);
		final DatePicker dateToPick = (DatePicker) formElementsView.findViewById(R.id.dateTo);

		final Button btnToday = (Button) formElementsView.findViewById(R.id.btn_today);
		final Button btnThisMonth = (Button) formElementsView.findViewById(R.id.btn_thismonth);
		final Button btnLastMonth = (Button) formElementsView.findViewById(R.id.btn_lastmonth);

		Calendar cal = Calendar.getInstance();
		// getActualMinimum and getActualMaximum give the first and last day of this month, for
		// example 1 and 30 in a 30-day month.
		cal.set(Calendar.DAY_OF_MONTH, cal.getActualMinimum(Calendar.DAY_OF_MONTH));
		dateFromPick.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE));
		cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
		dateToPick.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE));

		btnToday.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Calendar cal = Calendar.getInstance();
				dateFromPick.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE));
				dateToPick.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE));

			}
		});

		btnThisMonth.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Calendar cal = Calendar.getInstance();
				cal.set(Calendar.DAY_OF_MONTH, cal.getActualMinimum(Calendar.DAY_OF_MONTH));
				dateFromPick.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE));
				cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
				dateToPick.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE));

			}
		});

		btnLastMonth.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Calendar cal = Calendar.getInstance();
				// Moving to day 1 before stepping back a month keeps the start on the 1st; the end
				// then becomes that earlier month's last day, such as 28 or 29 for February.
				cal.set(Calendar.DAY_OF_MONTH, cal.getActualMinimum(Calendar.DAY_OF_MONTH));
				cal.add(Calendar.MONTH, -1);
				dateFromPick.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE));
				cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
				dateToPick.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE));

			}
		});

		dialogDateRange = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT).setView(formElementsView)
				.setTitle("Select a date range:") 
				.setIcon(android.R.drawable.ic_menu_agenda) 
				.setPositiveButton("Continue...", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {

						try {

							String fromYear = Integer.toString(dateFromPick.getYear());
							// DatePicker months are 0-based, hence the + 1; one-digit parts are
							// zero-padded, so month 3 and day 5 become "03" and "05" and the
							// strings match yyyy-MM-dd.
							String fromMonth = Integer.toString(dateFromPick.getMonth() + 1);
							if (fromMonth.length() < 2) {
								fromMonth = "0" + fromMonth;
							}
							String fromDay = Integer.toString(dateFromPick.getDayOfMonth());
							if (fromDay.length() < 2) {
								fromDay = "0" + fromDay;
							}

							String dateFrom = fromYear + "-" + fromMonth + "-" + fromDay;

							String toYear = Integer.toString(dateToPick.getYear());
							String toMonth = Integer.toString(dateToPick.getMonth() + 1);
							if (toMonth.length() < 2) {
								toMonth = "0" + toMonth;
							}
							String toDay = Integer.toString(dateToPick.getDayOfMonth());
							if (toDay.length() < 2) {
								toDay = "0" + toDay;
							}
							String dateTo = toYear + "-" + toMonth + "-" + toDay;

							SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd"); 

							Date date1 = dateFormatter.parse(dateFrom);
							Date date2 = dateFormatter.parse(dateTo);

							// Equal dates are allowed and give a one-day range; a reversed range
							// shows a toast and reopens the dialog.
							if (date1.compareTo(date2) <= 0) {
								if (export) {
									viewResponses(dateFrom, dateTo);
								} else {
									confirmDeleteResponses(dateFrom, dateTo);
								}
							} else {
								toastMsg("The 'To' date must be greater or equal to 'From' date");
								dateRangeDialog(export);
							}

						} catch (ParseException e1) {
							e1.printStackTrace();
						}

					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						dialogDateRange.dismiss();
					}

				}).create();

		dialogDateRange.show();
		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		dialogDateRange.getWindow().setLayout(size.x, size.y);

		hideKeyboard(formElementsView);

	}

	/**
	 * Writes the responses between the two dates to a CSV in app-private storage through
	 * Database.outputToCSV, then either offers the file to other apps through a share chooser or,
	 * when autoUpload is true, uploads it to the Dropbox root. The manual path stops with a toast
	 * when the grand total is "0", but the automatic path uploads even then.
	 */
	private void outputResponses(String DateFrom, String DateTo, Boolean autoUpload) {

		Database dB = new Database();

		String location = dB.getSettingString("Location");

		// The file name joins the two dates, the location (or the device model when blank) and the
		// Android ID in brackets; for location Ward A and Android ID abc123 it ends in " Ward A
		// (abc123).csv".
		if (location.trim().length() == 0) {
			location = android.os.Build.MODEL;
		}
		if (android.provider.Settings.Secure.getString(getContentResolver(), android.provider.Settings.Secure.ANDROID_ID) != null) {
			location = location + " (" + Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID)
					+ ")";
		}

		String fileName = DateFrom + " to " + DateTo + " " + location + ".csv";

		boolean result = dB.outputToCSV(DateFrom, DateTo, fileName);

		if (result) {
			// mGrandTotal is read from the same Database instance after outputToCSV, so that call
			// has to come first.
			if (dB.mGrandTotal.equalsIgnoreCase("0") && !autoUpload) {
				toastMsg("No data found to export during period: " + DateFrom + " - " + DateTo);

			} else {
				// File is then ready for sharing
				Intent shareIntent = new Intent();
				shareIntent.setAction(Intent.ACTION_SEND);
				shareIntent.setType("text/comma-separated-values");

				File file = new File(getFilesDir(), fileName);

				if (!autoUpload) {
					Uri contentUri;
					// Each variant has its own FileProvider authority; any other appVersion leaves
					// the intent without a stream.
					switch (appVersion) {
					case FREE:
						contentUri = FileProvider.getUriForFile(this, "com.valvitra.fileprovider_fftchkr", file);
						shareIntent.putExtra(android.content.Intent.EXTRA_STREAM, contentUri);
						break;

					case FFT:
						contentUri = FileProvider.getUriForFile(this, "com.valvitra.fileprovider_fft", file);
						shareIntent.putExtra(android.content.Intent.EXTRA_STREAM, contentUri);
						break;

					case SK:
						contentUri = FileProvider.getUriForFile(this, "com.valvitra.fileprovider_ks", file);
						shareIntent.putExtra(android.content.Intent.EXTRA_STREAM, contentUri);
						break;

					}
					startActivity(Intent.createChooser(shareIntent, getResources().getText(R.string.share_msg)));
				} else {

					// A quiet upload to the Dropbox root with overwrite; the timer exports cover
					// the current month, so every run in a month gives the same file name and
					// replaces the earlier file.
					dropboxUpload("/", file, true, true);
				}

			}
		}
	}

	/**
	 * Shows a summary of the responses and the latest comments for the range, with both dates
	 * reformatted to dd/MM/yyyy for the title; Export Data runs outputResponses on the same range.
	 */
	private void viewResponses(String dateFrom, String dateTo) {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View formElementsView = inflater.inflate(R.layout.responses_dialog, null, false); 
		final TextView respCount = (TextView) formElementsView.findViewById(R.id.respCount);
		final TextView respComments = (TextView) formElementsView.findViewById(R.id.respComments);
		Database dB = new Database();
		String[] _totals = new String[7];
		_totals[0] = "";
		for (int resp = 1; resp < 7; resp++) {
			_totals[resp] = dB.getTotals(String.valueOf(resp), dateFrom, dateTo);
		}

		SimpleDateFormat oldDateFormat = new SimpleDateFormat("yyyy-MM-dd");
		SimpleDateFormat newDateFormat = new SimpleDateFormat("dd/MM/yyyy");

		String date_From = "";
		String date_To = "";

		try {

			date_From = newDateFormat.format(oldDateFormat.parse(dateFrom));
			date_To = newDateFormat.format(oldDateFormat.parse(dateTo));

		} catch (ParseException e) {
			e.printStackTrace();
		}
		// Passed to getRecentResponsesHTML as its limit.
		int maxQuestionsToShow = 9;

		respCount.setText(Html.fromHtml("<b>Responses:</b><BR>" + dB.getRecentResponsesHTML(dateFrom, dateTo, maxQuestionsToShow)));

		String commentsTxt = "<b>No comments</b>";
		String totalComments = dB.getCountComments(dateFrom, dateTo);

		if (!totalComments.equals("0")) {

			// The header shows the smaller of the total and 20: with 7 comments it reads "Last 7
			// comments", and with 50 it reads "Last 20"; 20 is also the fetch limit.
			int count = 20;
			if (Integer.parseInt(totalComments) < 20) {
				count = Integer.parseInt(totalComments);
			}
			commentsTxt = "<b>Last " + count + " comments:" + "</b><BR>" + dB.getRecentCommentsHTML(dateFrom, dateTo, 20);
		}
		respComments.setText(Html.fromHtml(commentsTxt));

		// When the app's font resource is one of the two right-to-left font files, both text views
		// are right-aligned.
		if (getString(R.string.font).equalsIgnoreCase("font_ar.fnt")
				|| getString(R.string.font).equalsIgnoreCase("font_he.fnt")) {
			respComments.setGravity(Gravity.RIGHT);
			respCount.setGravity(Gravity.RIGHT);
		}

		dialogViewRespones = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT).setView(formElementsView)
				.setIcon(android.R.drawable.ic_menu_edit)
				.setTitle("Responses from " + date_From + " to " + date_To)
				.setPositiveButton("Export Data...", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						outputResponses(dateFrom, dateTo, false);
					}
				}).setNegativeButton("Done", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					}

				}).setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						dialogViewRespones.dismiss();
					}

				}).create();

		dialogViewRespones.show();
		// The width is 90 % of the cocos2d display width; the height wraps the content.
		CGSize winSize = CCDirector.sharedDirector().displaySize();
		dialogViewRespones.getWindow().setLayout((int) (winSize.width * 0.9f), WindowManager.LayoutParams.WRAP_CONTENT);

	}

	/**
	 * Shows how many responses and comments the range holds before anything is deleted; only the
	 * Delete button calls deleteResponses.
	 */
	private void confirmDeleteResponses(String dateFrom, String dateTo) {

		Database dB = new Database();
		String totals = dB.getGrandTotals(dateFrom, dateTo);
		String totalComments = dB.getCountComments(dateFrom, dateTo);

		SimpleDateFormat oldDateFormat = new SimpleDateFormat("yyyy-MM-dd");
		SimpleDateFormat newDateFormat = new SimpleDateFormat("dd/MM/yyyy");

		String date_From = "";
		String date_To = "";
		try {

			date_From = newDateFormat.format(oldDateFormat.parse(dateFrom));
			date_To = newDateFormat.format(oldDateFormat.parse(dateTo));

		} catch (ParseException e) {

			e.printStackTrace();
		}

		dialogDeleteRespones = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
				.setIcon(android.R.drawable.ic_menu_delete)
				.setTitle("Delete Responses?")
				.setMessage("Warning!  You are about to delete " + totals + " responses and " + totalComments
						+ " comments between " + date_From + " and " + date_To + " inclusive.\n\nDo you wish to continue?")
				.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						deleteResponses(dateFrom, dateTo);
					}
				}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialogDeleteRespones.dismiss();
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						dialogDeleteRespones.dismiss();
					}

				}).create();

		dialogDeleteRespones.show();

	}

	/**
	 * Deletes the range and reports the boolean result from Database as a toast.
	 */
	private void deleteResponses(String DateFrom, String DateTo) {

		Database dB = new Database();
		boolean del = dB.deleteResponse(DateFrom, DateTo);
		if (del) {
			toastMsg("Responses deleted");
		} else {
			toastMsg("An error occured while deleting responses!");
		}
	}

	/**
	 * Delayed by 100 ms, so it runs after the dialog or field has taken focus; the window token
	 * comes from the view, which must be attached by then.
	 */
	public static void hideKeyboard(final View caller) {
		caller.postDelayed(new Runnable() {
			@Override
			public void run() {
				InputMethodManager imm = (InputMethodManager) (caller.getContext())
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(caller.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}, 100);
	}

	/**
	 * Posts to the UI thread of the activity held by the cocos2d director, so it can be called
	 * from AsyncTask and Timer threads.
	 */
	private void toastMsg(final String toastMsg) {
		CCDirector.sharedDirector().getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Context context = CCDirector.sharedDirector().getActivity();
				Toast toast = Toast.makeText(context, toastMsg, Toast.LENGTH_LONG);
				toast.show();
			}
		});
	}

	/**
	 * A blank stored passcode is the only test for a first run, so these defaults are written
	 * whenever the passcode is empty, and the welcome dialog follows them.
	 */
	private void checkFirstInstall() {

		Database dB = new Database();
		// Check to see if passcode is blank, if so it's the users first install
		if (dB.getPasscode().equalsIgnoreCase("")) {
			// Setup passcodes
			dB.createDefaultPasscodes();
			// Create and load default question
			dB.createDefaultQuestion(appVersion);
			// Enable question settings
			dB.createDefaultQuestionSettings();
			// Create the multiple question settings
			dB.createDefaultMultipleQuestions();
			// Create the default comments setting
			dB.createDefaultCommentsDisabled();

			// Show welcome message
			welcomeDialog();
		}
	}

	/**
	 * Makes sure the default questions exist in the current language: if the first default
	 * question, read from this locale's string resources, is not stored, both default questions
	 * are created, slot 1 is pointed at the first and the scene is rebuilt. FFT uses its own
	 * strings; every other variant, FREE included, uses the sk strings.
	 */
	private void checkQuestionsInSystemLanguage() {
		Database dB = new Database();
		String qID;
		if (appVersion == FFT) {
			// Check if default question exists, if not create all default Qs
			if (dB.getQuestionID(getString(R.string.q1fftL1), getString(R.string.q1fftL2), getString(R.string.q1fftL3))
					.equalsIgnoreCase("")) {
				dB.createNewQuestion(getString(R.string.q1fftL1), getString(R.string.q1fftL2),
						getString(R.string.q1fftL3));
				dB.createNewQuestion(getString(R.string.q2fftL1), getString(R.string.q2fftL2),
						getString(R.string.q2fftL3));

				qID = dB.getQuestionID(getString(R.string.q1fftL1), getString(R.string.q1fftL2),
						getString(R.string.q1fftL3));

				dB.updateMultiQustionIDs(1, qID);
				CCDirector.sharedDirector().replaceScene(MainLayer.scene(1, null, 0));
			}
		} else {

			if (dB.getQuestionID(getString(R.string.q1skL1), getString(R.string.q1skL2), getString(R.string.q1skL3))
					.equalsIgnoreCase("")) {
				dB.createNewQuestion(getString(R.string.q1skL1), getString(R.string.q1skL2), getString(R.string.q1skL3));
				dB.createNewQuestion(getString(R.string.q2skL1), getString(R.string.q2skL2), getString(R.string.q2skL3));

				qID = dB.getQuestionID(getString(R.string.q1skL1), getString(R.string.q1skL2), getString(R.string.q1skL3));
				dB.updateMultiQustionIDs(1, qID);
				CCDirector.sharedDirector().replaceScene(MainLayer.scene(1, null, 0));
			}
		}

	}

	/**
	 * FFT shows its own welcome text; every other variant shares the sk text.
	 */
	private void welcomeDialog() {
		int msgID;
		// Setup Message
		if (appVersion == FFT) {
			msgID = R.string.fft_welcome_msg;
		} else {
			msgID = R.string.sk_welcome_msg;
		}

		dialogWelcome = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
				.setIcon(R.drawable.ic_launcher).setTitle("Welcome").setMessage(msgID)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int id) {
						dialogWelcome.dismiss();
					}

				}).setOnCancelListener(new DialogInterface.OnCancelListener() {

					public void onCancel(DialogInterface dialog) {
						dialogWelcome.dismiss();

					}

				}).create();
		dialogWelcome.show();
	}

	/**
	 * Turns the stored secret number into the recovery code shown to the user. The digits are
	 * reversed, each digit is replaced by 10 minus itself, every third character from the first
	 * becomes a letter, and a hyphen goes after each three characters. Example: secret 123456
	 * reversed is 654321, which becomes 456789, then D56G89, shown as D56-G89.
	 */
	private void helpDialog() {
		Database dB = new Database();
		String secretPasscode = dB.getSecretPasscode();
		// A secret longer than nine characters is replaced by a new one first.
		if (secretPasscode.trim().length() > 9) {
			dB.createNewSecretPasscode();
			secretPasscode = dB.getSecretPasscode();
		}
		String userHelpCode = new StringBuilder(secretPasscode).reverse().toString();
		int pos = 0;
		// Reverse and subtract digit from 10
		while (pos < userHelpCode.length()) {
			userHelpCode = userHelpCode.substring(0, pos)
					+ (10 - Character.getNumericValue(userHelpCode.charAt(pos))) + userHelpCode.substring(pos + 1);
			pos++;
		}
		// translate code
		String[] _abc = { "-", "A", "B", "C", "D", "E", "F", "G", "H", "I" };
		// Positions 0, 3, 6 and so on are mapped through _abc, where 0 gives "-" and 1 to 9 give A
		// to I.
		for (pos = 0; pos < userHelpCode.length(); pos += 3) {
			userHelpCode = userHelpCode.substring(0, pos) + _abc[Character.getNumericValue(userHelpCode.charAt(pos))]
					+ userHelpCode.substring(pos + 1);
		}

		// After each insert, pos moves by 4: 3 to pass the group and 1 for the new hyphen.
		pos = 3;
		// add hyphens
		while (pos < userHelpCode.length()) {
			userHelpCode = userHelpCode.substring(0, pos) + "-" + userHelpCode.substring(pos);
			pos++;
			pos += 3;
		}

		String msg;
		// FFT has a message built into the code; the other variants use the string resource.
		if (appVersion == FFT) {
			msg = "If you have forgotten your passcode, please send the 9 digit code below to support@helpdesk.example from an NHS.net email address.\n\n";
		} else {
			msg = getString(R.string.forgottenPasswordMsg2);
		}

		helpWelcome = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
				.setIcon(android.R.drawable.ic_dialog_info).setTitle("Forgotten Passcode")
				.setMessage(msg + userHelpCode).setPositiveButton("OK", new DialogInterface.OnClickListener() {

					// Every way out of this dialog leads to a new passcode dialog, except Renew,
					// which replaces the secret and rebuilds this dialog with the new code.
					public void onClick(DialogInterface dialog, int id) {
						helpWelcome.dismiss();
						passcodeDialog();
					}

				}).setNeutralButton("Renew Code", new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int id) {
						Database dB = new Database();
						dB.createNewSecretPasscode();
						helpWelcome.dismiss();
						helpDialog();
					}

				}).setOnCancelListener(new DialogInterface.OnCancelListener() {

					public void onCancel(DialogInterface dialog) {
						helpWelcome.dismiss();
						passcodeDialog();

					}

				}).create();
		helpWelcome.show();

	}

	/**
	 * Returns false when the default home activity resolves to another package or cannot be
	 * resolved, and sets kioskMode to whether this app is the home activity. With allowIgnore true
	 * and the stored checkLauncher equal to 1 (the never-remind choice), nothing is resolved:
	 * kioskMode becomes false and true is returned, so no prompt appears.
	 */
	private boolean checkCurrentLauncherIsThisApp(boolean allowIgnore) {
		boolean b = true;
		// Get the package name of default launcher
		if (allowIgnore) {
			Database dB = new Database();
			if (dB.getSetting("checkLauncher") == 1) {
				kioskMode = false;
			} else {
				Intent launcherIntent = new Intent(Intent.ACTION_MAIN);
				launcherIntent.addCategory(Intent.CATEGORY_HOME);
				// Resolves the HOME intent to the activity the system would start by default.
				ResolveInfo resolveInfo = getPackageManager().resolveActivity(launcherIntent,
						PackageManager.MATCH_DEFAULT_ONLY);
				if (resolveInfo != null) {
					if (resolveInfo.activityInfo != null) {
						if (resolveInfo.activityInfo.packageName != null) {
							String currentHomePackage = resolveInfo.activityInfo.packageName;
							if (currentHomePackage.equals(this.getPackageName())) {
								kioskMode = true;// app is set to default
							} else {
								b = false;
								kioskMode = false;// app is not set to default
							}
						} else {
							b = false;
							kioskMode = false;
						}
					} else {
						b = false;
						kioskMode = false;
					}
				} else {
					b = false;
					kioskMode = false;
				}
			}
		} else {

			// The same resolution without consulting the stored setting.
			Intent launcherIntent = new Intent(Intent.ACTION_MAIN);
			launcherIntent.addCategory(Intent.CATEGORY_HOME);
			ResolveInfo resolveInfo = getPackageManager().resolveActivity(launcherIntent,
					PackageManager.MATCH_DEFAULT_ONLY);
			if (resolveInfo != null) {
				if (resolveInfo.activityInfo != null) {
					if (resolveInfo.activityInfo.packageName != null) {
						String currentHomePackage = resolveInfo.activityInfo.packageName;
						if (currentHomePackage.equals(this.getPackageName())) {
							kioskMode = true;// app is set to default
						} else {
							b = false;
							kioskMode = false;// app is not set to default
						}
					} else {
						b = false;
						kioskMode = false;
					}
				} else {
					b = false;
					kioskMode = false;
				}
			} else {
				b = false;
				kioskMode = false;
			}
		}

		return b;

	}

	/**
	 * Prompts the user to make this app the home launcher. Change opens the launcher switcher,
	 * remind-later only closes the prompt, and never stores checkLauncher = 1, which makes
	 * checkCurrentLauncherIsThisApp(true) skip the check until launcherSwitcher sets it back to 0.
	 */
	private void resetLauncherDialogThread() {

		int msgID;
		// Setup Message
		if (appVersion == FFT) {
			msgID = R.string.fft_launcher_warning;
		} else {
			msgID = R.string.sk_launcher_warning;
		}

		dialogResetLauncher = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
				.setIcon(android.R.drawable.ic_dialog_alert).setTitle("Kiosk Mode Not Enabled!")
				.setMessage(msgID)
				.setPositiveButton(R.string.changelauncher, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int id) {

						resetLauncher();

					}

				}).setNeutralButton(R.string.remindmelater, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int id) {

						dialogResetLauncher.dismiss();

					}

				}).setNegativeButton(R.string.neverremindme, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int id) {
						Database dB = new Database();
						dB.updateSetting("checkLauncher", 1);
						dialogResetLauncher.dismiss();

					}

				}).create();
		dialogResetLauncher.show();
	}

	/**
	 * Edits the logo and idle-video settings. Download stores the switches and non-empty URLs,
	 * then fetches the logo and the video only when their switches are on; with the logo off, the
	 * scene is simply rebuilt when MainLayer allows it.
	 */
	private void changeLogoDialog() {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View formElementsView = inflater.inflate(R.layout.changelogo_dialog, null, false);
		Database dB = new Database();
		String logoURL = dB.getSettingString("logoURL");

		// A blank URL or the value "Dropbox" puts an example URL into the field instead.
		if (logoURL.equalsIgnoreCase("") || logoURL.equalsIgnoreCase("Dropbox")) {
			logoURL = "https://developer.android.com/images/brand/Android_Robot_200.png";
		}
		String videoURL = dB.getSettingString("videoURL");
		if (videoURL.equalsIgnoreCase("") || videoURL.equalsIgnoreCase("Dropbox")) {
			videoURL = "http://www.sample-videos.com/video/mp4/720/big_buck_bunny_720p_5mb.mp4";
		}

		final EditText logoURLtext = (EditText) formElementsView.findViewById(R.id.urlLogoText);
		logoURLtext.setText(logoURL);
		logoURLtext.setSelection(logoURLtext.getText().length());

		final EditText videoURLtext = (EditText) formElementsView.findViewById(R.id.urlVideoText);
		videoURLtext.setText(videoURL);
		videoURLtext.setSelection(videoURLtext.getText().length());

		final Switch logoChkBox = (Switch) formElementsView.findViewById(R.id.switchLogo);
		if (dB.getSetting("logoEnabled") == 1) {
			logoChkBox.setChecked(true);
		} else {
			logoChkBox.setChecked(false);
		}

		final CheckBox logoChkBoxFullscreen = (CheckBox) formElementsView.findViewById(R.id.chkboxLogoFullscreen);
		logoChkBoxFullscreen.setChecked(dB.getSetting("logoFullscreen") == 1);
		// The fullscreen option can only be changed while the logo is enabled.
		if (!logoChkBox.isChecked()) {
			logoChkBoxFullscreen.setEnabled(false);
		}

		logoChkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					logoChkBoxFullscreen.setEnabled(true);
				} else
					logoChkBoxFullscreen.setEnabled(false);
			}
		});

		final Switch videoChkBox = (Switch) formElementsView.findViewById(R.id.switchVideo);
		if (dB.getSetting("videoEnabled") == 1) {
			videoChkBox.setChecked(true);
		} else {
			videoChkBox.setChecked(false);
		}

		final NumberPicker videoDelay = (NumberPicker) formElementsView.findViewById(R.id.videoDelay); 
		videoDelay.setMinValue(1);
		videoDelay.setMaxValue(60);
		int delay = dB.getSetting("videoDelay");
		// A stored delay outside 1 to 60 minutes is shown as 15, the same fallback playVideo uses.
		if (delay < 1 || delay > 60) {
			delay = 15;
		}
		videoDelay.setValue(delay); 
		videoDelay.setWrapSelectorWheel(true);
		
		dialogLogoVideo = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT).setView(formElementsView).setTitle("Download a logo and video")
				.setIcon(android.R.drawable.ic_menu_gallery).setPositiveButton("Download", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						Database dB = new Database();

						dB.updateSetting("logoEnabled", logoChkBox.isChecked() ? 1 : 0);
						dB.updateSetting("logoFullscreen", logoChkBoxFullscreen.isChecked() ? 1 : 0);

						if (!logoURLtext.getText().toString().equalsIgnoreCase("")) {
							dB.updateSettingString("logoURL", logoURLtext.getText().toString());
							// The setting named after the target file is reset to "0" whenever a
							// new URL is stored.
							dB.updateSettingString("logo.png", "0");
						}
						dB.updateSetting("videoEnabled", videoChkBox.isChecked() ? 1 : 0);
						if (!videoURLtext.getText().toString().equalsIgnoreCase("")) {
							dB.updateSettingString("videoURL", videoURLtext.getText().toString());
							// The delay is stored only together with a non-empty video URL.
							dB.updateSetting("videoDelay",videoDelay.getValue());
							dB.updateSettingString("video.mp4", "0");

						}

						if (logoChkBox.isChecked()) {
							changeLogo(logoURLtext.getText().toString());
						} else if (MainLayer.currentQuestion == 1 || MainLayer.initiated) {
						CCDirector.sharedDirector().replaceScene(MainLayer.scene(1, null, 0));
						}
						if (videoChkBox.isChecked()) {
							changeVideo(videoURLtext.getText().toString());
						}
						dialogLogoVideo.dismiss();
					}
				}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// I do nothing
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						dialogLogoVideo.dismiss();

					}

				}).create();

		dialogLogoVideo.show();

		Display display = getWindowManager().getDefaultDisplay();
		Point winSize = new Point();
		display.getSize(winSize);
		dialogLogoVideo.getWindow().setLayout(winSize.x, WindowManager.LayoutParams.WRAP_CONTENT);

		hideKeyboard(formElementsView);
	}

	/**
	 * Evicts the cached logo texture so the next scene loads the new file, then downloads the URL
	 * into logo.png in app-private storage.
	 */
	private void changeLogo(String urlString) {
		CCTextureCache.sharedTextureCache().removeTexture("logoImage");
		downloadMedia download = new downloadMedia(this, urlString, "logo.png");
		download.execute();

	}

	/**
	 * Downloads the URL into video.mp4 in the external files directory, which is where playVideo
	 * reads it from.
	 */
	private void changeVideo(String urlString) {

		downloadMedia download = new downloadMedia(this, urlString, "video.mp4");
		download.execute();
	}

	/**
	 * Names the image after the response number and question id, so response 3 of question 12
	 * becomes respImg03Q12.png with texture key respImg03Q12. When editing slot 1 it also writes
	 * the unsuffixed respImg03.png.
	 */
	private void changeRespImage(String urlString, int respID, String qID, int currentQ) {

		String qNum = "Q" + qID;
		String imgName = "respImg0" + respID;

		CCTextureCache.sharedTextureCache().removeTexture(imgName + qNum);

		downloadMedia download = new downloadMedia(this, urlString, imgName + qNum + ".png");
		download.execute();

		if (currentQ == 1) {
			legacyImg(urlString, imgName);
		}
	}

	/**
	 * Evicts and downloads the same image again under the plain name, without a question suffix.
	 */
	private void legacyImg(String urlString, String filename) {
		CCTextureCache.sharedTextureCache().removeTexture(filename);
		downloadMedia download = new downloadMedia(this, urlString, filename + ".png");
		download.execute();
	}

	/**
	 * Downloads one URL to a named file on a background thread while a progress dialog shows.
	 * Image names are decoded and saved again as PNG in app-private storage, and .mp4 is streamed
	 * to the external files directory; any other name, a non-200 status or an exception only
	 * produces a toast. onPostExecute rebuilds the question 1 scene when allowed, so the new media
	 * appears.
	 */
	private class downloadMedia extends AsyncTask<Void, Void, Void> {
		private ProgressDialog dialog;
		private String fileName;
		private URL url;

		public downloadMedia(MainActivity activity, String urlString, String file) {
			fileName = file;
			dialog = new ProgressDialog(activity, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
			// A malformed URL leaves url null, so doInBackground fails inside its try and shows
			// the generic toast.
			try {
				url = new URL(urlString);
			} catch (MalformedURLException e) {
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			// The director's activity supplies the Context for file access from this background
			// thread.
			Context c = CCDirector.sharedDirector().getActivity();
			HttpURLConnection connection = null;

			try {
				connection = (HttpURLConnection) url.openConnection();
				connection.connect();
				if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {

					// The branch is chosen by the target file name, not the URL, so any image
					// format the URL serves is stored in PNG form.
					if (fileName.toLowerCase().endsWith(".png") || fileName.toLowerCase().endsWith(".jpg")
							|| fileName.toLowerCase().endsWith(".jpeg") || fileName.toLowerCase().endsWith(".gif")
							|| fileName.toLowerCase().endsWith(".bmp") || fileName.toLowerCase().endsWith(".tiff")) {

						Bitmap bitmap = BitmapFactory.decodeStream(connection.getInputStream());
						// Not an image: the file already there is kept
						if (bitmap == null)
							throw new IOException("Not an image: " + url);

						FileOutputStream fileOutputStream = c.openFileOutput(fileName, Context.MODE_PRIVATE);
						bitmap.compress(Bitmap.CompressFormat.PNG, 90, fileOutputStream);
						fileOutputStream.flush();
						fileOutputStream.close();
					} else if (fileName.toLowerCase().endsWith(".mp4")) {
						File path = c.getExternalFilesDir(null);
						// The video is fetched with a second request through Apache HttpClient
						// after the status check on the first connection, and its entity is
						// written straight to the file.
						HttpClient client = new DefaultHttpClient();
						HttpGet get = new HttpGet(url.toExternalForm());
						HttpResponse hRes = client.execute(get);
						HttpEntity entity = hRes.getEntity();
						File videoFile = new File(path, fileName);
						// A ".part" file beside it replaces the video only once the download is complete
						File videoPart = new File(path, fileName + ".part");
						FileOutputStream videoOutputStream = new FileOutputStream(videoPart);
						entity.writeTo(videoOutputStream);
						videoOutputStream.close();
						videoPart.renameTo(videoFile);

					} else
						toastMsg("Unable to download: " + url.toExternalForm());

				} else
					toastMsg("Unable to download: " + url.toExternalForm());

			} catch (Exception e) {
				// Every failure, whether network, null URL or file write, ends here with the same
				// message.
				toastMsg("Website blocked download!");
			} finally {
				if (connection != null) {
					// Disconnecting in finally releases the first connection on every path.
					connection.disconnect();
				}
			}
			return null;
		}

		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before the background work starts.
			this.dialog.setMessage("Downloading file(s)...");
			this.dialog.show();

		};

		@Override
		protected void onPostExecute(Void result) {
			// Runs on the UI thread after each download, closing the drawer and refreshing the
			// scene; when several downloads start together, this runs once for each of them.
			drawerLayout.closeDrawer(linearLayout);
			if (MainLayer.currentQuestion == 1 || MainLayer.initiated) {
				CCDirector.sharedDirector().replaceScene(MainLayer.scene(1, null, 0));
			}

			if (this.dialog.isShowing()) {
				this.dialog.dismiss();
			}

		}

	}

	/**
	 * In kiosk mode the status-bar overlay is removed and a notice is shown, and the launcher
	 * switch happens on OK; outside kiosk mode, launcherSwitcher runs straight away.
	 */
	private void resetLauncher() {
		if (kioskMode) {
			try {
				windowManager.removeView(systembarBlocker);
				systembarBlocker = null;
				windowManager = null;

			} catch (Exception e) {
				// do nothing
			}

			AlertDialog alertDialog = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT).create();
			alertDialog.setTitle("Kiosk Mode Disabled");
			alertDialog.setIcon(android.R.drawable.ic_dialog_info);
			alertDialog
					.setMessage("Please note you may need to reboot your device after disabling Kiosk Mode to avoid system interface glitches!");
			alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {

					launcherSwitcher();
					dialog.dismiss();
				}
			});
			alertDialog.show();
		} else
			launcherSwitcher();
	}

	/**
	 * Lets the user choose a home app. checkLauncher is reset so the launcher check prompts again,
	 * this package's preferred activities are cleared, and a second home component,
	 * FakeHomeActivity, is enabled while the HOME intent starts. The component is disabled again
	 * straight after, and the activity finishes.
	 */
	private void launcherSwitcher() {
		Database dB = new Database();
		dB.updateSetting("checkLauncher", 0);
		drawerLayout.closeDrawer(linearLayout);
		// Clearing the preference stops the system from going straight back to this app as the
		// default home.
		getPackageManager().clearPackagePreferredActivities(getPackageName());
		// get package manager and component
		PackageManager pM = getPackageManager();
		ComponentName cN = new ComponentName(this, FakeHomeActivity.class);
		// enable the fake home activity
		pM.setComponentEnabledSetting(cN, PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
				PackageManager.DONT_KILL_APP);
		// call the default android activity and show the launcher
		// picker
		Intent selector = new Intent(Intent.ACTION_MAIN);
		selector.addCategory(Intent.CATEGORY_HOME);
		startActivity(selector);
		// quickly disable the fake home again
		pM.setComponentEnabledSetting(cN, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
		finish();
	}

	/**
	 * Edits the thank-you screen and the comments prompt. The enabled states chain: the thank-you
	 * switch gates the custom checkbox, which gates the three line fields, and text shown in
	 * disabled fields comes from thankYouStrings. OK stores every control, inverting the two
	 * switches into hideThankYouPrompt and commentsDisabled.
	 */
	private void changeThankYouTxtDialog() {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View formElementsView = inflater.inflate(R.layout.changethankyou_dialog, null, false);
		Database dB = new Database();

		final Switch thankYouSwitch = (Switch) formElementsView.findViewById(R.id.switchThankYou);
		// Stored as hide and disabled flags, so a stored 1 means the switch shows off.
		thankYouSwitch.setChecked(dB.getSetting("hideThankYouPrompt") != 1);
		
		final CheckBox chkBoxCustomThankYou = (CheckBox) formElementsView.findViewById(R.id.chkboxCustomThankYou);
		chkBoxCustomThankYou.setChecked(dB.getSetting("customThankYou") == 1);

		if (thankYouSwitch.isChecked()) {
			chkBoxCustomThankYou.setEnabled(true);
		} else chkBoxCustomThankYou.setEnabled(false);

		final EditText editThankYouL1 = (EditText) formElementsView.findViewById(R.id.ThankYouL1);
		final EditText editThankYouL2 = (EditText) formElementsView.findViewById(R.id.ThankYouL2);
		final EditText editThankYouL3 = (EditText) formElementsView.findViewById(R.id.ThankYouL3);
		final TextView thankYouBtnInfo = (TextView) formElementsView.findViewById(R.id.ThankYouBtnInfo);

		final Switch chkBoxComments = (Switch) formElementsView.findViewById(R.id.switchComments);
		chkBoxComments.setChecked(dB.getSetting("commentsDisabled") != 1);

		final EditText editCommentsPrompt = (EditText) formElementsView.findViewById(R.id.commentsPromptTxt);
		String commentsPrompt = dB.getSettingString("customCommentsPrompt");
		// A blank custom prompt shows the default comment prompt instead.
		if (commentsPrompt.trim().length() == 0) {
			editCommentsPrompt.setText(R.string.typecomment);
		} else {
			editCommentsPrompt.setText(commentsPrompt);
		}

		// Four elements: three thank-you lines, then a description of which buttons are displayed.
		String[] thankYouLines = { "", "", "", "" };
		thankYouLines = thankYouStrings(chkBoxCustomThankYou.isChecked(), chkBoxComments.isChecked(),
				thankYouLines);

		editThankYouL1.setText(thankYouLines[0]);
		editThankYouL2.setText(thankYouLines[1]);
		editThankYouL3.setText(thankYouLines[2]);
		thankYouBtnInfo.setText(thankYouLines[3]);

		if (chkBoxCustomThankYou.isChecked()) {
			editThankYouL1.setEnabled(true);
			editThankYouL2.setEnabled(true);
			editThankYouL3.setEnabled(true);
		} else {
			editThankYouL1.setEnabled(false);
			editThankYouL2.setEnabled(false);
			editThankYouL3.setEnabled(false);
		}

		// Turning the switch off also refills the lines with the current texts and disables every
		// control beneath it.
		thankYouSwitch.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (thankYouSwitch.isChecked()) {
					chkBoxCustomThankYou.setEnabled(true);
					if (chkBoxCustomThankYou.isChecked()) {
						editThankYouL1.setEnabled(true);
						editThankYouL2.setEnabled(true);
						editThankYouL3.setEnabled(true);
					}
					else {
						editThankYouL1.setEnabled(false);
						editThankYouL2.setEnabled(false);
						editThankYouL3.setEnabled(false);
					}
				} else {
					String[] thankYouLines = { "", "", "", "" };
					thankYouLines = thankYouStrings(chkBoxCustomThankYou.isChecked(), chkBoxComments.isChecked(),
							thankYouLines);

					editThankYouL1.setText(thankYouLines[0]);
					editThankYouL2.setText(thankYouLines[1]);
					editThankYouL3.setText(thankYouLines[2]);
					thankYouBtnInfo.setText(thankYouLines[3]);
					chkBoxCustomThankYou.setEnabled(false);
					editThankYouL1.setEnabled(false);
					editThankYouL2.setEnabled(false);
					editThankYouL3.setEnabled(false);
				}
			}
		});
	
		// Toggling custom text reloads the lines (stored custom text when on, defaults when off)
		// and resets the comments prompt to its default.
		chkBoxCustomThankYou.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String[] thankYouLines = { "", "", "", "" };
				thankYouLines = thankYouStrings(chkBoxCustomThankYou.isChecked(), chkBoxComments.isChecked(),
						thankYouLines);

				editThankYouL1.setText(thankYouLines[0]);
				editThankYouL2.setText(thankYouLines[1]);
				editThankYouL3.setText(thankYouLines[2]);
				thankYouBtnInfo.setText(thankYouLines[3]);
				editCommentsPrompt.setText(R.string.typecomment);

				if (chkBoxCustomThankYou.isChecked()) {
					editThankYouL1.setEnabled(true);
					editThankYouL2.setEnabled(true);
					editThankYouL3.setEnabled(true);
				} else {
					editThankYouL1.setEnabled(false);
					editThankYouL2.setEnabled(false);
					editThankYouL3.setEnabled(false);
				}
			}
		});

		chkBoxComments.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
			
				String[] thankYouLines = { "", "", "", "" };
				if (chkBoxComments.isChecked()) {
					editCommentsPrompt.setEnabled(true);
				} else {
					editCommentsPrompt.setEnabled(false);
				}
				// Whether the line fields are editable is passed as the custom flag, and the lines
				// are overwritten only when they are not editable, so typed custom text is kept;
				// the button description is always refreshed.
				thankYouLines = thankYouStrings(editThankYouL1.isEnabled(), chkBoxComments.isChecked(), thankYouLines);

				if (!editThankYouL1.isEnabled()) {
					editThankYouL1.setText(thankYouLines[0]);
					editThankYouL2.setText(thankYouLines[1]);
					editThankYouL3.setText(thankYouLines[2]);
				}
				thankYouBtnInfo.setText(thankYouLines[3]);
			}
		});

		final Button btnReset = (Button) formElementsView.findViewById(R.id.btnResetThankYouTxt);
		btnReset.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Reset only changes the controls; nothing is stored until OK.
				thankYouSwitch.setChecked(true);
				chkBoxCustomThankYou.setChecked(false);
				editThankYouL1.setEnabled(false);
				editThankYouL2.setEnabled(false);
				editThankYouL3.setEnabled(false);
				chkBoxComments.setChecked(true);
				editCommentsPrompt.setEnabled(true);

				String[] thankYouLines = { "", "", "", "" };
				thankYouLines = thankYouStrings(false, true, thankYouLines);
				editThankYouL1.setText(thankYouLines[0]);
				editThankYouL2.setText(thankYouLines[1]);
				editThankYouL3.setText(thankYouLines[2]);
				thankYouBtnInfo.setText(thankYouLines[3]);
				editCommentsPrompt.setText(R.string.typecomment);
			}
		});

		dialogChangeThankYou = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT).setView(formElementsView)
				.setTitle("Thank You & Comments")
				.setIcon(android.R.drawable.ic_menu_edit).setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						Database dB = new Database();
						// Example: the thank-you switch on stores hideThankYouPrompt 0, and the
						// comments switch off stores commentsDisabled 1.
						dB.updateSetting("hideThankYouPrompt", thankYouSwitch.isChecked() ? 0 : 1);
						dB.updateSetting("customThankYou", chkBoxCustomThankYou.isChecked()? 1 : 0);
						dB.updateSettingString("customThankYouL1", editThankYouL1.getText().toString());
						dB.updateSettingString("customThankYouL2", editThankYouL2.getText().toString());
						dB.updateSettingString("customThankYouL3", editThankYouL3.getText().toString());
						dB.updateSetting("commentsDisabled", chkBoxComments.isChecked() ? 0 : 1);
						dB.updateSettingString("customCommentsPrompt", editCommentsPrompt.getText().toString());

						dialogChangeThankYou.dismiss();
					}
				}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// do nothing
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						dialogChangeThankYou.dismiss();
					}

				}).create();

		dialogChangeThankYou.show();

		Display display = getWindowManager().getDefaultDisplay();
		Point winSize = new Point();
		display.getSize(winSize);
		dialogChangeThankYou.getWindow().setLayout(winSize.x, WindowManager.LayoutParams.WRAP_CONTENT);

		hideKeyboard(formElementsView);
	}

	/**
	 * Fills the array with the stored custom lines when customThanks is true, falling back to the
	 * resource defaults when all three are blank; with customThanks false the defaults are always
	 * used. Element 3 describes the buttons: Yes and No when comments are enabled, OK otherwise.
	 */
	private String[] thankYouStrings(boolean customThanks, boolean comments, String[] thankYou) {
		if (customThanks) {
			Database dB = new Database();
			thankYou[0] = dB.getSettingString("customThankYouL1");
			thankYou[1] = dB.getSettingString("customThankYouL2");
			thankYou[2] = dB.getSettingString("customThankYouL3");
			if (comments) {
				thankYou[3] = "Buttons displayed: '" + getString(R.string.yes) + "' & '" + getString(R.string.no)
						+ "' (comments enabled)";
			} else {
				thankYou[3] = "Buttons displayed: '" + getString(R.string.OK) + "' (comments disabled)";
			}
			// The lines are joined before trimming, so a single non-blank line is enough to keep
			// the custom text.
			String txt = thankYou[0] + thankYou[1] + thankYou[2];
			if (txt.trim().length() == 0) {
				thankYou = loadThankYouRStrings(comments, thankYou);
			}
		} else {
			thankYou = loadThankYouRStrings(comments, thankYou);

		}

		return thankYou;
	}

	/**
	 * Fills and returns the same array with the resource texts for the comments or no-comments
	 * thank-you screen.
	 */
	private String[] loadThankYouRStrings(boolean comments, String[] thankYou) {
		if (comments) {
			thankYou[0] = getString(R.string.thankscommentl1);
			thankYou[1] = getString(R.string.thankscommentl2);
			thankYou[2] = getString(R.string.thankscommentl3);
			thankYou[3] = "Buttons displayed: '" + getString(R.string.yes) + "' & '" + getString(R.string.no)
					+ "' (comments screen enabled)";
		} else {
			thankYou[0] = getString(R.string.thanksnocommentl1);
			thankYou[1] = getString(R.string.thanksnocommentl2);
			thankYou[2] = getString(R.string.thanksnocommentl3);
			thankYou[3] = "Buttons displayed: '" + getString(R.string.OK) + "' (comments screen disabled)";
		}
		return thankYou;
	}

	/**
	 * Pauses the director, the sounds and the GL view together; onResume restarts all three.
	 */
	@Override
	public void onPause() {
		super.onPause();
		CCDirector.sharedDirector().onPause();
		SoundEngine.sharedEngine().pauseSound();
		_glSurfaceView.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		// Completes a link begun in dropboxLink: startOAuth2Authentication leaves the app for the
		// auth flow, and on return authenticationSuccessful is true, so the session is finished
		// here and its token stored for dropboxSessionSetup.
		AndroidAuthSession session = mDropboxApi.getSession();

		if (session.authenticationSuccessful()) {
			try {
				session.finishAuthentication();
				storeAuth(session);

			} catch (IllegalStateException e) {
				toastMsg("Error, unable to authenticate with Dropbox: " + e.getLocalizedMessage());
			}

		}
		CCDirector.sharedDirector().onResume();
		SoundEngine.sharedEngine().resumeSound();
		_glSurfaceView.onResume();
		setFullScreenLayout();
	}

	/**
	 * Tears down in order: overlay, static dialogs, sound engine and director, then the handlers
	 * and timers.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Wrapped because the overlay may already be removed and its fields null.
		try {
			windowManager.removeView(systembarBlocker);
			systembarBlocker = null;
			windowManager = null;
		} catch (Exception e) {
			// do nothing
		}

		// The dialog fields are static, so each is dismissed and nulled here; otherwise they would
		// keep this destroyed activity and its windows referenced.
		if (dialogPasscode != null)
			dialogPasscode.dismiss();
		dialogPasscode = null;
		if (dialogChangePasscode != null)
			dialogChangePasscode.dismiss();
		dialogChangePasscode = null;
		if (dialogDateRange != null)
			dialogDateRange.dismiss();
		dialogDateRange = null;
		if (dialogViewRespones != null)
			dialogViewRespones.dismiss();
		dialogViewRespones = null;
		if (dialogDeleteRespones != null)
			dialogDeleteRespones.dismiss();
		dialogDeleteRespones = null;
		if (dialogResetLauncher != null)
			dialogResetLauncher.dismiss();
		dialogResetLauncher = null;
		if (dialogWelcome != null)
			dialogWelcome.dismiss();
		dialogWelcome = null;
		if (helpWelcome != null)
			helpWelcome.dismiss();
		helpWelcome = null;
		if (FFTCompChkMsg != null)
			FFTCompChkMsg.dismiss();
		FFTCompChkMsg = null;
		if (dialogChangeQuestions != null)
			dialogChangeQuestions.dismiss();
		dialogChangeQuestions = null;
		if (dialogChangeResponse != null)
			dialogChangeResponse.dismiss();
		dialogChangeResponse = null;
		if (dialogLoadQuestions != null)
			dialogLoadQuestions.dismiss();
		dialogLoadQuestions = null;
		if (dialogLogoVideo != null)
			dialogLogoVideo.dismiss();
		dialogLogoVideo = null;
		if (dialogLocation != null)
			dialogLocation.dismiss();
		dialogLocation = null;
		if (dialogRespImgURL != null)
			dialogRespImgURL.dismiss();
		dialogRespImgURL = null;
		if (dialogDropbox != null)
			dialogDropbox.dismiss();
		dialogDropbox = null;
		if (ThankYou.dialogComment != null)
			ThankYou.dialogComment.dismiss();
		ThankYou.dialogComment = null;
		if (dialogChangeThankYou != null)
			dialogChangeThankYou.dismiss();
		dialogChangeThankYou = null;

		// The sounds, effects and shared sound engine are released before the director ends.
		SoundEngine.sharedEngine().realesAllSounds();
		SoundEngine.sharedEngine().realesAllEffects();
		SoundEngine.purgeSharedEngine();
		CCDirector.sharedDirector().end();

		// The repeating messages, video checks and Dropbox timers end with the activity
		if (chkrHandler != null)
			chkrHandler.removeCallbacksAndMessages(null);
		playVideoHandler.removeCallbacksAndMessages(null);
		dropboxUploadCSVMidnight.cancel();
		dropboxUploadCSV.cancel();
		dropboxDeviceConfig.cancel();
		dropboxAppConfig.cancel();
	}

	/**
	 * Shows the compatibility dialog unless one is already up; OK and cancel both clear the flag,
	 * so the next five-minute tick can show it again.
	 */
	private void FFTCompChkMsg() {
		if (!FFTCompChkMsgShowing) {
			FFTCompChkMsgShowing = true;

			FFTCompChkMsg = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT).setTitle("Satisfaction Kiosk - Device Compatibility Checker")
					.setMessage(R.string.compat_msg)
					.setIcon(R.drawable.ic_launcher)
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							FFTCompChkMsgShowing = false;
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog) {
							FFTCompChkMsg.dismiss();
							FFTCompChkMsgShowing = false;
						}

					}).create();

			FFTCompChkMsg.show();

		}

	}

	/**
	 * Builds the Dropbox session with this variant's key pair, or an empty pair for an unknown
	 * variant, and restores a stored token when both preference values are non-empty. storeAuth
	 * writes a marker as the key and the token as the secret, so only the secret is passed on.
	 */
	private AndroidAuthSession dropboxSessionSetup() {

		AppKeyPair appKeyPair;
		switch (appVersion) {

		case FREE:
			appKeyPair = new AppKeyPair(DROPBOX_APP_KEY_FREE, DROPBOX_APP_SECRET_FREE);
			break;
		case FFT:
			appKeyPair = new AppKeyPair(DROPBOX_APP_KEY_FFT, DROPBOX_APP_SECRET_FFT);
			break;
		case SK:
			appKeyPair = new AppKeyPair(DROPBOX_APP_KEY_SF, DROPBOX_APP_SECRET_SF);
			break;
		default:
			appKeyPair = new AppKeyPair("", "");
			break;
		}

		AndroidAuthSession session = new AndroidAuthSession(appKeyPair);
		SharedPreferences prefs = this.getSharedPreferences(DROPBOX_PREFS_NAME, Context.MODE_PRIVATE);
		String key = prefs.getString(DROPBOX_PREFS_KEY, null);
		String secret = prefs.getString(DROPBOX_PREFS_SECRET, null);
		if (key != null && secret != null && key.length() != 0 && secret.length() != 0) {
			session.setOAuth2AccessToken(secret);
		}
		return session;
	}

	/**
	 * Toggles the link: when linked it unlinks and clears the whole prefs file, removing the
	 * stored token; otherwise it starts the OAuth 2 flow, which onResume completes.
	 */
	public void dropboxLink() {
		if (mDropboxApi.getSession().isLinked()) {
			mDropboxApi.getSession().unlink();
			SharedPreferences prefs = this.getSharedPreferences(DROPBOX_PREFS_NAME, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			editor.clear();
			editor.commit();

		} else {
			mDropboxApi.getSession().startOAuth2Authentication(this);
		}
	}

	/**
	 * Starts an upload task only while linked; otherwise the call does nothing. quiet and
	 * overwrite are passed on to DropboxUpload.
	 */
	public void dropboxUpload(String path, File file, Boolean quiet, Boolean overwrite) {
		if (mDropboxApi.getSession().isLinked()) {
			DropboxUpload upload = new DropboxUpload(this, mDropboxApi, path, file, quiet, overwrite);
			upload.execute();
		}
	}

	private void storeAuth(AndroidAuthSession session) {
		// Store the OAuth 2 access token, if there is one.
		String oauth2AccessToken = session.getOAuth2AccessToken();
		if (oauth2AccessToken != null) {
			SharedPreferences prefs = this.getSharedPreferences(DROPBOX_PREFS_NAME, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			// The key holds the marker "oauth2:" and the secret holds the token;
			// dropboxSessionSetup needs both non-empty before it restores the token.
			editor.putString(DROPBOX_PREFS_KEY, "oauth2:");
			editor.putString(DROPBOX_PREFS_SECRET, oauth2AccessToken);
			editor.commit();
		}
	}

	/**
	 * Static so it can run without an activity instance; drawer item 5 shows the stored location,
	 * or Unknown when it is blank. DropboxGetDeviceConfig calls it after a download.
	 */
	public static void updateMenuLocation() {
		Database dB = new Database();
		String location = dB.getSettingString("Location");
		if (location.trim().length() > 0) {
			_menuOptions.set(5, "Device Location: " + location);
		} else {
			_menuOptions.set(5, "Device Location: Unknown");
		}
		drawerAdapter.notifyDataSetChanged();
	}

	/**
	 * Edits the location name, which also names the Dropbox config folder and the CSV file. Save
	 * ignores a blank entry; the field shows Unknown when nothing is stored, and that text is
	 * saved as typed if left unchanged.
	 */
	private void changeLocationDialog() {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View formElementsView = inflater.inflate(R.layout.changelocation_dialog, null, false);
		Database dB = new Database();

		String location = dB.getSettingString("Location");
		if (location.trim().length() == 0) {
			location = "Unknown";
		}
		final EditText locationText = (EditText) formElementsView.findViewById(R.id.locationText);

		locationText.setText(location);
		locationText.setSelection(locationText.getText().length());
		dialogLocation = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT) 
				.setView(formElementsView).setTitle("Device Location")
				.setIcon(android.R.drawable.ic_menu_compass)
				.setPositiveButton("Save", new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int id) {
						Database dB = new Database();
						if (locationText.getText().toString().trim().length() > 0) {
							dB.updateSettingString("Location", locationText.getText().toString());
							updateMenuLocation();
						}
					}

				}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						dialogLocation.dismiss();
					}

				})

				.create();
		dialogLocation.show();
	}

	/**
	 * Runs on the Timer thread. When linked, it exports the current month from its first to its
	 * last day and uploads it; with autoUpload set, outputResponses shows no share chooser and no
	 * empty-range toast.
	 */
	private class DropboxUploadCSVTask extends TimerTask {

		public void run() {
			if (mDropboxApi.getSession().isLinked()) {
				
				// In a 31-day month the range is day 01 to day 31 of that month.
				SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd");
				Calendar cal = Calendar.getInstance();
				cal.set(Calendar.DAY_OF_MONTH, cal.getActualMinimum(Calendar.DAY_OF_MONTH));
				String dateFrom = dateFormatter.format(cal.getTime());
				cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
				String dateTo = dateFormatter.format(cal.getTime());
				outputResponses(dateFrom, dateTo, true);
			}
		}
	}

	private class DropboxGetAppConfigTask extends TimerTask {

		/**
		 * Needs both a linked session and remote admin; mRemoteAdmin is refreshed after each
		 * device-config download.
		 */
		public void run() {
			if (mDropboxApi.getSession().isLinked() && mRemoteAdmin) {
				// On the UI thread, as it may pause the GL view and replace the scene
				runOnUiThread(new Runnable() {
					public void run() {
						DropboxGetAppConfig();
					}
				});
			}
		}
	}

	/**
	 * Unlike the app-config task, this one calls DropboxGetDeviceConfig directly on the Timer
	 * thread; that method posts its own UI update with runOnUiThread.
	 */
	private class DropboxGetDeviceConfigTask extends TimerTask {

		public void run() {
			if (mDropboxApi.getSession().isLinked()) {
				DropboxGetDeviceConfig();
			}
		}
	}

	/**
	 * Downloads this device's <Android ID>.ini from /config/, but is skipped while a response is
	 * being recorded or before any scene runs. Ten seconds later, on the UI thread, the drawer's
	 * location label and mRemoteAdmin are re-read from the database, so they reflect the download
	 * only if it has finished by then.
	 */
	private void DropboxGetDeviceConfig() {

		if (mDropboxApi.getSession().isLinked() && !MainLayer.recordingResponse
				&& CCDirector.sharedDirector().getRunningScene() != null) {

			if (android.provider.Settings.Secure.getString(getContentResolver(),
					android.provider.Settings.Secure.ANDROID_ID) != null) {

				String path = "/config/";
				String filename = Settings.Secure
						.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
				DropboxDownload location = new DropboxDownload(this, mDropboxApi, path, filename + ".ini",
						null, _glSurfaceView);
				location.execute();

				// A one-off Timer for the delayed refresh, separate from the repeating timers.
				Timer timer = new Timer();

				timer.schedule(new TimerTask() {
					public void run() {
						CCDirector.sharedDirector().getActivity().runOnUiThread(new Runnable() {
							public void run() {
							
								updateMenuLocation();
								
								Database dB = new Database();
								if (dB.getSetting("dropboxSync") == 1) {
									mRemoteAdmin = true;
								} else {
									mRemoteAdmin = false;
								}
								
							}
						});
					}
				}, 10000);

			}
		}
	}

	/**
	 * Pulls the location's remote config only while linked, idle on question 1 and with a running
	 * scene. It fetches config.ini, configQ2.ini to configQ9.ini, six button images for each of
	 * the nine slots, the logo and the video, 65 downloads in all, from /config/<location or
	 * unknown>/. Cached textures are evicted first so the new images load.
	 */
	private void DropboxGetAppConfig() {

		if (mDropboxApi.getSession().isLinked() && !MainLayer.recordingResponse
				&& CCDirector.sharedDirector().getRunningScene() != null && MainLayer.currentQuestion == 1) {
			Database dB = new Database();
			String path = dB.getSettingString("Location");
			if (path.trim().length() == 0) {
				path = "unknown";
			}
			path = "/config/" + path + "/";
			DropboxDownload config = new DropboxDownload(this, mDropboxApi, path, "config.ini", null,
					_glSurfaceView);
			config.execute();

			DropboxDownload configQ2 = new DropboxDownload(this, mDropboxApi, path, "configQ2.ini",
					null, _glSurfaceView);
			configQ2.execute();

			DropboxDownload configQ3 = new DropboxDownload(this, mDropboxApi, path, "configQ3.ini",
					null, _glSurfaceView);
			configQ3.execute();

			DropboxDownload configQ4 = new DropboxDownload(this, mDropboxApi, path, "configQ4.ini",
					null, _glSurfaceView);
			configQ4.execute();

			DropboxDownload configQ5 = new DropboxDownload(this, mDropboxApi, path, "configQ5.ini",
					null, _glSurfaceView);
			configQ5.execute();

			DropboxDownload configQ6 = new DropboxDownload(this, mDropboxApi, path, "configQ6.ini",
					null, _glSurfaceView);
			configQ6.execute();

			DropboxDownload configQ7 = new DropboxDownload(this, mDropboxApi, path, "configQ7.ini",
					null, _glSurfaceView);
			configQ7.execute();

			DropboxDownload configQ8 = new DropboxDownload(this, mDropboxApi, path, "configQ8.ini",
					null, _glSurfaceView);
			configQ8.execute();

			DropboxDownload configQ9 = new DropboxDownload(this, mDropboxApi, path, "configQ9.ini",
					null, _glSurfaceView);
			configQ9.execute();

			// Slot 1 images have no suffix and slots 2 to 9 use Q2 to Q9, as in respImg04Q7.png;
			// the texture key is the name without .png.
			String qNum = "";
			for (int q = 1; q < 10; q++) {
				if (q > 1) {
					qNum = "Q" + q;
				}
				for (int i = 1; i < 7; i++) {
					CCTextureCache.sharedTextureCache().removeTexture("respImg0" + i + qNum);
					DropboxDownload buttons = new DropboxDownload(this, mDropboxApi, path, "respImg0" + i
							+ qNum + ".png", "respImg0" + i + qNum, _glSurfaceView);
					buttons.execute();
				}
			}
			DropboxDownload logo = new DropboxDownload(this, mDropboxApi, path, "logo.png", "logoImage",
					_glSurfaceView);
			logo.execute();

			DropboxDownload video = new DropboxDownload(this, mDropboxApi, path, "video.mp4", null,
					_glSurfaceView);
			video.execute();

			
			// recordingResponse is raised around the rebuild, so the guards here and in the config
			// methods skip while the scene is replaced; the GL view is paused during the swap.
			if (!MainLayer.recordingResponse && MainLayer.currentQuestion == 1 && MainLayer.initiated) {
				MainLayer.recordingResponse = true;
                _glSurfaceView.onPause();
				CCDirector.sharedDirector().replaceScene(MainLayer.scene(1, null, 0));
				_glSurfaceView.onResume();
				MainLayer.recordingResponse = false;
            
            }
			// A second rebuild after 90 s gives the downloads time to land; it skips the initiated
			// check but still waits for question 1 and no response in progress.
			Timer timer = new Timer();
			timer.schedule(new TimerTask() {
				public void run() {
					CCDirector.sharedDirector().getActivity().runOnUiThread(new Runnable() {
						public void run() {
							if (!MainLayer.recordingResponse && MainLayer.currentQuestion == 1 ) {
								MainLayer.recordingResponse = true;
				                _glSurfaceView.onPause();
								CCDirector.sharedDirector().replaceScene(MainLayer.scene(1, null, 0));
								_glSurfaceView.onResume();
								MainLayer.recordingResponse = false;
				            
				            }
						}
					});
				}
			}, 90000);
			
		}
	}

	/**
	 * Exports the local configuration to the location folder: config.ini, 54 button images, the
	 * logo and the video with the given overwrite flag, then the raw-resource examples with
	 * overwrite false. After that come the current month's CSV, the device ini, and configQ2.ini
	 * to configQ9.ini for each slot whose ini could be created.
	 */
	private void dropboxUploadConfig(Boolean overwrite) {
		if (mDropboxApi.getSession().isLinked()) {
			Database dB = new Database();
			// createIniFiles(1) prepares config.ini; a false result skips this first group with an
			// error toast, but the device ini and the later slots are still tried.
			if (dB.createIniFiles(1)) {
				String path = dB.getSettingString("Location");
				if (path.trim().length() == 0) {
					path = "unknown";
				}
				path = "/config/" + path + "/";
				if (appVersion == FFT) {
					toastMsg("Uploading config files to: Dropbox/Apps/Friends and Family Test" + path);
				} else
					toastMsg("Uploading config files to: Dropbox/Apps/Satisfaction Kiosk" + path);
				File file = new File(getFilesDir(), "config.ini");
				dropboxUpload(path, file, false, overwrite);
				String qNum = "";
				for (int q = 1; q < 10; q++) {
					if (q > 1) {
						qNum = "Q" + q;
					}
					for (int i = 1; i < 7; i++) {
						File file1 = new File(getFilesDir(), "respImg0" + i + qNum + ".png");
						dropboxUpload(path, file1, false, overwrite);
					}
				}
				File file1 = new File(getFilesDir(), "logo.png");
				dropboxUpload(path, file1, false, overwrite);

				// The video is taken from the external files directory, where changeVideo saves
				// it.
				File file2 = new File(getExternalFilesDir(null), "/video.mp4");
				dropboxUpload(path, file2, false, overwrite);

				// Raw resources are looked up by name at run time; each one is copied into the
				// cache under its upload name and sent with overwrite false.
				int rawID = getResources().getIdentifier("example_btn", "raw", getPackageName());
				CopyRawFileToCache(rawID, "respImg01.png");
				File file3 = new File(getCacheDir(), "respImg01.png");
				dropboxUpload(path, file3, false, false);

				rawID = getResources().getIdentifier("example_logo", "raw", getPackageName());
				CopyRawFileToCache(rawID, "logo.png");
				File file4 = new File(getCacheDir(), "logo.png");
				dropboxUpload(path, file4, false, false);

				rawID = getResources().getIdentifier("example_video", "raw", getPackageName());
				CopyRawFileToCache(rawID, "video.mp4");
				File file5 = new File(getCacheDir(), "video.mp4");
				dropboxUpload(path, file5, false, false);

				SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd"); 
				Calendar cal = Calendar.getInstance();
				cal.set(Calendar.DAY_OF_MONTH, cal.getActualMinimum(Calendar.DAY_OF_MONTH));
				String dateFrom = dateFormatter.format(cal.getTime());
				cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
				String dateTo = dateFormatter.format(cal.getTime());
				outputResponses(dateFrom, dateTo, true);

			} else
				toastMsg("An error occured uploading config files");

			if (createDeviceConfigIni()) {
				uploadDeviceConfigIni();
			}

			for (int qID = 2; qID < 10; qID++) {
				if (dB.createIniFiles(qID)) {
					String path = dB.getSettingString("Location");
					if (path.trim().length() == 0) {
						path = "unknown";
					}
					path = "/config/" + path + "/";
					File file = new File(getFilesDir(), "configQ" + qID + ".ini");
					dropboxUpload(path, file, false, overwrite);
				}
			}
		}
	}

	/**
	 * Dropbox settings: a link switch, a remote-admin switch, and upload and download buttons that
	 * are enabled only while linked. Each control re-checks the session and turns the whole panel
	 * off when it finds the session unlinked.
	 */
	private void dropboxDialog() {
		Database dB = new Database();
		String appName;
		if (appVersion == FFT) {
			appName = "Friends and Family Test";
		} else {
			appName = "Satisfaction Kiosk";
		}

		String deviceID = "UNKNOWN_ID";
		if (android.provider.Settings.Secure.getString(getContentResolver(),
				android.provider.Settings.Secure.ANDROID_ID) != null) {
			deviceID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		}

		String location = dB.getSettingString("Location");
		if (location.trim().length() == 0) {
			location = "Unknown";
		}

		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View formElementsView = inflater.inflate(R.layout.dropboxconfig_dialog, null, false); 

		final Switch dropboxSwitch = (Switch) formElementsView.findViewById(R.id.switchDropbox);
		final Switch remoteAdminChk = (Switch) formElementsView.findViewById(R.id.switchDropBoxSync);
		final Button uploadBtn = (Button) formElementsView.findViewById(R.id.btn_DropboxUpload);
		final Button downloadBtn = (Button) formElementsView.findViewById(R.id.btn_DropboxDownload);
		final TextView remoteAdminInfo = (TextView) formElementsView.findViewById(R.id.dropboxDownloadInfo);
		final TextView uploadInfo = (TextView) formElementsView.findViewById(R.id.dropboxUploadInfo);

		String infoText = "Dropbox Intergration automatically uploads responses as a CSV file to the following folder within your chosen Dropbox account:\n\n.../Apps/"
				+ appName + "/";

		uploadInfo.setText(infoText);

		infoText = "Remote Admin stores the app config files in your Dropbox account allowing you to remotely alter text and graphics from the config.ini file. This Android device will automatically download config updates every 10 minutes (or you can force an upload/download using the buttons below).  These config files are stored in a folder based on the location name, currently:\n\n.../Apps/"
				+ appName + "/config/" + location + "/ \n\n"

				+ "You can also remotely change the location name of this device by editing the following config ID file:\n\n.../Apps/"
				+ appName + "/config/" + deviceID + ".ini"

				+ "\n\nTo help you get started, click the buttons below to upload/download current configuration data to/from your Dropbox account (including some example images).";

		remoteAdminInfo.setText(infoText);

		if (mDropboxApi.getSession().isLinked()) {
			dropboxSwitch.setChecked(true);
		} else {
			dropboxSwitch.setChecked(false);
			remoteAdminChk.setEnabled(false);
			uploadBtn.setEnabled(false);
			downloadBtn.setEnabled(false);
		}
		if (dB.getSetting("dropboxSync") == 1) {
			remoteAdminChk.setChecked(true);
		} else {
			remoteAdminChk.setChecked(false);
		}

		// Held in an array so that a cancelled timer can be replaced by a new one
		final Timer[] uploadDeviceConfigIniTask = { new Timer() };

		dropboxSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Acts only when the switch and the link state differ, so setting the switch to
				// match the current state does not link or unlink again.
				if (isChecked != mDropboxApi.getSession().isLinked()) {
					dropboxLink();
				}
				if (isChecked) {
					remoteAdminChk.setEnabled(true);
					uploadBtn.setEnabled(true);
					downloadBtn.setEnabled(true);
					// After linking, the device ini is uploaded a minute later, on the UI thread,
					// and only if the session is linked by then; a remote-admin toggle before that
					// cancels this timer and uploads at once.
					uploadDeviceConfigIniTask[0].schedule(new TimerTask() {
						public void run() {
							CCDirector.sharedDirector().getActivity().runOnUiThread(new Runnable() {
								public void run() {
									if (createDeviceConfigIni()) {
										if (mDropboxApi.getSession().isLinked()) {
											uploadDeviceConfigIni();
										}
									}
								}
							});
						}
					}, 60000);
				} else {
					// Unlinking also turns remote admin off and stores dropboxSync 0.
					mRemoteAdmin = false;
					Database dB = new Database();
					dB.updateSetting("dropboxSync", 0);
					remoteAdminChk.setEnabled(false);
					remoteAdminChk.setChecked(false);
					uploadBtn.setEnabled(false);
					downloadBtn.setEnabled(false);
				}
			}
		});

		remoteAdminChk.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (mDropboxApi.getSession().isLinked()) {
					if (isChecked) {

						mRemoteAdmin = true;
						Database dB = new Database();
						dB.updateSetting("dropboxSync", 1);
						// Turning remote admin on downloads the location config and then uploads
						// the local one with overwrite false.
						DropboxGetAppConfig();
						dropboxUploadConfig(false);

					} else {
						mRemoteAdmin = false;
						Database dB = new Database();
						dB.updateSetting("dropboxSync", 0);
					}
					// A cancelled Timer cannot take new tasks, so a fresh one replaces it in the
					// array.
					uploadDeviceConfigIniTask[0].cancel();
					uploadDeviceConfigIniTask[0] = new Timer();
					// upload the device config file
					if (createDeviceConfigIni()) {
						uploadDeviceConfigIni();
					}
				} else {
					dropboxSwitch.setChecked(false);
					remoteAdminChk.setChecked(false);
					remoteAdminChk.setEnabled(false);
					uploadBtn.setEnabled(false);
					downloadBtn.setEnabled(false);
				}
			}
		});

		uploadBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mDropboxApi.getSession().isLinked()) {
					toastMsg("Uploading config data files to Dropbox...");
					dropboxUploadConfig(true);
				} else {
					dropboxSwitch.setChecked(false);
					remoteAdminChk.setChecked(false);
					remoteAdminChk.setEnabled(false);
					uploadBtn.setEnabled(false);
					downloadBtn.setEnabled(false);
				}
			}
		});

		downloadBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mDropboxApi.getSession().isLinked()) {
					toastMsg("Obtaining remote config data files from Dropbox...");
					// Download forces both config fetches now; the app-config fetch still runs
					// only when idle on question 1.
					DropboxGetDeviceConfig();
					DropboxGetAppConfig();
					dialogDropbox.dismiss();
					drawerLayout.closeDrawer(linearLayout);
				} else {
					dropboxSwitch.setChecked(false);
					remoteAdminChk.setChecked(false);
					remoteAdminChk.setEnabled(false);
					uploadBtn.setEnabled(false);
					downloadBtn.setEnabled(false);
				}
			}
		});

		dialogDropbox = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT).setView(formElementsView)
				.setTitle("Dropbox").setIcon(R.drawable.dropbox)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialogDropbox.dismiss();

					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						dialogDropbox.dismiss();
					}
				}).create();
		dialogDropbox.show();
	}

	/**
	 * Writes <Android ID>.ini to app-private storage: a header naming the device model, then
	 * Location= Ward A (or Unknown) and RemoteAdmin= TRUE or FALSE, with CRLF line breaks. Returns
	 * false when there is no Android ID or when any write fails.
	 */
	private boolean createDeviceConfigIni() {

		String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

		try {
			if (androidId != null) {

				String writeString;
				String filename = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

				FileOutputStream file = openFileOutput(filename + ".ini", Context.MODE_PRIVATE);
				OutputStreamWriter outputWriter = new OutputStreamWriter(file);

				writeString = "[Device Settings for " + android.os.Build.MODEL + "]\r\n";
				outputWriter.write(writeString);
				Database dB = new Database();

				String location = dB.getSettingString("Location");
				if (location.trim().length() > 0) {
					writeString = "Location= " + dB.getSettingString("Location");
				} else
					writeString = "Location= Unknown";

				outputWriter.write(writeString);

				writeString = "\r\n";
				outputWriter.write(writeString);

				int dropboxSync = dB.getSetting("dropboxSync");
				if (dropboxSync == 1)
					writeString = "RemoteAdmin= TRUE";
				else
					writeString = "RemoteAdmin= FALSE";

				outputWriter.write(writeString);

				outputWriter.flush();
				outputWriter.close();
				file.flush();
				file.close();
				return true;
			} else
				return false;
		} catch (Exception error) {
			Log.e("Error", "DB output writer location config error", error);
			try {
				return false;
			} catch (Exception error2) {
			}
		}
		return false;
	}

	/**
	 * Re-creates the ini, then uploads it to /config/ with overwrite, so the remote copy follows
	 * the local settings; each failure is reported as a toast.
	 */
	private void uploadDeviceConfigIni() {
		if (createDeviceConfigIni()) {

			if (android.provider.Settings.Secure.getString(getContentResolver(),
					android.provider.Settings.Secure.ANDROID_ID) != null) {

				String path = "/config/";
				String filename = Settings.Secure
						.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
				toastMsg("Updating device ID file " + filename + ".ini");
				File file1 = new File(getFilesDir(), filename + ".ini");
				dropboxUpload(path, file1, false, true);

			} else
				toastMsg("Error, device has no Android ID!");
		} else
			toastMsg("An error occured creating device ID file");
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Opening the drawer pauses the GL view and asks for the passcode; closing it resumes the GL
	 * view, clears correctPassword so the next opening asks again, and restores fullscreen.
	 */
	DrawerLayout.DrawerListener drawerListener = new DrawerLayout.DrawerListener() {

		@Override
		public void onDrawerClosed(View drawerView) {
			_glSurfaceView.onResume();
			correctPassword = false;
			setFullScreenLayout();
		}

		@Override
		public void onDrawerOpened(View drawerView) {
			_glSurfaceView.onPause();
			passcodeDialog();
		}

		@Override
		public void onDrawerSlide(View drawerView, float slideOffset) {

		}

		@Override
		public void onDrawerStateChanged(int newState) {

		}
	};

	/**
	 * Copies a raw resource into the cache directory in 1 KB chunks; an IOException is printed and
	 * the copy stops where it was.
	 */
	private void CopyRawFileToCache(int rawID, String saveAs) {

		InputStream inputStream = this.getResources().openRawResource(rawID);

		FileOutputStream outputStream;
		File file = new File(this.getCacheDir(), saveAs);

		try {
			outputStream = new FileOutputStream(file);

			int readCount = 0;

			byte[] _buff = new byte[1024];

			while ((readCount = inputStream.read(_buff)) != -1) {
				outputStream.write(_buff, 0, readCount);
			}
			
			inputStream.close();
			outputStream.flush();
			outputStream.close();

		} catch (IOException e) {

			e.printStackTrace();
		}

	}
	
	/**
	 * Menu taps run only after a correct passcode; the item is unchecked either way, so no
	 * selection stays highlighted.
	 */
	private class DrawerItemClickListener implements ListView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int selected, long id) {
			if (correctPassword)
				runSelected(selected);
			drawerList.setItemChecked(selected, false);
		}
	}
	
	/**
	 * A tap on the playing video stops it and restarts the idle clock.
	 */
	View.OnClickListener videoLayoutListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (videoPlaying) {
				stopVideo();
			}
		}
	};

	/**
	 * Starts the idle video when it is enabled, not already playing, and no touch has been
	 * recorded for the delay. Example: a delay of 15 gives a wait of 900000 ms, so with one poll a
	 * minute the video starts on the first poll more than 15 minutes after lastClickTime. The GL
	 * view is hidden while the video plays.
	 */
	private void playVideo() {
		Database dB = new Database();
		if (dB.getSetting("videoEnabled") == 1 && !videoPlaying) {
						
			int videoDelay = dB.getSetting("videoDelay");
			if (videoDelay < 1 || videoDelay > 60) {
				videoDelay = 15;
			}
			
			Calendar now = Calendar.getInstance();
			long timeClick = lastClickTime.getTimeInMillis();
			long timeNow = now.getTimeInMillis();
			long wait = 60000 * videoDelay;

			if ((timeNow - timeClick) > wait) {
				videoPlaying = true;
				videoView.setVisibility(View.VISIBLE);
				videoLayout.setVisibility(View.VISIBLE);
				content_frame.setVisibility(View.GONE);
				_glSurfaceView.setVisibility(View.GONE);

				File path = getExternalFilesDir(null);

				// Plays video.mp4 from the external files directory, where changeVideo saves its
				// download.
				videoView.setVideoPath(path.getPath() + "/video.mp4");
				videoView.requestFocus();
				videoView.start();

			}
		}
	}

	/**
	 * Resets the idle clock so playVideo waits a full delay again, then swaps the GL view back in.
	 */
	private void stopVideo() {
		lastClickTime = Calendar.getInstance();
		videoPlaying = false;
		videoView.stopPlayback();
		videoView.setVisibility(View.GONE);
		videoLayout.setVisibility(View.GONE);
		content_frame.setVisibility(View.VISIBLE);
		_glSurfaceView.setVisibility(View.VISIBLE);

	}

	/**
	 * The video plays once per idle period; on completion the kiosk returns to the questions.
	 */
	MediaPlayer.OnCompletionListener videoCompletionListener = new MediaPlayer.OnCompletionListener() {
		public void onCompletion(MediaPlayer mp) {
			stopVideo();
		}
	};

	/**
	 * Returning true marks the error as handled, so no completion callback follows it.
	 */
	MediaPlayer.OnErrorListener videoErrorListener = new MediaPlayer.OnErrorListener() {
		public boolean onError(MediaPlayer mp, int what, int extra) {
			stopVideo();
			toastMsg("Error, unable to play video!");
			return true;
		}
	};

	/**
	 * Static entry point for recording a touch; it only resets the idle clock that playVideo
	 * reads.
	 */
	public static void clickDetected() {
		lastClickTime = Calendar.getInstance();
	}

}
