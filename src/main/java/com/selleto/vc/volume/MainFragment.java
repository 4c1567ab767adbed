/*
 * Shows a slider for each enabled audio stream (ringer, notification, system, media, alarm, voice
 * call), plus ringer-mode, silence-all and save controls, and writes the chosen levels through
 * AudioManager. onActivityCreated looks up the views and builds a ringer-mode receiver. onStart
 * registers that receiver, reads the ringer mode, calls updateViews to load per-stream settings
 * and live volumes into fields and sliders, then attaches listeners; onStop unregisters the
 * receiver. Slider listeners cache each level and set a changed flag, and in realtime mode (pro
 * license plus the realtime_enabled setting) they write the stream at once; otherwise the save
 * button writes the changed levels. The cached ringerMode gates the ringer, notification and
 * system streams, and the Boolean enable flags must be loaded by updateViews before any click
 * handler or isSilenced runs.
 */
package com.selleto.vc.volume;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.selleto.vc.MainActivity;
import com.selleto.vc.R;
import com.selleto.vc.vcApplication;

public class MainFragment extends Fragment {
    private SeekBar ringerSeekBar;
    private SeekBar notificationSeekBar;
    private SeekBar systemSeekBar;
    private SeekBar mediaSeekBar;
    private SeekBar alarmSeekBar;
    private SeekBar incallSeekBar;
    private TextView ringerLabel;
    private TextView notificationLabel;
    private TextView systemLabel;
    private TextView mediaLabel;
    private TextView alarmLabel;
    private TextView incallLabel;
    private Button silenceAllButton;
    private Button saveButton;
    private ImageButton ringerModeButton;
    /**
     * Looked up once in onActivityCreated; every read and write of stream volumes and ringer mode
     * in this class goes through it.
     */
    private AudioManager audioManager;
    private Dialog updateDialog;

    /**
     * Each flag is set by the matching slider listener and not cleared anywhere in this class; the
     * save button writes a stream only when its flag is set, so untouched streams keep their
     * system level.
     */
    boolean ringerChanged = false;
    boolean notificationChanged = false;
    boolean systemChanged = false;
    boolean mediaChanged = false;
    boolean alarmChanged = false;
    boolean incallChanged = false;

    /**
     * True when every enabled stream reads zero, as computed by isSilenced in updateViews; it
     * decides whether the silence-all button restores or silences.
     */
    boolean allVolumesZero = false;

    /**
     * Cached ringer mode, refreshed from AudioManager by loadRingerMode and changed locally by
     * cycleRingerMode; isNormalRingerMode and the mode icon read this cache, not the live system
     * value.
     */
    int ringerMode;
    /**
     * Pending level for each stream: reset to the live volume at the end of updateViews and
     * overwritten whenever its slider's progress changes.
     */
    int ringerVolume;
    int notificationVolume;
    int systemVolume;
    int mediaVolume;
    int alarmVolume;
    int incallVolume;

    /**
     * Boxed flags read from settings in updateViews; they are null until that first call, so
     * unboxing them in isSilenced or a click handler before then would throw NullPointerException.
     */
    Boolean ringerEnabled;
    Boolean notificationEnabled;
    Boolean systemEnabled;
    Boolean mediaEnabled;
    Boolean alarmEnabled;
    Boolean incallEnabled;
    Boolean silenceAllRealtime;
    Boolean statusBarEnabled;
    Boolean realtimeEnabled;

    /**
     * Listens for RINGER_MODE_CHANGED_ACTION; it is registered in onStart and unregistered in
     * onStop, so it is active only while the fragment is started.
     */
    BroadcastReceiver ringerReceiver;
    IntentFilter ringerFilter;

    /**
     * Both are set in onActivityCreated and used by every handler, so none of the handlers may run
     * before that.
     */
    vcApplication app;

    MainActivity activity;

