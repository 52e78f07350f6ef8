/*
 * Raises every audio stream to its maximum behind a timed progress dialog, and puts the streams
 * back to the levels read at launch, with one image button toggling between the two. A worker
 * thread posts tick messages to ProgressHandler on the main thread, and when the dialog reaches
 * 100 the handler applies the volume change, swaps the button image and shows a rating prompt. On
 * API 23 and up the streams changed depend on the current Do Not Disturb interruption filter, and
 * a SecurityException sends the user to the notification-policy settings. Launch-time volumes are
 * written back in onDestroy. StartApp and AdMob ads are loaded after a GDPR consent check,
 * alongside cross-link buttons, a privacy menu item and an exit dialog.
 */
package com.dalbevia.soundbooster;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.startapp.sdk.ads.splash.SplashConfig;
import com.startapp.sdk.adsbase.StartAppAd;
import com.startapp.sdk.adsbase.StartAppSDK;

import unnamed.GdprRegion;

/**
 * Shared state lives in public fields: the saved and max volume sets are each read once in
 * onCreate, and volumeBoosted selects which progress run the next button click starts.
 */
public class SoundBooster extends Activity {
	
	// Audio Manager
    public AudioManager audioManager;
    
	// Max volumes
    public int maxAlarm;
    /**
     * Together with maxAlarm, filled by readMaxVolumes from AudioManager.getStreamMaxVolume; these
     * device-specific caps are the targets that the maximize methods write.
     */
    public int maxDtmf;
    public int maxMusic;
    public int maxNotification;
    public int maxRing;
    public int maxSystem;
    public int maxVoiceCall;

	
	// Progress dialog stuff
    public Handler progressHandler;
	/**
	 * Created anew on each boost; the worker thread reads its progress and dismisses it from off
	 * the main thread.
	 */
	public ProgressDialog boostDialog;
	public Thread boostThread;
	/**
	 * Restore counterparts of boostDialog and boostThread, used the same way by
	 * startRestoreProgress.
	 */
	public ProgressDialog restoreDialog;
	public Thread restoreThread;
	
	// Saved volumes from the start of the app
	public int savedAlarm;
	/**
	 * These and savedAlarm are captured once in onCreate, before any boost, so a restore returns
	 * each stream to its level at launch rather than to its level when the boost was pressed.
	 */
	public int savedDtmf;
	public int savedMusic;
	public int savedNotification;
	public int savedRing;
	public int savedSystem;
	public int savedVoiceCall;
	
	// Audio stream types
	public int alarmStream;
	/**
	 * Copies of the AudioManager stream constants, passed to each getStreamVolume,
	 * getStreamMaxVolume and setStreamVolume call.
	 */
	public int dtmfStream;
	public int musicStream;
	public int notificationStream;
	public int ringStream;
	public int systemStream;
	public int voiceCallStream;
	
	// Volume button
	public ImageButton volumeButton;
	
	// Action message
	public TextView actionMessage;
	
	// Volume state which will be either boosted or restored
	public boolean volumeBoosted;
	
	// Preferences
	public SharedPreferences prefs;
	
	// Cross-link package
	public String carKeyPackage;
	/**
	 * Assigned in onCreate and checked again on each click of the Bass Booster button, so
	 * installing the package while the activity is open is noticed.
	 */
	public String bassBoosterPackage;

	/**
	 * Holds the activity itself so anonymous listeners can build dialogs and toasts, where this
	 * would refer to the listener.
	 */
	public Context context;

    /**
     * One instance is shared by every showAd and loadAd call, so each ad shown is the one loaded
     * by the previous loadAd.
     */
    public StartAppAd startAppAd;

