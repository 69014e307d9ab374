/*
 * Shows the app's settings screen and keeps each widget in step with SharedPrefs. The widgets are
 * a set of SmoothCheckBox toggles, a Wi-Fi name field and a time value. onCreateView inflates the
 * layout and hands it to initViews, which binds the views, loads stored values into them through
 * restoreSettings, writes one-time defaults, then attaches the click and change listeners. Those
 * listeners write each change back under PrefKeys or literal keys. The time options also drive
 * AppManager's alarm: picking a time schedules it, unchecking through the label cancels it, and
 * each initViews run schedules it once at the end.
 */
package com.dorledor.sideloadremover.fragments;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.refactor.library.SmoothCheckBox;
import com.features.access.FeatureGate;
import com.dorledor.sideloadremover.R;
import com.dorledor.sideloadremover.callbacks.ResultCallback;
import com.dorledor.sideloadremover.model.PrefKeys;
import com.dorledor.sideloadremover.util.AppManager;
import com.dorledor.sideloadremover.util.SharedPrefs;

/**
 * Keeps no settings state of its own beyond view references; SharedPrefs holds the values, and
 * every widget is refreshed from it each time the view is created.
 */
public class SettingsFragment extends Fragment {
    private SmoothCheckBox autoRemoveCheckBox, officeWifiCheckBox, whiteListCheckBox, autoBackupCheckBox,
            timeCheckBox, uninstallNotifyCheckBox, installNotifyCheckBox;
    /**
     * Container shown only while auto-remove is checked; restoreSettings hides it when the stored
     * flag is false, and the auto-remove change listener toggles it afterwards.
     */
    private LinearLayout autoLayout;
    /**
     * Holds the office network name; every edit is saved under PrefKeys.wifi by the text watcher
     * attached in initViews.
     */
    private EditText wifiEditText;