    /**
     * Writes one stream's volume, skipping a null manager and printing and swallowing any
     * exception so a failed stream does not stop the caller from setting the rest. Flags 0 sets
     * the level without showing the system volume panel or playing a sound.
     */
    private static void setStreamVolumeSafely(AudioManager manager, int streamType, int index, int flags) {
        if (manager != null) {
            try {
                manager.setStreamVolume(streamType, index, flags);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Attaches handlers to all sliders and buttons; it runs from onStart after updateViews, and
     * each call replaces the earlier listeners on the same views.
     */
    private void setUpListeners() {
        ringerSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // fromUser is ignored, so a programmatic setProgress that changes the value also
                // marks the stream changed and, in realtime mode, writes it.
                ringerVolume = progress;
                ringerChanged = true;

                // Realtime writes re-read realtime_enabled from settings rather than the cached
                // realtimeEnabled field. Ringer, notification and system writes also need normal
                // ringer mode, matching updateViews, which disables those three sliders in any
                // other mode.
                if (app.getLicenseManager().isPro() && app.getPreferences().getSettings().getBoolean("realtime_enabled", false) && isNormalRingerMode()) {
                    setStreamVolumeSafely(audioManager, AudioManager.STREAM_RING, ringerVolume, 0);
                }
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {} 
        });
		
		notificationSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                notificationVolume = progress;
                notificationChanged = true;

                if (app.getLicenseManager().isPro() && app.getPreferences().getSettings().getBoolean("realtime_enabled", false) && isNormalRingerMode()) {
                    setStreamVolumeSafely(audioManager, AudioManager.STREAM_NOTIFICATION, notificationVolume, 0);
                }
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {} 
        });
		
		systemSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                systemVolume = progress;
                systemChanged = true;