	/**
	 * Runs before onCreate on the main thread, so the no-argument Handler attaches to the main
	 * looper and ProgressHandler may touch views.
	 */
	public SoundBooster() {
		
		// Create a new progress handler
        progressHandler = new ProgressHandler();
        
        // Set stream types
		alarmStream = AudioManager.STREAM_ALARM;
		dtmfStream = AudioManager.STREAM_DTMF;
		musicStream = AudioManager.STREAM_MUSIC;
		notificationStream = AudioManager.STREAM_NOTIFICATION;
		ringStream = AudioManager.STREAM_RING;
		systemStream = AudioManager.STREAM_SYSTEM;
		voiceCallStream = AudioManager.STREAM_VOICE_CALL;

		// Set context
		context = this;

        // StartApp ads
        startAppAd = new StartAppAd(this);

	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The consent check runs first: it either starts ads at once or shows the consent dialog,
		// which loads them only after a button is pressed.
		super.onCreate(savedInstanceState);

        // Check GDPR consent and load StartApp ads
        checkGdprAndLoadAds(savedInstanceState, null);

		// Must come before every findViewById below, which would otherwise return null.
		setContentView(R.layout.sound_booster_main);

		// Initialize the Mobile Ads Library.
		MobileAds.initialize(this, new OnInitializationCompleteListener() {
			@Override
			public void onInitializationComplete(InitializationStatus initializationStatus) {
			}
		});

		// Get the banner ad
		AdView mAdView = findViewById(R.id.adView);

		// Create a new AdRequest
		AdRequest adRequest = new AdRequest.Builder()
		.build();

		// Start loading the ad in the background.
		mAdView.loadAd(adRequest);
		
		// Get the volume button
		volumeButton = findViewById(R.id.volumeButton);
		
		// Set default volume button image
		volumeButton.setImageResource(R.drawable.boost_off);
		
		// Action message text view
		actionMessage = findViewById(R.id.txt_action_msg);
		
		// Get shared preferences
		prefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);
		
		// Set the CarKey package name
		carKeyPackage = "com.dalbevia.carkey";
		
		// Set the Bass Booster package name
		bassBoosterPackage = "com.dalbevia.bassbooster";
		
		/*
		 * Check CarKey installed
		 */
		