    TextView autoRemoveText, officeWifiText, timeValueText, whiteListText, autoBackupText, timeText, uninstallNotifyText,
            installNotifyText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.fragment_settings, container, false);
        initViews(rootView);
        return rootView;
    }

    /**
     * Must run after inflation and while the fragment is attached, since it calls getActivity and
     * getContext for preferences and alarms.
     */
    public void initViews(View view) {
        autoRemoveCheckBox = view.findViewById(R.id.chk_auto_remove);
        officeWifiCheckBox = view.findViewById(R.id.chk_office_wifi);
        whiteListCheckBox = view.findViewById(R.id.chk_white_list);
        autoBackupCheckBox = view.findViewById(R.id.chk_auto_backup);
        timeCheckBox = view.findViewById(R.id.chk_time);
        uninstallNotifyCheckBox = view.findViewById(R.id.chk_uninstall_notify);
        installNotifyCheckBox= view.findViewById(R.id.chk_install_notify);
        autoLayout = view.findViewById(R.id.auto_layout);
        autoRemoveText = view.findViewById(R.id.txt_auto_remove);
        officeWifiText = view.findViewById(R.id.txt_office_wifi);
        whiteListText = view.findViewById(R.id.txt_white_list);
        autoBackupText = view.findViewById(R.id.txt_auto_backup);
        uninstallNotifyText = view.findViewById(R.id.txt_uninstall_notify);
        installNotifyText = view.findViewById(R.id.txt_install_notify);
        wifiEditText = view.findViewById(R.id.edt_wifi);
        timeValueText = view.findViewById(R.id.txt_time);
        timeText = view.findViewById(R.id.tv_time);

        // Widgets are restored before any listener exists, so setting their state here neither
        // writes preferences back nor reaches the auto-remove listener.
        restoreSettings();
        setDefaultPrefs();

        // Stores isChecked as the timer flag; neither branch touches the alarm.
        timeCheckBox.setOnCheckedChangeListener(new SmoothCheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SmoothCheckBox checkBox, boolean isChecked) {
                if (isChecked) {
                    SharedPrefs.putBoolean(getActivity(), PrefKeys.timer, true);
                } else {
                    SharedPrefs.putBoolean(getActivity(), PrefKeys.timer, false);
                }
            }
        });

        // Label click toggles the time box. Only turning it off cancels the alarm; turning it on
        // stores the flag without scheduling, leaving scheduling to the time picker and to the end
        // of initViews.
        timeText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (timeCheckBox.isChecked()) {
                    timeCheckBox.setChecked(false, true);
                    SharedPrefs.putBoolean(getActivity(), PrefKeys.timer, false);
                    AppManager.cancelAlarm(getContext());
                } else {
                    timeCheckBox.setChecked(true, true);
                    SharedPrefs.putBoolean(getActivity(), PrefKeys.timer, true);
                }
            }
        });

        timeValueText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                // The callback receives the chosen time as a string, shows it and saves it under
                // PrefKeys.time before scheduleAlarm runs.
                AppManager.showTimePicker(getActivity(), new ResultCallback() {
                    @Override
                    public void onResult(String time) {
                        timeValueText.setText(time);
                        SharedPrefs.putString(getActivity(), PrefKeys.time, time);
                        AppManager.scheduleAlarm(getContext());
                    }
                });

            }
        });

        // Besides storing the flag, shows or hides autoLayout, so its contents are visible only
        // while auto-remove is enabled.
        autoRemoveCheckBox.setOnCheckedChangeListener(new SmoothCheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SmoothCheckBox checkBox, boolean isChecked) {
                if (isChecked) {
                    autoLayout.setVisibility(View.VISIBLE);
                    SharedPrefs.putBoolean(getActivity(), PrefKeys.autoRemove, true);
                } else {
                    autoLayout.setVisibility(View.GONE);
                    SharedPrefs.putBoolean(getActivity(), PrefKeys.autoRemove, false);
                }
            }
        });

        // Writes no preference itself; storing the flag and toggling autoLayout are left to the
        // change listener above, reached through setChecked.
        autoRemoveText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (autoRemoveCheckBox.isChecked()) {
                    autoRemoveCheckBox.setChecked(false, true);
                } else {
                    autoRemoveCheckBox.setChecked(true, true);
                }
            }
        });

        // Handles the click itself: it reads the current state and sets the opposite. Turning on
        // first fills the field with the connected network name, moves the cursor to the end,
        // saves the name and then checks the box; turning off keeps the saved name untouched.
        officeWifiCheckBox.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (officeWifiCheckBox.isChecked()) {
                    officeWifiCheckBox.setChecked(false, true);
                    SharedPrefs.putBoolean(getActivity(), PrefKeys.officeWifi, false);
                } else {
                    // setText also fires the text watcher registered below, which saves the same
                    // name under PrefKeys.wifi.
                    wifiEditText.setText(getSsid());
                    wifiEditText.setSelection(wifiEditText.getText().toString().length());
                    SharedPrefs.putString(getActivity(), PrefKeys.wifi, wifiEditText.getText().toString());
                    officeWifiCheckBox.setChecked(true, true);
                    SharedPrefs.putBoolean(getActivity(), PrefKeys.officeWifi, true);
                }
            }
        });

        // Same toggle as the checkbox click, except the cursor is not moved to the end of the new
        // text.
        officeWifiText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (officeWifiCheckBox.isChecked()) {
                    officeWifiCheckBox.setChecked(false, true);
                    SharedPrefs.putBoolean(getActivity(), PrefKeys.officeWifi, false);
                } else {
                    wifiEditText.setText(getSsid());
                    SharedPrefs.putString(getActivity(), PrefKeys.wifi, wifiEditText.getText().toString());
                    officeWifiCheckBox.setChecked(true, true);
                    SharedPrefs.putBoolean(getActivity(), PrefKeys.officeWifi, true);
                }
            }
        });

        // Only afterTextChanged does work: every later edit, typed or set by code, is stored under
        // PrefKeys.wifi. It is added after restoreSettings, so filling the field from storage does
        // not trigger a write.
        wifiEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                SharedPrefs.putString(getActivity(), PrefKeys.wifi, wifiEditText.getText().toString());
            }
        });

        // Whitelist, backup and both notify options share one pattern: the checkbox click and the
        // label click each flip the box with animation and store the new value under the same key.
        whiteListCheckBox.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (whiteListCheckBox.isChecked()) {
                    whiteListCheckBox.setChecked(false, true);
                    SharedPrefs.putBoolean(getActivity(), PrefKeys.whiteList, false);
                } else {
                    whiteListCheckBox.setChecked(true, true);
                    SharedPrefs.putBoolean(getActivity(), PrefKeys.whiteList, true);
                }
            }
        });

        whiteListText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (whiteListCheckBox.isChecked()) {
                    whiteListCheckBox.setChecked(false, true);
                    SharedPrefs.putBoolean(getActivity(), PrefKeys.whiteList, false);
                } else {
                    whiteListCheckBox.setChecked(true, true);
                    SharedPrefs.putBoolean(getActivity(), PrefKeys.whiteList, true);
                }
            }
        });

        autoBackupCheckBox.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (autoBackupCheckBox.isChecked()) {
                    autoBackupCheckBox.setChecked(false, true);
                    SharedPrefs.putBoolean(getActivity(), PrefKeys.autoBackup, false);
                } else {
                    autoBackupCheckBox.setChecked(true, true);
                    SharedPrefs.putBoolean(getActivity(), PrefKeys.autoBackup, true);
                }
            }
        });

        autoBackupText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (autoBackupCheckBox.isChecked()) {
                    autoBackupCheckBox.setChecked(false, true);
                    SharedPrefs.putBoolean(getActivity(), PrefKeys.autoBackup, false);
                } else {
                    autoBackupCheckBox.setChecked(true, true);
                    SharedPrefs.putBoolean(getActivity(), PrefKeys.autoBackup, true);
                }
            }
        });

        // The notify options use literal keys rather than PrefKeys; restoreSettings reads the same
        // strings, so a rename must change every occurrence.
        uninstallNotifyCheckBox.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (uninstallNotifyCheckBox.isChecked()) {
                    uninstallNotifyCheckBox.setChecked(false, true);
                    SharedPrefs.putBoolean(getActivity(), "chk_uninstall_notify", false);
                } else {
                    uninstallNotifyCheckBox.setChecked(true, true);
                    SharedPrefs.putBoolean(getActivity(), "chk_uninstall_notify", true);
                }
            }
        });

        uninstallNotifyText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (uninstallNotifyCheckBox.isChecked()) {
                    uninstallNotifyCheckBox.setChecked(false, true);
                    SharedPrefs.putBoolean(getActivity(), "chk_uninstall_notify", false);
                } else {
                    uninstallNotifyCheckBox.setChecked(true, true);
                    SharedPrefs.putBoolean(getActivity(), "chk_uninstall_notify", true);
                }
            }
        });

        installNotifyCheckBox.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (installNotifyCheckBox.isChecked()) {
                    installNotifyCheckBox.setChecked(false, true);
                    SharedPrefs.putBoolean(getActivity(), "chk_install_notify", false);
                } else {
                    installNotifyCheckBox.setChecked(true, true);
                    SharedPrefs.putBoolean(getActivity(), "chk_install_notify", true);
                }
            }
        });

        installNotifyText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (installNotifyCheckBox.isChecked()) {
                    installNotifyCheckBox.setChecked(false, true);
                    SharedPrefs.putBoolean(getActivity(), "chk_install_notify", false);
                } else {
                    installNotifyCheckBox.setChecked(true, true);
                    SharedPrefs.putBoolean(getActivity(), "chk_install_notify", true);
                }
            }
        });


        // the automatic options stay disabled unless the feature is available
        if (!FeatureGate.isAvailable()) {
            // Only the five automatic boxes are disabled here; the two notify boxes stay enabled.
            autoBackupCheckBox.setEnabled(false);
            autoRemoveCheckBox.setEnabled(false);
            whiteListCheckBox.setEnabled(false);
            officeWifiCheckBox.setEnabled(false);
            timeCheckBox.setEnabled(false);
        }
        // Schedules the alarm on every view creation, whatever the timer flag holds at this point.
        AppManager.scheduleAlarm(getContext());
    }

    /**
     * When IS_DEFAULT_PREF_SET reads false, saves 22:00 as the time and then sets the flag, so any
     * later call leaves a user's chosen time alone.
     */
    private void setDefaultPrefs() {

        boolean isDefaultPrefSet = SharedPrefs.getBoolean(getContext(), "IS_DEFAULT_PREF_SET");

        if (!isDefaultPrefSet) {
            // set default preferences here
            SharedPrefs.putString(getActivity(), PrefKeys.time, "22:00");
            SharedPrefs.putBoolean(getContext(), "IS_DEFAULT_PREF_SET", true);
        }
    }

    /**
     * Copies every stored option into its widget, without animation. The wifi field and time label
     * are overwritten only when a non-empty string is stored, so an empty value leaves the
     * layout's own text. The wifi and time branches do the same text work whether or not their
     * flag is set; only the checkbox state differs.
     */
    private void restoreSettings() {

        //restore check box status
        if (SharedPrefs.getBoolean(getActivity(), PrefKeys.autoRemove)) {
            autoRemoveCheckBox.setChecked(true);
        } else {
            // The change listener is not attached yet, so the layout has to be hidden here by
            // hand; when the flag is true it keeps its inflated visibility.
            autoLayout.setVisibility(View.GONE);
            autoRemoveCheckBox.setChecked(false);
        }

        if (SharedPrefs.getBoolean(getActivity(), PrefKeys.officeWifi)) {

            if (!SharedPrefs.getString(getActivity(), PrefKeys.wifi).equals("")) {
                wifiEditText.setText(SharedPrefs.getString(getActivity(), PrefKeys.wifi));
                // Cursor is placed at the end so further typing appends to the restored name.
                wifiEditText.setSelection(wifiEditText.getText().toString().length());
            }
            officeWifiCheckBox.setChecked(true);
        } else {
            if (!SharedPrefs.getString(getActivity(), PrefKeys.wifi).equals("")) {
                wifiEditText.setText(SharedPrefs.getString(getActivity(), PrefKeys.wifi));
                wifiEditText.setSelection(wifiEditText.getText().toString().length());
            }
            officeWifiCheckBox.setChecked(false);
        }

        // Time text is restored in both branches so the label shows the stored time even while the
        // timer is off.
        if (SharedPrefs.getBoolean(getActivity(), PrefKeys.timer)) {
            if (!SharedPrefs.getString(getActivity(), PrefKeys.time).equals("")) {
                timeValueText.setText(SharedPrefs.getString(getActivity(), PrefKeys.time));
            }
            timeCheckBox.setChecked(true);
        } else {
            if (!SharedPrefs.getString(getActivity(), PrefKeys.time).equals("")) {
                timeValueText.setText(SharedPrefs.getString(getActivity(), PrefKeys.time));
            }
            timeCheckBox.setChecked(false);
        }

        if (SharedPrefs.getBoolean(getActivity(), PrefKeys.whiteList)) {
            whiteListCheckBox.setChecked(true);
        } else {
            whiteListCheckBox.setChecked(false);
        }

        if (SharedPrefs.getBoolean(getActivity(), PrefKeys.autoBackup)) {
            autoBackupCheckBox.setChecked(true);
        } else {
            autoBackupCheckBox.setChecked(false);
        }

        if (SharedPrefs.getBoolean(getActivity(), "chk_uninstall_notify")) {
            uninstallNotifyCheckBox.setChecked(true);
        } else {
            uninstallNotifyCheckBox.setChecked(false);
        }

        if (SharedPrefs.getBoolean(getActivity(), "chk_install_notify")) {
            installNotifyCheckBox.setChecked(true);
        } else {
            installNotifyCheckBox.setChecked(false);
        }

    }

    /**
     * Must be called while attached, as the result of getActivity is dereferenced. The system
     * reports the SSID wrapped in double quotes when it is UTF-8 text, and the replace strips
     * every quote character; for example a reported name Lab in quotes becomes Lab, while names
     * reported without quotes pass through unchanged.
     */
    public String getSsid() {
        Context context = getActivity();
        WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wm.getConnectionInfo().getSSID().replaceAll("\"", "");
    }
}