                if (app.getLicenseManager().isPro() && app.getPreferences().getSettings().getBoolean("realtime_enabled", false) && isNormalRingerMode()) {
                    setStreamVolumeSafely(audioManager, AudioManager.STREAM_SYSTEM, systemVolume, 0);
                }
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {} 
        });
		
		mediaSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                mediaVolume = progress;
                mediaChanged = true;

                // Media, alarm and voice-call writes are not tied to the ringer mode, so they
                // apply in vibrate or silent mode too.
                if (app.getLicenseManager().isPro() && app.getPreferences().getSettings().getBoolean("realtime_enabled", false)) {
                    setStreamVolumeSafely(audioManager, AudioManager.STREAM_MUSIC, mediaVolume, 0);
                }
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {} 
        });
		
		alarmSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                alarmVolume = progress;
                alarmChanged = true;

                if (app.getLicenseManager().isPro() && app.getPreferences().getSettings().getBoolean("realtime_enabled", false)) {
                    setStreamVolumeSafely(audioManager, AudioManager.STREAM_ALARM, alarmVolume, 0);
                }
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {} 
        });
		
		incallSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                incallVolume = progress;
                incallChanged = true;

                if (app.getLicenseManager().isPro() && app.getPreferences().getSettings().getBoolean("realtime_enabled", false)) {
                    setStreamVolumeSafely(audioManager, AudioManager.STREAM_VOICE_CALL, incallVolume, 0);
                }
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {} 
        });
		
		ringerModeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                app.getAnalyticsHelper().trackEvent("Main Fragment", "Pressed", "Ringer Toggle Button");
                // cycleRingerMode only changes the cached mode and redraws; applyRingerMode then
                // pushes that mode to the system, or asks for Do Not Disturb access when it is not
                // granted.
                cycleRingerMode();
                applyRingerMode();
            }
        });

        silenceAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //If all volumes are 0, restore, otherwise, store last volumes and silence all
                if (allVolumesZero) {
                    // Restore reads the levels saved by the last silence-all; a stream with no
                    // saved level falls back to 1. Nothing is written to settings on this branch.
                    app.getAnalyticsHelper().trackEvent("Main Fragment", "Pressed", "Restore All Button");

                    if (ringerEnabled) {
                        // Normal mode is set before the ringer volume is written, so the level is
                        // not written while the phone is still silent; without Do Not Disturb
                        // access only the volume write is tried.
                        if (activity.isDndAccessGranted()) {
                            audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                        }
                        setStreamVolumeSafely(audioManager, AudioManager.STREAM_RING, app.getPreferences().getSettings().getInt("previous_ringer", 1), 0);
                    }
                    if (notificationEnabled) {
                        setStreamVolumeSafely(audioManager, AudioManager.STREAM_NOTIFICATION, app.getPreferences().getSettings().getInt("previous_notification", 1), 0);
                    }
                    if (systemEnabled) {
                        setStreamVolumeSafely(audioManager, AudioManager.STREAM_SYSTEM, app.getPreferences().getSettings().getInt("previous_system", 1), 0);
                    }
                    if (mediaEnabled) {
                        setStreamVolumeSafely(audioManager, AudioManager.STREAM_MUSIC, app.getPreferences().getSettings().getInt("previous_media", 1), 0);
                    }
                    if (alarmEnabled) {
                        setStreamVolumeSafely(audioManager, AudioManager.STREAM_ALARM, app.getPreferences().getSettings().getInt("previous_alarm", 1), 0);
                    }
                    if (incallEnabled) {
                        setStreamVolumeSafely(audioManager, AudioManager.STREAM_VOICE_CALL, app.getPreferences().getSettings().getInt("previous_incall", 1), 0);
                    }
                } else {
                    app.getAnalyticsHelper().trackEvent("Main Fragment", "Pressed", "Silence All Button");

                    if (notificationEnabled) {
                        // Each enabled stream's current level is stored under its previous_ key
                        // before the stream is set to 0, so restore can bring it back; the puts go
                        // through the shared editor and are committed together below.
                        app.getPreferences().getSettingsEditor().putInt("previous_notification", audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION));
                        setStreamVolumeSafely(audioManager, AudioManager.STREAM_NOTIFICATION, 0, 0);
                    }
                    if (systemEnabled) {
                        app.getPreferences().getSettingsEditor().putInt("previous_system", audioManager.getStreamVolume(AudioManager.STREAM_SYSTEM));
                        setStreamVolumeSafely(audioManager, AudioManager.STREAM_SYSTEM, 0, 0);
                    }
                    // The ringer is silenced by switching to silent mode rather than setting
                    // volume 0, which needs Do Not Disturb access. The restore branch undoes this
                    // by setting normal mode before it writes the volume.
                    if (ringerEnabled) {
                        // The ringer level is stored but the ringer volume is not set to 0 here;
                        // if Do Not Disturb access is missing, the ringer stays as it is.
                        app.getPreferences().getSettingsEditor().putInt("previous_ringer", audioManager.getStreamVolume(AudioManager.STREAM_RING));
                        if (activity.isDndAccessGranted()) {
                            audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
                        }
                    }
                    if (mediaEnabled) {
                        app.getPreferences().getSettingsEditor().putInt("previous_media", audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
                        setStreamVolumeSafely(audioManager, AudioManager.STREAM_MUSIC, 0, 0);
                    }
                    if (alarmEnabled) {
                        app.getPreferences().getSettingsEditor().putInt("previous_alarm", audioManager.getStreamVolume(AudioManager.STREAM_ALARM));
                        setStreamVolumeSafely(audioManager, AudioManager.STREAM_ALARM, 0, 0);
                    }
                    if (incallEnabled) {
                        app.getPreferences().getSettingsEditor().putInt("previous_incall", audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
                        setStreamVolumeSafely(audioManager, AudioManager.STREAM_VOICE_CALL, 0, 0);
                    }
                    // One commit covers every previous_ value put above; the restore branch reads
                    // those keys on a later press.
                    app.getPreferences().commitSettings();
                }

                //Close the Dialog
                activity.finish();
            }
        });
		
		saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In realtime pro mode the sliders have already written their streams, so the
                // button only records the Done press; otherwise it applies every stream that is
                // both enabled and changed. Example: media enabled and moved from 7 to 3 sets only
                // STREAM_MUSIC, to 3.
                if (!app.getLicenseManager().isPro() || !realtimeEnabled) {
                    app.getAnalyticsHelper().trackEvent("Main Fragment", "Pressed", "Set Volume Button");

                    // Ringer, notification and system levels are written only in normal ringer
                    // mode; in vibrate or silent mode their sliders are disabled and any pending
                    // change for them is dropped.
                    if (isNormalRingerMode()) {
                        if (ringerEnabled && ringerChanged) {
                            setStreamVolumeSafely(audioManager, AudioManager.STREAM_RING, ringerVolume, 0);
                        }
                        if (notificationEnabled && notificationChanged) {
                            setStreamVolumeSafely(audioManager, AudioManager.STREAM_NOTIFICATION, notificationVolume, 0);
                        }
                        if (systemEnabled && systemChanged) {
                            setStreamVolumeSafely(audioManager, AudioManager.STREAM_SYSTEM, systemVolume, 0);
                        }
                    }
                    if (mediaEnabled && mediaChanged) {
                        setStreamVolumeSafely(audioManager, AudioManager.STREAM_MUSIC, mediaVolume, 0);
                    }
                    if (alarmEnabled && alarmChanged) {
                        setStreamVolumeSafely(audioManager, AudioManager.STREAM_ALARM, alarmVolume, 0);
                    }
                    if (incallEnabled && incallChanged) {
                        setStreamVolumeSafely(audioManager, AudioManager.STREAM_VOICE_CALL, incallVolume, 0);
                    }
                } else {
                    app.getAnalyticsHelper().trackEvent("Main Fragment", "Pressed", "Done Button");
                }

                //Close the Dialog
                activity.finish();
            }
        });
    }

    /**
     * Returns the installed package's versionCode, or 1 if the package can't be found, which
     * matches the default used for storedVersionCode.
     */
    private int getVersionCode() {
        int versionCode = 1;
        try {
            versionCode = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            //Set version to 1 if not found
        }

        return versionCode;
    }

    /**
     * True when every enabled stream's live volume is 0; a disabled stream counts as silent.
     * Example: ringer and media enabled, ringer at 0 and media at 4, gives false. With all six
     * streams disabled it returns true.
     */
    private boolean isSilenced() {
        return (!ringerEnabled || audioManager.getStreamVolume(AudioManager.STREAM_RING) == 0) &&
                (!notificationEnabled || audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION) == 0) &&
                (!systemEnabled || audioManager.getStreamVolume(AudioManager.STREAM_SYSTEM) == 0) &&
                (!mediaEnabled || audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) == 0) &&
                (!alarmEnabled || audioManager.getStreamVolume(AudioManager.STREAM_ALARM) == 0) &&
                (!incallEnabled || audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL) == 0);
    }

    /**
     * Refreshes the cached mode from the system; called in onStart and whenever the ringer-mode
     * broadcast arrives.
     */
    public void loadRingerMode() {
        ringerMode = audioManager.getRingerMode();
    }

    /**
     * Changes the cached mode only when Do Not Disturb access is granted, but redraws either way,
     * so without access the icon stays on the current mode.
     */
    public void updateRingerMode(int mode) {
        if (activity.isDndAccessGranted()) {
            ringerMode = mode;
        }

        updateViews();
    }

    /**
     * Steps normal to vibrate to silent and back to normal. On Lollipop (API 21) vibrate goes
     * straight back to normal, skipping silent. Any other mode value leaves the cache unchanged.
     */
    public void cycleRingerMode() {
        switch (ringerMode) {
            case AudioManager.RINGER_MODE_NORMAL:
                updateRingerMode(AudioManager.RINGER_MODE_VIBRATE);
                break;
            case AudioManager.RINGER_MODE_VIBRATE:
                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP) {
                    updateRingerMode(AudioManager.RINGER_MODE_NORMAL);
                } else {
                    updateRingerMode(AudioManager.RINGER_MODE_SILENT);
                }
                break;
            case AudioManager.RINGER_MODE_SILENT:
                updateRingerMode(AudioManager.RINGER_MODE_NORMAL);
                break;
        }
    }

    /**
     * With access granted, setting the system mode fires the ringer-mode broadcast, which makes
     * the receiver run loadRingerMode and updateViews again; without access it hands off to the
     * activity's access check and the system mode is left alone.
     */
    public void applyRingerMode() {
        if (activity.isDndAccessGranted()) {
            audioManager.setRingerMode(ringerMode);
        } else {
            activity.checkDndAccess();
        }
    }

    /**
     * Reads the cached mode, so it reflects a mode that has been cycled but not yet applied as
     * well as one loaded from the system.
     */
    public boolean isNormalRingerMode() {
        switch (ringerMode) {
            case AudioManager.RINGER_MODE_NORMAL:
                return true;
            default:
                return false;
        }
    }

    /**
     * Reloads settings, recomputes allVolumesZero, refreshes the notification, then sets each
     * slider's visibility, range and position from AudioManager and finally resets the cached
     * levels to the live volumes. Ringer, system, media and alarm default to shown; notification
     * and voice call default to hidden.
     */
    public void updateViews() {
        ringerEnabled = app.getPreferences().getSettings().getBoolean("ringer_enabled", true);
        notificationEnabled = app.getPreferences().getSettings().getBoolean("notification_enabled", false);
        systemEnabled = app.getPreferences().getSettings().getBoolean("system_enabled", true);
        mediaEnabled = app.getPreferences().getSettings().getBoolean("media_enabled", true);
        alarmEnabled = app.getPreferences().getSettings().getBoolean("alarm_enabled", true);
        incallEnabled = app.getPreferences().getSettings().getBoolean("incall_enabled", false);
        silenceAllRealtime = app.getPreferences().getSettings().getBoolean("silence_all_realtime", false);
        realtimeEnabled = app.getPreferences().getSettings().getBoolean("realtime_enabled", false);
        statusBarEnabled = app.getPreferences().getSettings().getBoolean("statusbar", false);

        allVolumesZero = isSilenced();

        vcApplication.refreshNotification();

        ringerSeekBar.setEnabled(isNormalRingerMode());
        notificationSeekBar.setEnabled(isNormalRingerMode());
        systemSeekBar.setEnabled(isNormalRingerMode());

        // The mode icon is resolved through a theme attribute so each theme can supply its own
        // drawable; a mode outside the three cases leaves the icon unchanged.
        TypedValue value = new TypedValue();
        switch (ringerMode) {
            case AudioManager.RINGER_MODE_SILENT:
                getActivity().getTheme().resolveAttribute(R.attr.themedRingModeSilentDrawable, value, true);
                ringerModeButton.setImageResource(value.resourceId);
                break;
            case AudioManager.RINGER_MODE_VIBRATE:
                getActivity().getTheme().resolveAttribute(R.attr.themedRingModeVibrateDrawable, value, true);
                ringerModeButton.setImageResource(value.resourceId);
                break;
            case AudioManager.RINGER_MODE_NORMAL:
                getActivity().getTheme().resolveAttribute(R.attr.themedRingModeNormalDrawable, value, true);
                ringerModeButton.setImageResource(value.resourceId);
                break;
        }

		if (ringerEnabled) {
			ringerSeekBar.setVisibility(View.VISIBLE);
            ringerLabel.setVisibility(View.VISIBLE);
			// Max comes from the stream's own range; the secondary progress marks the level the
			// stream had when the view was drawn, so a moved thumb can be compared against it.
			ringerSeekBar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_RING));
			ringerSeekBar.setKeyProgressIncrement(1);
			ringerSeekBar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_RING));
			ringerSeekBar.setSecondaryProgress(audioManager.getStreamVolume(AudioManager.STREAM_RING));
		} else {
			ringerSeekBar.setVisibility(View.GONE);
            ringerLabel.setVisibility(View.GONE);
		}
		
		if (notificationEnabled) {
			notificationSeekBar.setVisibility(View.VISIBLE);
            notificationLabel.setVisibility(View.VISIBLE);
			notificationSeekBar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION));
			notificationSeekBar.setKeyProgressIncrement(1);
			notificationSeekBar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION));
			notificationSeekBar.setSecondaryProgress(audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION));
		} else {
			notificationSeekBar.setVisibility(View.GONE);
            notificationLabel.setVisibility(View.GONE);
		}

		if (systemEnabled) {
			systemSeekBar.setVisibility(View.VISIBLE);
            systemLabel.setVisibility(View.VISIBLE);
			systemSeekBar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_SYSTEM));
			systemSeekBar.setKeyProgressIncrement(1);
			systemSeekBar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_SYSTEM));
			systemSeekBar.setSecondaryProgress(audioManager.getStreamVolume(AudioManager.STREAM_SYSTEM));
		} else {
			systemSeekBar.setVisibility(View.GONE);
            systemLabel.setVisibility(View.GONE);
		}

		if (mediaEnabled) {
			mediaSeekBar.setVisibility(View.VISIBLE);
            mediaLabel.setVisibility(View.VISIBLE);
			mediaSeekBar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
			mediaSeekBar.setKeyProgressIncrement(1);
			mediaSeekBar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
			mediaSeekBar.setSecondaryProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
		} else {
			mediaSeekBar.setVisibility(View.GONE);
            mediaLabel.setVisibility(View.GONE);
		}

		if (alarmEnabled) {
			alarmSeekBar.setVisibility(View.VISIBLE);
            alarmLabel.setVisibility(View.VISIBLE);
			alarmSeekBar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM));
			alarmSeekBar.setKeyProgressIncrement(1);
			alarmSeekBar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_ALARM));
			alarmSeekBar.setSecondaryProgress(audioManager.getStreamVolume(AudioManager.STREAM_ALARM));
		} else {
			alarmSeekBar.setVisibility(View.GONE);
            alarmLabel.setVisibility(View.GONE);
		}

		if (incallEnabled) {
			incallSeekBar.setVisibility(View.VISIBLE);
            incallLabel.setVisibility(View.VISIBLE);
			incallSeekBar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL));
			incallSeekBar.setKeyProgressIncrement(1);
			incallSeekBar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
			incallSeekBar.setSecondaryProgress(audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
		} else {
			incallSeekBar.setVisibility(View.GONE);
            incallLabel.setVisibility(View.GONE);
		}

        // Silence-all and the Done label are pro features; for other users the silence-all button
        // is hidden and the save button reads Set Volume.
        if (app.getLicenseManager().isPro()) {
            //Show silence all button if set
            if (silenceAllRealtime) {
                silenceAllButton.setVisibility(View.VISIBLE);

                // The label follows allVolumesZero, the same field the click handler checks to
                // pick restore or silence.
                if (allVolumesZero) {
                    silenceAllButton.setText(getString(R.string.restore_volumes));
                } else {
                    silenceAllButton.setText(getString(R.string.silence_volumes));
                }
            } else {
                silenceAllButton.setVisibility(View.GONE);
            }

            //Show done button if in realtime mode
            if (realtimeEnabled) {
                saveButton.setText(getString(R.string.done));
            } else {
                saveButton.setText(getString(R.string.set_volume));
            }
        } else {
            silenceAllButton.setVisibility(View.GONE);
            saveButton.setText(getString(R.string.set_volume));
        }

        // Cached levels are reset last, so a save after this redraw writes the live volume unless
        // a slider has moved since.
        ringerVolume = audioManager.getStreamVolume(AudioManager.STREAM_RING);
        notificationVolume = audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
        systemVolume = audioManager.getStreamVolume(AudioManager.STREAM_SYSTEM);
        mediaVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        alarmVolume = audioManager.getStreamVolume(AudioManager.STREAM_ALARM);
        incallVolume = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
    }

    /**
     * Acts only when the installed versionCode is above the stored one; each such call adds one to
     * appOpenCounter and shows the dialog once the count passes 10. Example: stored 3, installed
     * 4, counter 10 gives openCount 11, so the dialog shows and 11 is saved.
     */
    public void showUpdateDialogIfNeeded() {
        if (getVersionCode() > app.getPreferences().getAppState().getInt("storedVersionCode", 1)) {
            int openCount = app.getPreferences().getAppState().getInt("appOpenCounter", 0) + 1;

            if (openCount > 10) {
                showUpdateDialog();
            }

            // The counter is saved even when the dialog shows, so it keeps counting and the dialog
            // returns on later opens until a button runs recordUpdateSeen.
            app.getPreferences().getAppStateEditor().putInt("appOpenCounter", openCount);
            app.getPreferences().commitAppState();
        }
    }

    /**
     * The dialog can't be dismissed by the back key or an outside tap, so every exit goes through
     * a button, and each button calls recordUpdateSeen.
     */
    public void showUpdateDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.dialog_update_title)
                .setMessage(R.string.dialog_update_text)
                .setIcon(R.drawable.ic_launcher)
                .setCancelable(false)
                .setPositiveButton(R.string.pref_pro_title, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        recordUpdateSeen();
                        app.getAnalyticsHelper().trackEvent("Support Dialog", "Pressed", "Purchase Pro Button");
                        activity.showAboutFragment();
                    }
                })
                .setNeutralButton(R.string.dialog_update_rate, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        recordUpdateSeen();
                        app.getAnalyticsHelper().trackEvent("Support Dialog", "Pressed", "Rate Button");

                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            // If no app can handle the market link, startActivity throws
                            // ActivityNotFoundException, which the catch prints and swallows.
                            intent.setData(Uri.parse("market://details?id=com.selleto.vc"));
                            startActivity(intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                })
                .setNegativeButton(R.string.dialog_update_continue, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        app.getAnalyticsHelper().trackEvent("Support Dialog", "Pressed", "Continue Button");
                        recordUpdateSeen();
                    }
                });

        // Kept in a field so onDestroy can dismiss it if the fragment is destroyed while it is
        // showing.
        updateDialog = builder.create();
        updateDialog.show();
    }

    /**
     * Stores the current version and zeroes the counter in one commit, so showUpdateDialogIfNeeded
     * does nothing until the versionCode rises again.
     */
    public void recordUpdateSeen() {
        int versionCode = getVersionCode();

        app.getPreferences().getAppStateEditor().putInt("storedVersionCode", versionCode);
        app.getPreferences().getAppStateEditor().putInt("appOpenCounter", 0);
        app.getPreferences().commitAppState();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Enables onCreateOptionsMenu and onOptionsItemSelected for this fragment.
        setHasOptionsMenu(true);

        // The host must be MainActivity, or the cast throws ClassCastException. The view lookups
        // below need the layout from onCreateView, which exists by now.
        activity = (MainActivity) getActivity();
        app = (vcApplication) activity.getApplication();

        audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        ringerSeekBar = getView().findViewById(R.id.sb_ringer);
        notificationSeekBar = getView().findViewById(R.id.sb_notification);
        systemSeekBar = getView().findViewById(R.id.sb_system);
        mediaSeekBar = getView().findViewById(R.id.sb_media);
        alarmSeekBar = getView().findViewById(R.id.sb_alarm);
        incallSeekBar = getView().findViewById(R.id.sb_incall);
        ringerLabel = getView().findViewById(R.id.tv_ringer);
        notificationLabel = getView().findViewById(R.id.tv_notification);
        systemLabel = getView().findViewById(R.id.tv_system);
        mediaLabel = getView().findViewById(R.id.tv_media);
        alarmLabel = getView().findViewById(R.id.tv_alarm);
        incallLabel = getView().findViewById(R.id.tv_incall);
        silenceAllButton = getView().findViewById(R.id.btn_silence_all);
        saveButton = getView().findViewById(R.id.btn_save);
        ringerModeButton = getView().findViewById(R.id.btn_ringer_mode);

        // Reloading the mode before redrawing keeps the icon and slider enabling in step with mode
        // changes made outside the app as well as by applyRingerMode.
        ringerReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                loadRingerMode();
                updateViews();
            }
        };
        ringerFilter = new IntentFilter(AudioManager.RINGER_MODE_CHANGED_ACTION);

        //Log OpenCount
        try {
            // The open count and update dialog apply only to unlicensed users; any failure here is
            // printed and ignored so it can't stop the fragment from starting.
            if (!app.getLicenseManager().isPro()) {
                showUpdateDialogIfNeeded();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_main_fragment, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_main, container, false);
    }

    @Override
    public void onDestroy() {
        // Dismissing here avoids a leaked window if the fragment is destroyed with the dialog
        // open; any exception from dismiss is printed and ignored.
        if (updateDialog != null) {
            try {
                updateDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for every item, so the selection is consumed even for ids not matched
        // below.
        switch (item.getItemId()) {
            case R.id.action_settings:
                activity.showSettingsFragment();
                break;

            case R.id.action_share:
                app.getAnalyticsHelper().trackEvent("Main Fragment", "Pressed", "Share Button");

                String appName = getString(R.string.app_name);
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_SUBJECT, appName);
                share.putExtra(Intent.EXTRA_TEXT, "http://play.google.com/store/apps/details?id=com.selleto.vc");
                startActivity(Intent.createChooser(share, "Share via"));
                break;
        }

        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        app.getAnalyticsHelper().trackScreen("MainScreen");
    }

    @Override
    public void onStart() {
        super.onStart();

        activity.sizeDialogWindow(activity);

        // Registered before the first redraw so later mode changes refresh the views; onStop must
        // undo it, since unregistering a receiver that isn't registered throws
        // IllegalArgumentException.
        activity.registerReceiver(ringerReceiver, ringerFilter);
        loadRingerMode();
        updateViews();
        // On the first start, listeners are attached only after updateViews has positioned the
        // sliders.
        setUpListeners();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Pairs with registerReceiver in onStart, so the receiver gets no broadcasts while the
        // fragment is stopped.
        activity.unregisterReceiver(ringerReceiver);
    }
}