		try {
			
			// Throws if CarKey is not installed
			getPackageManager().getApplicationInfo(carKeyPackage, 0);
			
			// Records that the package was installed once, so that after it is uninstalled the
			// button is removed instead of offering an install.
			if (!prefs.getBoolean("carKeyWasInstalled", false)) {
				
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("carKeyWasInstalled", true);
				editor.commit();
			}
			
			// With the app present the cross-link button is taken out of its parent layout
			// entirely.
			View btn = findViewById(R.id.btnCarKey);
			((ViewManager)btn.getParent()).removeView(btn);
			
		} catch (PackageManager.NameNotFoundException e) {
			
			// CarKey is not installed .... add popup menu to ask for CarKey installation
			if (!prefs.getBoolean("carKeyWasInstalled", false)) {
				
				// Reached only when the package is missing and has never been seen installed; each
				// click builds a fresh prompt.
				findViewById(R.id.btnCarKey).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						
						AlertDialog.Builder builder = new AlertDialog.Builder(context);
						builder.setMessage("CarKey is not installed on your device. Would you like to install it now?")
								.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
									
									public void onClick(DialogInterface dialog, int id) {
										// Opens the cross_link URL only if some activity can
										// handle it (see openUrl).
										openUrl(getResources().getString(R.string.cross_link));
									}
								})
								.setNegativeButton("Not now", new DialogInterface.OnClickListener() {
									
									public void onClick(DialogInterface dialog, int id) {
										// Declining the install shows the currently loaded
										// StartApp ad and starts loading the next one.
										showAdAndLoadNext();
									}

								});
						// Create the AlertDialog object and show it
						builder.create().show();
					}
				});
			} else {
				// The package was installed earlier but is gone now, so the button is removed
				// rather than offering an install.
				View btn = findViewById(R.id.btnCarKey);
				((ViewManager)btn.getParent()).removeView(btn);
			}
		}
		
		/*
		 * Check Bass Booster installed
		 */
		
		findViewById(R.id.btnBassBooster).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				
				// Check the package
				boolean bbInstalled = false;
				
				try {
					// getApplicationInfo throws NameNotFoundException when the package is absent,
					// which leaves bbInstalled false.
					getPackageManager().getApplicationInfo(bassBoosterPackage, 0);
					bbInstalled = true;
				} catch (PackageManager.NameNotFoundException e) {
					// the package does not exist
				}
				
				if (bbInstalled) {
					// Launches the installed app through its own launcher entry.
					Intent launchIntent = getPackageManager()
							.getLaunchIntentForPackage(bassBoosterPackage);
					startActivity(launchIntent);
				} else {
					// Package missing: offer the bassbooster URL, or an ad when the user declines.
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					builder.setMessage("Bass Booster is not installed on your device. Would you like to install it now?")
							.setPositiveButton("Yes", new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog, int id) {
									openUrl(getResources().getString(R.string.bassbooster));
								}
							})
							.setNegativeButton("Not now", new DialogInterface.OnClickListener() {
								
								public void onClick(DialogInterface dialog, int id) {
									showAdAndLoadNext();
								}

							});
					// Create the AlertDialog object and show it
					builder.create().show();
				}
			}
		});
		
		// Get the audio manager
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		
		// Save the current volumes
		saveCurrentVolumes();
		
		// Read the max volumes for every stream type
		readMaxVolumes();
		
	}
	
	/**
	 * Inflates the menu resource holding the privacy item handled in onOptionsItemSelected.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu, menu);
        return super.onCreateOptionsMenu(menu);
	}
	
	/**
	 * Puts the launch-time volumes back whether or not a boost is active, so leaving the activity
	 * never leaves the streams at maximum.
	 */
	@Override
	public void onDestroy() {
		// Restore the volumes
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			restoreVolumes();
		} else {
			// Restore the volumes for DO NOT DISTURB MODE
			restoreVolumesForDnd();
		}
		
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.item_privacy:
                // Opens the privacy screen as a separate activity; returning true marks the item
                // as handled.
                startActivity(new Intent(this, PrivacyActivity.class));
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
	
	@Override
	public void onPause() {
		// StartApp needs these lifecycle calls to track the activity.
		super.onPause();
		// Pause StartApp ads
        startAppAd.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Resume StartApp ads
        startAppAd.onResume();
	}
	
	public final void startBoostProgress() {
        // Each run builds a new dialog with progress 0 of 100; it cannot be cancelled, so Back
        // cannot close it during the run.
        boostDialog = new ProgressDialog(this);
        boostDialog.setTitle(getResources().getString(R.string.progress_dialog_title));
        boostDialog.setMessage(getResources().getString(R.string.progress_dialog_message));
        boostDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        boostDialog.setProgress(0);
        boostDialog.setMax(100);
        boostDialog.setCancelable(false);
        boostDialog.show();
        
        // Interrupting a still-running earlier thread throws InterruptedException out of its
        // sleep, and the catch ends that loop, so two threads never tick the same dialog.
        if (boostThread != null) {
            if (boostThread.isAlive()) {
                boostThread.interrupt();
            }
        }
        
        // Thread
        try {
            // Blocks the main thread for 50 ms before starting the new worker.
            Thread.sleep(50);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        boostThread = new Thread(new Runnable() {

            @Override
            public void run() {

                try {
                    // The loop ends once it has seen the UI thread take the dialog to its max of
                    // 100 and has sent the completion message. Each pass queues one tick of +1, so
                    // a boost takes about 100 × 30 ms ≈ 3 s before any volume changes.
                    while(true) {
                        Thread.sleep(30);

                        // Advance the boost progress on the UI thread
                        Message msg = Message.obtain();
                        // arg1 4 is the boost tick code in ProgressHandler, which adds 1 to
                        // boostDialog.
                        msg.arg1 = 4;
                        progressHandler.sendMessage(msg);

                        // The worker only reads progress; the increments happen later on the main
                        // thread, so a few extra ticks may be queued before 100 is seen, and
                        // ProgressBar keeps the value clamped at its max.
                        if(boostDialog.getProgress() == boostDialog.getMax()) {
                            boostDialog.dismiss();

                            Message msg1 = Message.obtain();
                            // arg1 1 makes the handler apply the boost and show the rating prompt
                            // on the main thread.
                            msg1.arg1 = 1;
                            progressHandler.sendMessage(msg1);
                            break;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        });
        boostThread.start();

    }
	
	public final void startRestoreProgress() {
        // Same dialog setup as the boost run, with a new restoreDialog each time.
        restoreDialog = new ProgressDialog(this);
        restoreDialog.setTitle(getResources().getString(R.string.progress_dialog_title));
        restoreDialog.setMessage(getResources().getString(R.string.progress_dialog_message));
        restoreDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        restoreDialog.setProgress(0);
        restoreDialog.setMax(100);
        restoreDialog.setCancelable(false);
        restoreDialog.show();
        
        // Stops an earlier restore worker still running, for the same reason as in
        // startBoostProgress.
        if (restoreThread != null) {
            if (restoreThread.isAlive()) {
                restoreThread.interrupt();
            }
        }
        
        // Thread
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        restoreThread = new Thread(new Runnable() {

            @Override
            public void run() {

                try {
                    while(true) {
                        // 25 ms per tick, so a restore run takes about 100 × 25 ms ≈ 2.5 s before
                        // volumes change.
                        Thread.sleep(25);
                        
                        Message msg = Message.obtain();
                        // arg1 3 is the restore tick code; each adds 1 to restoreDialog on the
                        // main thread.
                        msg.arg1 = 3;
                        progressHandler.sendMessage(msg);

                        if(restoreDialog.getProgress() == restoreDialog.getMax()) {
                            restoreDialog.dismiss();

                            Message msg1 = Message.obtain();
                            // arg1 2 makes the handler write the saved volumes back and show the
                            // restore prompt.
                            msg1.arg1 = 2;
                            progressHandler.sendMessage(msg1);
                            break;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        });
        restoreThread.start();

    }
	
	/**
	 * Called once at the end of onCreate, after audioManager is assigned; the caps differ by
	 * device and by stream.
	 */
	public final void readMaxVolumes() {
        maxAlarm = audioManager.getStreamMaxVolume(alarmStream);
        maxDtmf = audioManager.getStreamMaxVolume(dtmfStream);
        maxMusic = audioManager.getStreamMaxVolume(musicStream);
        maxNotification = audioManager.getStreamMaxVolume(notificationStream);
        maxRing = audioManager.getStreamMaxVolume(ringStream);
        maxSystem = audioManager.getStreamMaxVolume(systemStream);
        maxVoiceCall = audioManager.getStreamMaxVolume(voiceCallStream);
    }
	
	/**
	 * Called in onCreate before readMaxVolumes, so the snapshot is the level of each stream before
	 * the app changes anything.
	 */
	public final void saveCurrentVolumes() {
        savedAlarm = audioManager.getStreamVolume(alarmStream);
        savedDtmf = audioManager.getStreamVolume(dtmfStream);
        savedMusic = audioManager.getStreamVolume(musicStream);
        savedNotification = audioManager.getStreamVolume(notificationStream);
        savedRing = audioManager.getStreamVolume(ringStream);
        savedSystem = audioManager.getStreamVolume(systemStream);
        savedVoiceCall = audioManager.getStreamVolume(voiceCallStream);
    }
	
	/**
	 * Flags 0 change each volume without showing the system volume panel or playing a sound.
	 */
	public final void maximizeVolumes() {
		try {
	        audioManager.setStreamVolume(alarmStream, maxAlarm, 0);
	        audioManager.setStreamVolume(dtmfStream, maxDtmf, 0);
	        audioManager.setStreamVolume(musicStream, maxMusic, 0);
	        audioManager.setStreamVolume(notificationStream, maxNotification, 0);
	        audioManager.setStreamVolume(ringStream, maxRing, 0);
	        audioManager.setStreamVolume(systemStream, maxSystem, 0);
	        audioManager.setStreamVolume(voiceCallStream, maxVoiceCall, 0);

	    } catch (SecurityException ex) {
			// Request Do not disturb mode access
			requestDndAccess();
	    }
    }
	
	/**
	 * Chooses the streams by the current interruption filter: ALL raises all seven through
	 * maximizeVolumes, ALARMS and PRIORITY raise alarm, music and voice call, NONE raises only
	 * music and voice call, and any other value changes nothing.
	 */
	@TargetApi(Build.VERSION_CODES.M)
    public void maximizeVolumesForDnd() {
        
		// Adjust the volumes according to the current Do not disturb mode
        int filter = ((NotificationManager) context.getSystemService(NOTIFICATION_SERVICE)).getCurrentInterruptionFilter();
        switch (filter) {
			case NotificationManager.INTERRUPTION_FILTER_ALL:
				maximizeVolumes();
				break;
			case NotificationManager.INTERRUPTION_FILTER_ALARMS:
				Toast.makeText(context,
						"DO NOT DISTURB MODE ALARM ONLY DETECTED: Maximizing alarm volume.",
						Toast.LENGTH_LONG).show();
				// These direct setStreamVolume calls are outside the try of maximizeVolumes, so no
				// access request follows if one throws.
				audioManager.setStreamVolume(alarmStream, maxAlarm, 0);
				audioManager.setStreamVolume(musicStream, maxMusic, 0);
				audioManager.setStreamVolume(voiceCallStream, maxVoiceCall, 0);
				break;
			case NotificationManager.INTERRUPTION_FILTER_PRIORITY:
				Toast.makeText(context,
						"DO NOT DISTURB MODE ALARM ONLY DETECTED: Maximizing alarm volume.",
						Toast.LENGTH_LONG).show();
				audioManager.setStreamVolume(alarmStream, maxAlarm, 0);
				audioManager.setStreamVolume(musicStream, maxMusic, 0);
				audioManager.setStreamVolume(voiceCallStream, maxVoiceCall, 0);
				break;
			case NotificationManager.INTERRUPTION_FILTER_NONE:
				Toast.makeText(context,
						"DO NOT DISTURB MODE DETECTED: Maximizing only music and voice call volume.",
						Toast.LENGTH_LONG).show();
				audioManager.setStreamVolume(musicStream, maxMusic, 0);
				audioManager.setStreamVolume(voiceCallStream, maxVoiceCall, 0);
				break;
			default:
				break;
		}
	}
	
	/**
	 * Writes each saved launch-time level back, in the reverse of the order maximizeVolumes uses.
	 */
	public final void restoreVolumes() {
		try {
        
			audioManager.setStreamVolume(musicStream, savedMusic, 0);
	        audioManager.setStreamVolume(voiceCallStream, savedVoiceCall, 0);
	        audioManager.setStreamVolume(ringStream, savedRing, 0);
	        audioManager.setStreamVolume(notificationStream, savedNotification, 0);
	        audioManager.setStreamVolume(systemStream, savedSystem, 0);
	        audioManager.setStreamVolume(dtmfStream, savedDtmf, 0);
	        audioManager.setStreamVolume(alarmStream, savedAlarm, 0);

	    } catch (SecurityException ex) {
			// Request Do not disturb mode access
			requestDndAccess();
	    }
    }
	
	// Restore the volumes for DO NOT DISTURB MODE
    public void restoreVolumesForDnd() {

        // Adjust the volumes according to the current Do not disturb mode
        int filter = ((NotificationManager) context.getSystemService(NOTIFICATION_SERVICE)).getCurrentInterruptionFilter();
        // Mirrors maximizeVolumesForDnd stream for stream: ALL restores all seven, ALARMS and
        // PRIORITY restore alarm, music and voice call, NONE restores music and voice call, any
        // other filter restores nothing.
        switch (filter) {
            case NotificationManager.INTERRUPTION_FILTER_ALL:
                restoreVolumes();
                break;
            case NotificationManager.INTERRUPTION_FILTER_ALARMS:
                Toast.makeText(context,
                        "DO NOT DISTURB MODE ALARM ONLY DETECTED: Restoring alarm volume.",
                        Toast.LENGTH_LONG).show();
                audioManager.setStreamVolume(alarmStream, savedAlarm, 0);
                Toast.makeText(context,
                        "DO NOT DISTURB MODE DETECTED: Restoring music and voice call volume.",
                        Toast.LENGTH_LONG).show();
                audioManager.setStreamVolume(musicStream, savedMusic, 0);
                audioManager.setStreamVolume(voiceCallStream, savedVoiceCall, 0);
                break;

            case NotificationManager.INTERRUPTION_FILTER_PRIORITY:
                Toast.makeText(context,
                        "DO NOT DISTURB MODE ALARM ONLY DETECTED: Restoring alarm volume.",
                        Toast.LENGTH_LONG).show();
                audioManager.setStreamVolume(alarmStream, savedAlarm, 0);
                Toast.makeText(context,
                        "DO NOT DISTURB MODE DETECTED: Restoring music and voice call volume.",
                        Toast.LENGTH_LONG).show();
                audioManager.setStreamVolume(musicStream, savedMusic, 0);
                audioManager.setStreamVolume(voiceCallStream, savedVoiceCall, 0);
                break;

            case NotificationManager.INTERRUPTION_FILTER_NONE:
                Toast.makeText(context,
                        "DO NOT DISTURB MODE DETECTED: Restoring music and voice call volume.",
                        Toast.LENGTH_LONG).show();
                audioManager.setStreamVolume(musicStream, savedMusic, 0);
                audioManager.setStreamVolume(voiceCallStream, savedVoiceCall, 0);
                break;
            default:
                break;
        }
    }
	
	/**
	 * Dispatches on msg.arg1, the only field the workers set: 1 boost finished, 2 restore
	 * finished, 3 restore tick, 4 boost tick; other codes are ignored.
	 */
	public class ProgressHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.arg1) {
                case 1:
                    // The rating prompt is shown before the volumes change; the button image is
                    // set again here although volumeButtonClick already set it.
                    showBoostDialog();
                    // Below API 23 there is no interruption filter to check, so all streams are
                    // set directly.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                        maximizeVolumes();
                    } else {
                        // Maximize the volume for DO NOT DISTURB MODE
                        maximizeVolumesForDnd();
                    }
                    volumeButton.setImageResource(R.drawable.boost_on);
                    break;
                case 2:
                    showRestoreDialog();
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                        restoreVolumes();
                    } else {
                        // Restore the volume for DO NOT DISTURB MODE
                        restoreVolumesForDnd();
                    }
                    volumeButton.setImageResource(R.drawable.boost_off);
                    break;
                case 3:
                    // The message changes at progress 5, 15, up to 75, eight labels each held for
                    // ten ticks; at tick 37 the label set at 35 still shows, and from 75 to 100
                    // the final label stays.
                    restoreDialog.incrementProgressBy(1);
                    if (restoreDialog.getProgress() == 5) {
                        restoreDialog.setMessage(getResources().getString(R.string.restore_dialog_alarm));
                    }
                    if (restoreDialog.getProgress() == 15) {
                        restoreDialog.setMessage(getResources().getString(R.string.restore_dialog_dtmf));
                    }
                    if (restoreDialog.getProgress() == 25) {
                        restoreDialog.setMessage(getResources().getString(R.string.restore_dialog_music));
                    }
                    if (restoreDialog.getProgress() == 35) {
                        restoreDialog.setMessage(getResources().getString(R.string.restore_dialog_notification));
                    }
                    if (restoreDialog.getProgress() == 45) {
                        restoreDialog.setMessage(getResources().getString(R.string.restore_dialog_ring));
                    }
                    if (restoreDialog.getProgress() == 55) {
                        restoreDialog.setMessage(getResources().getString(R.string.restore_dialog_system));
                    }
                    if (restoreDialog.getProgress() == 65) {
                        restoreDialog.setMessage(getResources().getString(R.string.restore_dialog_voice_call));
                    }
                    if (restoreDialog.getProgress() == 75) {
                        restoreDialog.setMessage(getResources().getString(R.string.restore_dialog_finish_optimizations));
                    }
                    break;
                case 4:
                    // Same label schedule as the restore ticks, using the boost strings.
                    boostDialog.incrementProgressBy(1);
                    if (boostDialog.getProgress() == 5) {
                        boostDialog.setMessage(getResources().getString(R.string.boost_dialog_alarm));
                    }
                    if (boostDialog.getProgress() == 15) {
                        boostDialog.setMessage(getResources().getString(R.string.boost_dialog_dtmf));
                    }
                    if (boostDialog.getProgress() == 25) {
                        boostDialog.setMessage(getResources().getString(R.string.boost_dialog_music));
                    }
                    if (boostDialog.getProgress() == 35) {
                        boostDialog.setMessage(getResources().getString(R.string.boost_dialog_notification));
                    }
                    if (boostDialog.getProgress() == 45) {
                        boostDialog.setMessage(getResources().getString(R.string.boost_dialog_ring));
                    }
                    if (boostDialog.getProgress() == 55) {
                        boostDialog.setMessage(getResources().getString(R.string.boost_dialog_system));
                    }
                    if (boostDialog.getProgress() == 65) {
                        boostDialog.setMessage(getResources().getString(R.string.boost_dialog_voice_call));
                    }
                    if (boostDialog.getProgress() == 75) {
                        boostDialog.setMessage(getResources().getString(R.string.boost_dialog_finish_optimizations));
                    }
                    
                    break;
                default:
                    break;
            }

        }
    }

    /**
     * Shared by the boost and restore prompts, whose positive button carries the "no" string and
     * negative button the "yes" string: positive closes the prompt and shows an ad, negative opens
     * the app link.
     */
    public final class BoostDialogListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:

                    try {

                        // The prompt is closed before the ad is shown.
                        dialog.cancel();
                        showAdAndLoadNext();

                    } catch (Exception e) {
                        Log.e(toString() + ": ", e.getMessage());
                    }


                    break;

                case DialogInterface.BUTTON_NEGATIVE:

                    try {

                        // openAppLink starts nothing when no activity can handle the link, and the
                        // prompt stays open.
                        openAppLink();


                    } catch (Exception e) {
                        Log.e(toString() + ": ", e.getMessage());
                    }

                    break;
            }
        }
    }

    /**
     * Handles the three exit buttons: positive quits, neutral opens the dev_link page and then
     * quits, negative goes to the home screen and leaves the activity alive.
     */
    public final class ExitDialogListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:


                    try {

                        dialog.cancel();

                        StartAppAd.onBackPressed(SoundBooster.this);
                        // Calls the superclass onBackPressed directly, because this activity's
                        // override would just reopen the exit dialog instead of finishing.
                        SoundBooster.super.onBackPressed();

                    } catch (Exception e) {
                        Log.e(toString() + ": ", e.getMessage());
                    }


                    break;

                case DialogInterface.BUTTON_NEUTRAL:

                    try {

                        dialog.cancel();

                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(getString(R.string.dev_link)));
                        // The developer page is opened only if something can handle it; the
                        // activity quits either way.
                        if (intent.resolveActivity(getPackageManager()) != null) {
                            startActivity(intent);
                        }

                        StartAppAd.onBackPressed(SoundBooster.this);
                        SoundBooster.super.onBackPressed();

                    } catch (Exception e) {
                        Log.e(toString() + ": ", e.getMessage());
                    }

                    break;

                case DialogInterface.BUTTON_NEGATIVE:

                    try {

                        // A HOME intent sends the task to the background without finishing, so
                        // onDestroy does not run and the volumes are not restored yet.
                        Intent i = new Intent(Intent.ACTION_MAIN);
                        i.addCategory(Intent.CATEGORY_HOME);
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(i);


                    } catch (Exception e) {
                        Log.e(toString() + ": ", e.getMessage());
                    }

                    break;
            }
        }
    }

    /**
     * Built from the handler when a boost finishes; getButton returns the buttons only after show,
     * so the colours are set after dialog.show.
     */
    public final void showBoostDialog() {

        BoostDialogListener listener = new BoostDialogListener();
        final AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, android.R.style.Theme_Dialog));

        builder.setIcon(android.R.drawable.ic_dialog_info);
        builder.setTitle(getResources().getString(R.string.change_vol_dialog_title));
        builder.setMessage(
                getResources().getString(R.string.boost_dialog_message) +
                        getResources().getString(R.string.ask_for_rating));
        builder.setCancelable(false);
        builder.setPositiveButton(getResources().getString(R.string.no), listener);
        builder.setNegativeButton(getResources().getString(R.string.yes), listener);
        AlertDialog dialog = builder.create();

        dialog.show();

        Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        Button negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);



        positiveButton.setBackgroundColor(Color.LTGRAY);
        negativeButton.setBackgroundColor(Color.GREEN);

    }

    /**
     * Same as showBoostDialog apart from its restore message, with the same listener and button
     * layout.
     */
    public final void showRestoreDialog() {

        BoostDialogListener listener = new BoostDialogListener();
        final AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, android.R.style.Theme_Dialog));

        builder.setIcon(android.R.drawable.ic_dialog_info);
        builder.setTitle(getResources().getString(R.string.change_vol_dialog_title));
        builder.setMessage(
                getResources().getString(R.string.restore_dialog_message) +
                        getResources().getString(R.string.ask_for_rating));
        builder.setCancelable(false);
        builder.setPositiveButton(getResources().getString(R.string.no), listener);
        builder.setNegativeButton(getResources().getString(R.string.yes), listener);
        AlertDialog dialog = builder.create();

        dialog.show();

        Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        Button negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);

        positiveButton.setBackgroundColor(Color.LTGRAY);
        negativeButton.setBackgroundColor(Color.GREEN);

    }

    /**
     * Not cancelable, so the exit dialog closes only through one of its three buttons.
     */
    public final void showExitDialog() {

        ExitDialogListener listener = new ExitDialogListener();
        final AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, android.R.style.Theme_Dialog));
        builder.setIcon(android.R.drawable.ic_dialog_info);
        builder.setTitle(getResources().getString(R.string.exit_dialog_title));
        builder.setMessage(getResources().getString(R.string.exit_dialog_message));
        builder.setCancelable(false);
        builder.setPositiveButton(getResources().getString(R.string.exit_dialog_positive_button),
                listener);
        builder.setNeutralButton(getResources().getString(R.string.exit_dialog_neutral_button), listener);
        builder.setNegativeButton(getResources().getString(R.string.exit_dialog_negative_button),
                listener);
        AlertDialog dialog = builder.create();


        dialog.show();

        Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        Button neutralButton = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
        Button negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);


        // Red marks the quit button and green the button that keeps the app running.
        positiveButton.setBackgroundColor(Color.RED);
        neutralButton.setBackgroundColor(Color.LTGRAY);
        negativeButton.setBackgroundColor(Color.GREEN);


    }

    /**
     * The full-screen consent dialog; both buttons record a choice, run onDone and dismiss, while
     * Back dismisses it without recording consent, so it returns on the next launch.
     */
    public final void showGdprDialog(final Runnable onDone) {

        LayoutInflater inflater = getLayoutInflater();
        @SuppressLint("InflateParams") final View dialogView = inflater.inflate(R.layout.dialog_gdpr, null);

        final Dialog dialog = new Dialog(SoundBooster.this, android.R.style.Theme_Light_NoTitleBar);
        dialog.setContentView(dialogView);

        final Button okBtn = dialogView.findViewById(R.id.okBtn);
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Set personalized ads consent true
                setGdprConsent(true);

                // Run the callback (if any)
                if(onDone != null) onDone.run();

                // Close dialog
                dialog.dismiss();
            }
        });

        final Button cancelBtn = dialogView.findViewById(R.id.cancelBtn);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Set non-personalized ads consent
                setGdprConsent(false);

                // Run the callback (if any)
                if(onDone != null) onDone.run();

                // Close dialog
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Shows the ad loaded earlier, then loads a replacement on a background thread so the main
     * thread is not blocked; the try covers only starting that thread.
     */
    public final void showAdAndLoadNext() {
        // Show the StartApp ad
        startAppAd.showAd("sb_main");
        // Load the next StartApp ad in a worker thread
        try {
            new Thread(new Runnable() {
                public void run() {
                    startAppAd.loadAd();
                }
            }).start();
        } catch (Exception e) {
            Log.e("SoundBooster", e.getMessage());
        }
    }

    public final void setGdprConsent(boolean val) {
        // Set consent
        StartAppSDK.setUserConsent(this, "pas", System.currentTimeMillis(), val);
        // Mark dialog as shown
        getPreferences(MODE_PRIVATE).edit().putBoolean("gdpr_dialog_shown", true).commit();
    }

    /**
     * Starts a viewer for the URL only when resolveActivity finds a handler, so no
     * activity-not-found error is raised.
     */
    public final void openUrl(String url) {

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
        }

    }

    /**
     * Same resolve-then-start pattern as openUrl, for the app_link resource string.
     */
    public final void openAppLink() {

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(getResources().getString(R.string.app_link)));
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
        }

    }

    /**
     * Load ads from StartApp
     * @param savedInstanceState Passed down from onCreate
     */
    public final void loadStartAppAds(Bundle savedInstanceState) {
        // Show splash ad
        StartAppAd.showSplash(this, savedInstanceState,
                new SplashConfig()
                        .setTheme(SplashConfig.Theme.BLAZE)
                        .setLogo(R.drawable.ic_launcher)
        );
        // Disable testing
        StartAppSDK.setTestAdsEnabled(false);

        // Load the first StartApp ad in a worker thread
        try {
            // The first ad is loaded off the main thread; showAdAndLoadNext later shows it and
            // loads the next.
            new Thread(new Runnable() {
                public void run() {
                    startAppAd.loadAd();
                }
            }).start();
        } catch (Exception e) {
            Log.e("SoundBooster", e.getMessage());
        }
    }

    /**
     * Three paths: consent not required records consent as given and loads ads at once; a dialog
     * shown earlier loads ads at once; otherwise the dialog loads ads only after the user chooses.
     */
    public final void checkGdprAndLoadAds(final Bundle savedInstanceState, final Runnable onConsentChecked) {
        // If no GDPR consent is required, load the default way
        if(!GdprRegion.isConsentRequired(this)) {
            // Outside the consent region personalized consent is recorded as true on every launch.
            StartAppSDK.setUserConsent (this,
                    "pas",
                    System.currentTimeMillis(),
                    true);
            loadStartAppAds(savedInstanceState);
            return;
        }
        // If consent dialog was already shown before, load ads the default way
        if(getPreferences(MODE_PRIVATE).getBoolean("gdpr_dialog_shown", false))
            loadStartAppAds(savedInstanceState);

        else {
            // No consent was given yet, show the dialog
            showGdprDialog(new Runnable() {
                @Override
                public void run() {
                    // Load ads after consent as been given
                    loadStartAppAds(savedInstanceState);
                }
            });
        }
    }

	// Do not disturb mode access
	public final void requestDndAccess() {
		// Before API 23 there is no Do Not Disturb policy access to request, so nothing happens.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

			// If access is already granted, no toast and no settings screen appear.
			if (!((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).isNotificationPolicyAccessGranted()) {
				Toast.makeText(this, "Please grant SoundBooster permission to toggle DO NOT DISTURB MODE.", Toast.LENGTH_LONG).show();
				Intent intent = new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
				context.startActivity(intent);
			}
		} // SDK >= 23
	}

	/**
	 * Back never closes the activity directly; it opens the exit dialog, whose buttons decide.
	 */
	@Override
	public
	void onBackPressed() {
		
		showExitDialog();
	}
	
	public
	void volumeButtonClick(View view) {

		// The flag is read and flipped at click time, before the progress run ends; e.g. the first
		// click sees false, starts a boost and leaves volumeBoosted true, so the next click starts
		// a restore.
		if (volumeBoosted) {
			startRestoreProgress();
			volumeButton.setImageResource(R.drawable.boost_off);
			actionMessage.setText(R.string.enable_volume);
		} else {
			startBoostProgress();
			// The image and message switch at once, and the handler sets the image again when the
			// run completes.
			volumeButton.setImageResource(R.drawable.boost_on);
			actionMessage.setText(R.string.disable_volume);
		}

		volumeBoosted = !volumeBoosted;
	}

}
