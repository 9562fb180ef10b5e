/*
 * Shows the app's recording settings, keeps each row in step with the values stored through
 * SharedPreferenceUtils, and lets the user switch the app language. initView binds the rows,
 * registers this fragment as click and check listener, then fillDataInFile copies stored values
 * into the views. A tap on a row flips its switch and saves the value itself, while a direct tap
 * on a switch is saved in onCheckedChanged; the shared isClickLayout flag keeps the two paths from
 * saving the same change twice. List settings open a radio dialog and store the chosen text. A
 * language change applies the locale and restarts through SplashActivity.
 */
package com.video.recorder.screenrecorder.Activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.video.recorder.screenrecorder.Floatingview.BaseDialogRadiobox;
import com.video.recorder.screenrecorder.Floatingview.MyConstants;
import com.video.recorder.screenrecorder.Floatingview.SharedPreferenceUtils;
import com.video.recorder.screenrecorder.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Serves as the click listener for every row and the check listener for every switch, telling them
 * apart by view id.
 */
public class SettingsFragment extends Fragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    private View rootView;
    private Activity context;

    private RelativeLayout layoutVideoRes, layoutVideoQuality, layoutFPS, layoutAudio, layoutDontCloseApp,
            layoutDisableFinnishPopup, layoutCountDown, layoutHideFloating, layoutShakeStop, layoutLanguage;
    private Switch swAudio, swDontCloseApp, swDisableFinnishPopup, swHideFloating, swShakeStop;
    public TextView tvFPS, tvVideoRes, tvVideoQuality, tvCountDown;
    private TextView tvLanguage;
    SharedPreferenceUtils sharedPreferenceUtils;
    /**
     * Name of the environment variable read by getAllStorageLocations; the two keys below name the
     * entries of the map that method builds.
     */
    final String ENV_SECONDARY_STORAGE = "SECONDARY_STORAGE";
    final String EXTERNAL_SD_CARD = "externalSdCard";
    final String SD_CARD = "sdCard";
    /**
     * Set by a row tap just before it calls setChecked on that row's switch. The setChecked call
     * fires onCheckedChanged synchronously, which sees the flag, skips its own save and clears it.
     * One flag serves all five switches, so it must be cleared in that same callback before the
     * next tap.
     */
    boolean isClickLayout = false;
    public SettingsFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The host activity is kept for building preferences and dialogs and for finishing it on a
        // language restart.
        context = getActivity();
        rootView = inflater.inflate(R.layout.fragment_settings, container, false);
        initView();
        return rootView;
    }

    public void initView() {
        layoutVideoRes = rootView.findViewById(R.id.setting_res_container);
        tvVideoRes = rootView.findViewById(R.id.setting_res_tv);
        layoutVideoQuality = rootView.findViewById(R.id.setting_quality_container);
        tvVideoQuality = rootView.findViewById(R.id.setting_quality_tv);
        layoutFPS = rootView.findViewById(R.id.setting_fps_container);
        tvFPS = rootView.findViewById(R.id.setting_fps_tv);
        layoutAudio = rootView.findViewById(R.id.setting_audio_container);
        swAudio = rootView.findViewById(R.id.setting_audio_sw);
        layoutVideoRes.setOnClickListener(this);
        layoutVideoQuality.setOnClickListener(this);
        layoutFPS.setOnClickListener(this);
        layoutAudio.setOnClickListener(this);
        swAudio.setOnCheckedChangeListener(this);

        layoutHideFloating = rootView.findViewById(R.id.setting_hide_window_container);
        swHideFloating = rootView.findViewById(R.id.setting_hide_window_sw);
        layoutShakeStop = rootView.findViewById(R.id.setting_shake_stop_container);
        swShakeStop = rootView.findViewById(R.id.setting_shake_stop_sw);
        layoutDontCloseApp = rootView.findViewById(R.id.setting_close_app_when_exit_container);
        swDontCloseApp = rootView.findViewById(R.id.setting_close_app_when_exit_sw);
        layoutDisableFinnishPopup = rootView.findViewById(R.id.setting_disable_popup_screenshots_container);
        swDisableFinnishPopup = rootView.findViewById(R.id.setting_disable_popup_screenshots_sw);
        layoutCountDown = rootView.findViewById(R.id.setting_countdown_container);
        tvCountDown = rootView.findViewById(R.id.setting_countdown_tv);
        layoutLanguage = rootView.findViewById(R.id.setting_language_container);
        tvLanguage = rootView.findViewById(R.id.setting_language_tv);
        layoutHideFloating.setOnClickListener(this);
        layoutShakeStop.setOnClickListener(this);
        layoutDontCloseApp.setOnClickListener(this);
        layoutDisableFinnishPopup.setOnClickListener(this);
        layoutCountDown.setOnClickListener(this);
        layoutLanguage.setOnClickListener(this);

        swHideFloating.setOnCheckedChangeListener(this);
        swShakeStop.setOnCheckedChangeListener(this);
        swDontCloseApp.setOnCheckedChangeListener(this);
        swDisableFinnishPopup.setOnCheckedChangeListener(this);
        // Must be created before fillDataInFile, which reads every setting through it.
        sharedPreferenceUtils = new SharedPreferenceUtils(context);
        // Gives the empty language code a label, so "no language chosen" shows as the default
        // entry in the language list and in the lookup below. Rerunning this only overwrites the
        // same key.
        MyConstants.languageMaps.put("", getString(R.string.str_default));
        // Reads the static code that SplashActivity loaded from preferences at startup; the empty
        // code shows the default label.
        if (SplashActivity.language != "") {
            tvLanguage.setText(MyConstants.languageMaps.get(SplashActivity.language));
        } else {
            tvLanguage.setText(getResources().getString(R.string.str_default));
        }
        // The switch listeners are already attached, so each setChecked inside fillDataInFile that
        // changes a switch calls onCheckedChanged with the flag false and writes the value just
        // read back to preferences.
        fillDataInFile();

        getAllStorageLocations();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.setting_hide_window_container:
                // Raised before setChecked so onCheckedChanged does not store the value a second
                // time; the branch below stores it itself.
                isClickLayout = true;
                if (swHideFloating.isChecked()) {
                    swHideFloating.setChecked(false);
                    sharedPreferenceUtils.putBoolean("setting_hide_window", false);
                } else {
                    swHideFloating.setChecked(true);
                    sharedPreferenceUtils.putBoolean("setting_hide_window", true);

                }
                break;
            case R.id.setting_shake_stop_container:
                isClickLayout = true;
                if (swShakeStop.isChecked()) {
                    swShakeStop.setChecked(false);
                    sharedPreferenceUtils.putBoolean("setting_shake_close", false);
                } else {
                    swShakeStop.setChecked(true);
                    sharedPreferenceUtils.putBoolean("setting_shake_close", true);
                }
                break;
            case R.id.setting_close_app_when_exit_container:
                isClickLayout = true;
                if (swDontCloseApp.isChecked()) {
                    swDontCloseApp.setChecked(false);
                    sharedPreferenceUtils.putBoolean("setting_dont_close_app", false);
                } else {
                    swDontCloseApp.setChecked(true);
                    sharedPreferenceUtils.putBoolean("setting_dont_close_app", true);
                }
                break;
            case R.id.setting_disable_popup_screenshots_container:
                isClickLayout = true;
                if (swDisableFinnishPopup.isChecked()) {
                    swDisableFinnishPopup.setChecked(false);
                    sharedPreferenceUtils.putBoolean("setting_tat_de_xuat", false);
                } else {
                    swDisableFinnishPopup.setChecked(true);
                    sharedPreferenceUtils.putBoolean("setting_tat_de_xuat", true);
                }
                break;
            case R.id.setting_audio_container:
                isClickLayout = true;
                if (swAudio.isChecked()) {
                    swAudio.setChecked(false);
                    sharedPreferenceUtils.putBoolean("setting_audio_record", false);
                } else {
                    swAudio.setChecked(true);
                    sharedPreferenceUtils.putBoolean("setting_audio_record", true);
                }
                break;
            case R.id.setting_res_container:
                // The chosen entry's text, not its index, is what gets stored, so fillDataInFile
                // can show it directly. The 0 passed to the dialog is kept as it stands.
                final String[] resolutionOptions = getResources().getStringArray(R.array.dialog_cai_dat_do_phan_giai);
                BaseDialogRadiobox dialog = new BaseDialogRadiobox(context, getString(R.string.video_res), resolutionOptions, 0) {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which indexes the same array the dialog was built from.
                        String item = resolutionOptions[which];
                        sharedPreferenceUtils.putString("setting_video_res", item);
                        tvVideoRes.setText(item);
                        dialog.dismiss();
                    }
                };
                dialog.show();
                break;
            case R.id.setting_quality_container:
                final String[] qualityOptions = getResources().getStringArray(R.array.dialog_cai_dat_chat_luong_video);
                BaseDialogRadiobox dialogQuality = new BaseDialogRadiobox(context, getString(R.string.video_quality), qualityOptions, 0) {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String selected = qualityOptions[which];
                        Log.d("##", "onClick:1 " + selected);
                        sharedPreferenceUtils.putString("setting_quality", selected);
                        tvVideoQuality.setText(selected);
                        dialog.dismiss();
                    }
                };
                dialogQuality.show();
                break;
            case R.id.setting_fps_container:
                final String[] fpsOptions = getResources().getStringArray(R.array.dialog_cai_dat_fps);
                BaseDialogRadiobox dialogFps = new BaseDialogRadiobox(context, getString(R.string.fps), fpsOptions, 0) {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String selected = fpsOptions[which];
                        Log.d("##", "onClick:2 " + selected);
                        sharedPreferenceUtils.putString("setting_fps", selected);
                        tvFPS.setText(selected);
                        dialog.dismiss();
                    }
                };
                dialogFps.show();
                break;
            case R.id.setting_countdown_container:
                // Same pattern as the other list dialogs; the stored text is also what
                // fillDataInFile falls back from when it is empty.
                final String[] arrCountDown = getResources().getStringArray(R.array.dialog_cai_dat_dem_nguoc);
                BaseDialogRadiobox dialogCountDown = new BaseDialogRadiobox(context, getString(R.string.countdown), arrCountDown, 0) {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String selected = arrCountDown[which];
                        sharedPreferenceUtils.putString("setting_countdown", selected);
                        tvCountDown.setText(selected);
                        dialog.dismiss();
                    }
                };
                dialogCountDown.show();
                break;

            // Keys and labels come from the same unchanged map, so item i in the dialog matches
            // keyLanguages.get(i). If the stored code is not a key, selectedIndex is -1 and no item
            // is preselected.
            case R.id.setting_language_container:
                // An unset language reads as the empty code, which matches the empty key added in
                // initView.
                String currentSelected = sharedPreferenceUtils.getString("key_language");
                final ArrayList<String> keyLanguages = new ArrayList<>(MyConstants.languageMaps.keySet());
                final int selectedIndex = keyLanguages.indexOf(currentSelected);

                new AlertDialog.Builder(context, R.style.MyAlertDialogStyle)
                        .setTitle(R.string.language)
                        .setSingleChoiceItems(MyConstants.languageMaps.values().toArray(new CharSequence[keyLanguages.size()]), selectedIndex, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // Choosing the entry that is already selected only closes the
                                // dialog; there is no save and no restart.
                                if (which != selectedIndex) {
                                    sharedPreferenceUtils.putString("key_language", keyLanguages.get(which));
                                    // Passing true restarts the app through SplashActivity, which
                                    // reads the code just stored and applies it again.
                                    loadLanguage(keyLanguages.get(which), true);
                                }
                            }
                        }).create().show();
                break;
        }
    }

    /**
     * Applies a language code to this fragment's resources; with isStartActivity true it also
     * launches SplashActivity and finishes the host activity, so the screens are rebuilt under the
     * new locale.
     */
    public void loadLanguage(String languageToLoad, boolean isStartActivity) {
        Locale locale = new Locale(languageToLoad);
        Resources resources = getResources();
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        Configuration config = resources.getConfiguration();
        // Both Chinese codes are mapped to the preset Chinese locales; every other code is used as
        // a plain language code, for example "fr" becomes new Locale("fr").
        if (languageToLoad.equals("zh")) {
            config.locale = Locale.SIMPLIFIED_CHINESE;
        } else if (languageToLoad.equals("zh-rTW")) {
            config.locale = Locale.TRADITIONAL_CHINESE;
        } else {
            config.locale = locale;
        }

        // Changes the shared resource configuration, which affects strings loaded from it after
        // this call.
        resources.updateConfiguration(config, displayMetrics);
        if (isStartActivity) {
            startActivity(new Intent(context, SplashActivity.class));
            context.finish();
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        // Reached both from a direct tap on a switch and from setChecked calls made in onClick and
        // fillDataInFile. It saves only when isClickLayout is false, then always clears the flag.
        switch (compoundButton.getId()) {
            case R.id.setting_audio_sw:
                // For a row tap, onClick has already stored the value, so this save is skipped.
                if (!isClickLayout)
                    sharedPreferenceUtils.putBoolean("setting_audio_record", isChecked);
                // Cleared even when the save ran, so a stale true can never hide the next direct
                // switch tap.
                isClickLayout = false;
                break;
            case R.id.setting_close_app_when_exit_sw:
                if (!isClickLayout)
                    sharedPreferenceUtils.putBoolean("setting_dont_close_app", isChecked);
                isClickLayout = false;
                break;
            case R.id.setting_disable_popup_screenshots_sw:
                if (!isClickLayout)
                    sharedPreferenceUtils.putBoolean("setting_tat_de_xuat", isChecked);
                isClickLayout = false;
                break;
            case R.id.setting_hide_window_sw:
                if (!isClickLayout)
                    sharedPreferenceUtils.putBoolean("setting_hide_window", isChecked);
                isClickLayout = false;
                break;
            case R.id.setting_shake_stop_sw:
                if (!isClickLayout)
                    sharedPreferenceUtils.putBoolean("setting_shake_close", isChecked);
                isClickLayout = false;
                break;
        }
    }

    /**
     * Copies stored settings into the views. Text settings are set as stored, so an empty value
     * shows an empty label, except the countdown, which gets a default.
     */
    private void fillDataInFile() {
        String resVideo = sharedPreferenceUtils.getString("setting_video_res");
        String quality = sharedPreferenceUtils.getString("setting_quality");
        String fps = sharedPreferenceUtils.getString("setting_fps");
        String savePath = sharedPreferenceUtils.getString("setting_save_location");
        boolean audio = sharedPreferenceUtils.getBoolean("setting_audio_record");
        boolean invert = sharedPreferenceUtils.getBoolean("setting_invert_color");
        Log.d("##", "fillDataInFile: " + resVideo + "_" + quality + "_" + fps + "_" + audio);
        tvVideoRes.setText(resVideo);
        tvVideoQuality.setText(quality);
        tvFPS.setText(fps);
        swAudio.setChecked(audio);

        boolean hideWindow = sharedPreferenceUtils.getBoolean("setting_hide_window");
        boolean shakeClose = sharedPreferenceUtils.getBoolean("setting_shake_close");
        boolean dontCloseApp = sharedPreferenceUtils.getBoolean("setting_dont_close_app");
        boolean tatDeXuat = sharedPreferenceUtils.getBoolean("setting_tat_de_xuat");
        String countDown = sharedPreferenceUtils.getString("setting_countdown");
        swHideFloating.setChecked(hideWindow);
        swShakeStop.setChecked(shakeClose);
        swDontCloseApp.setChecked(dontCloseApp);
        swDisableFinnishPopup.setChecked(tatDeXuat);
        // With no countdown stored, the 3 s label is both shown and saved, so later readers of
        // setting_countdown find a value.
        if (countDown.equals(""))
        {
            tvCountDown.setText(getString(R.string.countdown_3s));
            sharedPreferenceUtils.putString("setting_countdown", getString(R.string.countdown_3s));
        }
        else
        {
            tvCountDown.setText(countDown);

        }
    }

    /**
     * Builds a map of storage roots: the primary external storage under "sdCard", plus one entry
     * per path in the SECONDARY_STORAGE environment variable. It also works out and logs the free
     * space on the primary storage.
     */
    public Map<String, File> getAllStorageLocations() {
        Map<String, File> map = new HashMap<String, File>(10);
        Log.d("##", "getAllStorageLocations: " + ContextCompat.getExternalFilesDirs(context,null).length);

        map.put(SD_CARD, Environment.getExternalStorageDirectory());


        final String rawSecondaryStoragesStr = System.getenv(ENV_SECONDARY_STORAGE);
        if (!TextUtils.isEmpty(rawSecondaryStoragesStr)) {
            // The variable holds a colon-separated path list. For example "/a:/b" gives
            // externalSdCard = /a and externalSdCard_1 = /b.
            final String[] rawSecondaryStorages = rawSecondaryStoragesStr.split(":");
            for (int i = 0; i < rawSecondaryStorages.length; i++) {

                String rawSecondaryStorage = rawSecondaryStorages[i];
                // For i == 0 the format string is empty, so the extra argument is ignored and the
                // key has no suffix.
                map.put(EXTERNAL_SD_CARD + String.format(i == 0 ? "" : "_%d", i), new File(rawSecondaryStorage));
            }
        }
        // Free space is measured only for the primary storage root stored above.
        final StatFs stat = new StatFs(map.get(SD_CARD).getPath());

        long blockSize;
        long availableBlocks;
        double availableStore =0;
        // The long block getters exist only from API 18 on; on older systems availableStore stays
        // 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            blockSize = stat.getBlockSizeLong();
            availableBlocks = stat.getAvailableBlocksLong();

            // free space in GB
            availableStore = (blockSize * availableBlocks)/1073741824.0;
        }
        Log.d("##", "getstore: " + availableStore);
        return map;
    }

}
