/*
 * Main screen. It hosts three bottom-navigation tabs (videos, screenshots, settings) and runs the
 * permission steps that end with XrecorderMainService started in the foreground with action
 * "action_show_menu". onCreate asks for notification permission on API 33+, wires the tabs,
 * selects home and calls init, which starts the permission flow unless the intent's action is
 * "Edit". Permission outcomes come back through requestSuccess, which branches on the request type
 * and on the "first_open" flag. The activity receives EventBus events only between onResume and
 * onPause, and back must be pressed twice within 2100 ms to leave.
 */
package com.video.recorder.screenrecorder.Activities;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.navigation.ui.AppBarConfiguration;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.video.recorder.screenrecorder.Floatingview.AppUtils;
import com.video.recorder.screenrecorder.Floatingview.SharedPreferenceUtils;
import com.video.recorder.screenrecorder.Floatingview.XrecorderMainService;
import com.video.recorder.screenrecorder.Model.CaptureScreen;
import com.video.recorder.screenrecorder.Model.EventCloseApp;
import com.video.recorder.screenrecorder.Model.EventShowFragmentEdit;
import com.video.recorder.screenrecorder.Model.EventShowWidget;
import com.video.recorder.screenrecorder.Model.RecorderScreen;
import com.video.recorder.screenrecorder.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MainActivity extends BaseActivity
    implements BaseActivity.SuccessPermission {

  private AppBarConfiguration mAppBarConfiguration;
  private BottomNavigationView navView;
  private static final int INDEX_FRAGMENT_LIB_VIDEO = 0;
  private static final int INDEX_FRAGMENT_LIB_IMAGE = 1;
  private static final int INDEX_FRAGMENT_EDIT = 2;
  private static final int INDEX_FRAGMENT_SETTING = 3;
  private SharedPreferenceUtils sharedPreferenceUtils;

  /**
   * True only between onResume and onPause; checkCloseApp reads it before finishing.
   */
  private boolean isActivityShow;

  private Toolbar toolbar;
  /**
   * An intent action with this value makes init select the home tab and skip the permission flow.
   */
  public static final String TYPE_EDIT_FM = "Edit";
  /**
   * Set by the first back press and cleared 2100 ms later by a posted Runnable.
   */
  public boolean backPressed;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main_content);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1);
      }
    }

    sharedPreferenceUtils = new SharedPreferenceUtils(this);

    navView = findViewById(R.id.nav_view);

    // A null tint list keeps the icons' own colours instead of tinting them.
    navView.setItemIconTintList(null);
    TextView textView = findViewById(R.id.tvTitle);

    BottomNavigationView navigation = findViewById(R.id.nav_view);
    // Each tab replaces the fragment and sets the title. The screenshot and settings tabs also ask
    // AdsManager to show an interstitial. Returning true marks the item selected; any other id
    // returns false.
    navigation.setOnNavigationItemSelectedListener(
        new BottomNavigationView.OnNavigationItemSelectedListener() {
          @Override
          public boolean onNavigationItemSelected(@NonNull MenuItem item) {
            switch (item.getItemId()) {
              case R.id.navigation_home:
                loadFragment(new HomeFragment());
                textView.setText(getString(R.string.videos));
                return true;
              case R.id.navigation_screenshot:
                loadFragment(new ScreenshotFragment());
                textView.setText(getString(R.string.screenshot));
                AdsManager.getInstance().ShowClockInterstitialAds(MainActivity.this);
                return true;

              case R.id.navigation_settings:
                loadFragment(new SettingsFragment());
                textView.setText(getString(R.string.settings));
                AdsManager.getInstance().ShowClockInterstitialAds(MainActivity.this);
                return true;
            }
            return false;
          }
        });
    findViewById(R.id.iv_rate).setOnClickListener(onClickListener);

    // Selecting home runs the listener above, so HomeFragment is loaded and titled before init
    // runs.
    navigation.setSelectedItemId(R.id.navigation_home);
    init();
  }

  public Toolbar getToolbar() {
    return toolbar;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.main_menu, menu);
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == R.id.menu_rate) {
      startActivity(new Intent(Intent.ACTION_VIEW,
          Uri.parse(getResources().getString(R.string.privacy_polity))));
      return true;
    }

    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onResume() {
    super.onResume();
    isActivityShow = true;
    // Registering here and unregistering in onPause keeps the calls paired, so events are
    // delivered only while the activity is in the foreground.
    EventBus.getDefault().register(this);
  }

  @Override
  public void onPause() {
    super.onPause();
    isActivityShow = false;
    EventBus.getDefault().unregister(this);
  }

  @Override
  public void init() {
    // The callback is set before any permission request, so every result reaches requestSuccess.
    setSuccessPermission(this);

    // A null intent, a null action or any action other than "Edit" all take the permission flow.
    if (getIntent() == null) {
      initPermission();
    } else if (getIntent().getAction() == null) {
      initPermission();

    } else if (getIntent().getAction().equals(TYPE_EDIT_FM)) {
      navView.setSelectedItemId(R.id.navigation_home);
    } else {
      initPermission();
    }
  }

  public void loadFragment(Fragment fragment) {
    // load fragment
    FragmentManager mFragmentManager = getSupportFragmentManager();
    FragmentTransaction fragmentTransaction = mFragmentManager.beginTransaction();
    fragmentTransaction.replace(R.id.nav_host_fragment, fragment);
    // Each tab switch adds a back-stack entry.
    fragmentTransaction.addToBackStack(null);
    fragmentTransaction.commit();
  }

  public void initPermission() {
    Log.d("##", "continuesInit " + checkFirstOpen() + " " + checkAllPermission());

    // On first launch, defaults are written and draw permission is requested on M+; below M the
    // first-launch flag is stored and home is shown. On later launches, with all permissions
    // granted, the service is started if overlay is allowed and it is not already running;
    // otherwise overlay permission is asked for. Without all permissions, the all-permission
    // dialog is shown.
    if (!checkFirstOpen()) {
      settingDefault();
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        showDialogDrawPermission();
      } else {
        setFileFirst();
        navView.setSelectedItemId(R.id.navigation_home);
      }
    } else {
      if (checkAllPermission()) {
        if (AppUtils.checkOverlayPermission(this)) {
          if (!checkServiceIsRunning()) {
            Intent serviceIntent = new Intent(this, XrecorderMainService.class);
            serviceIntent.setAction("action_show_menu");
            ContextCompat.startForegroundService(this, serviceIntent);
          }
        } else {
          showDialogDrawPermission();

        }
        navView.setSelectedItemId(R.id.navigation_home);
      } else {
        showDialogAllPermission();
      }
    }
  }

  private void setFileFirst() {
    Log.d("##", "setFileFirst");
    // Stored only after the first-launch steps finish. If the draw step is not completed,
    // settingDefault runs again on the next launch.
    sharedPreferenceUtils.putBoolean("first_open", true);
  }

  @Override
  public void requestSuccess(int typeRequest, boolean success, Intent data) {
    Log.d("##", "requestSuccess: " + typeRequest + " " + success);
    // Draw-permission result. The first-launch branch stores the flag; both branches ask for the
    // remaining permissions or start the service.
    if (typeRequest == REQUEST_DRAW_PERMISSION) {
      if (success) {
        if (!checkFirstOpen()) {
          navView.setSelectedItemId(R.id.navigation_home);
          if (!checkAllPermission()) {
            showDialogAllPermission();
          } else {

            if (!checkServiceIsRunning()) {
              Intent serviceIntent = new Intent(this, XrecorderMainService.class);
              serviceIntent.setAction("action_show_menu");
              ContextCompat.startForegroundService(this, serviceIntent);
            }
          }
          setFileFirst();
        } else {

          if (!checkAllPermission()) {
            navView.setSelectedItemId(R.id.navigation_home);
            showDialogAllPermission();
          } else {
            if (!checkServiceIsRunning()) {
              Intent serviceIntent = new Intent(this, XrecorderMainService.class);
              serviceIntent.setAction("action_show_menu");
              ContextCompat.startForegroundService(this, serviceIntent);

            }
          }
        }
        // Posted sticky, so a subscriber that registers later still receives the latest value.
        EventBus.getDefault().postSticky(new EventShowWidget(true));

      }
    }

    // The request code is the literal 83. indexRequestPermission picks the tab to show, 0 for home
    // and 1 for screenshots, and is then reset to -10 so a later result cannot reuse it. A denial
    // finishes the activity.
    if (typeRequest == 83) {
      if (success) {
        switch (indexRequestPermission) {
          case 0:
            navView.setSelectedItemId(R.id.navigation_home);
            break;

          case 1:
            navView.setSelectedItemId(R.id.navigation_screenshot);
            break;
        }
        indexRequestPermission = -10;
      } else {

        Toast.makeText(this, getString(R.string.authorized_error), Toast.LENGTH_SHORT).show();
        finish();
      }
    }

    // The first-launch flag is stored whether this request succeeded or not.
    if (typeRequest == REQUEST_ALL_PERMISSION) {

      if (!success) {
        Toast.makeText(this, getString(R.string.authorized_error), Toast.LENGTH_SHORT).show();
      } else {
        navView.setSelectedItemId(R.id.navigation_home);
        if (!AppUtils.checkOverlayPermission(this)) {
          // Opens the system overlay-permission screen for the package URI built from the packaged
          // string.
          Intent intent =
              new Intent(
                  Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                  Uri.parse(getString(R.string.packaged, getPackageName())));
          startActivityForResult(intent, 123);
        } else {
          if (!checkServiceIsRunning()) {
            Intent serviceIntent = new Intent(this, XrecorderMainService.class);
            serviceIntent.setAction("action_show_menu");
            ContextCompat.startForegroundService(this, serviceIntent);
          }
        }
      }
      setFileFirst();
    }

    if (typeRequest == REQUEST_CAPTURE_SCREEN) {
      if (success) {
        // The projection result is kept in CaptureScreen and RecorderScreen, where they read it
        // for later captures.
        CaptureScreen.setResultData(data);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
          RecorderScreen.setIntentData(data);
        }
      }
    }
  }

  /**
   * Builds the system screen-capture intent and hands it to showRequestCapture along with the
   * capture flag. Nothing happens below API 21.
   */
  public void requestCapturePermission(boolean capture) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      MediaProjectionManager projectionManager =
          (MediaProjectionManager)
              getSystemService(MEDIA_PROJECTION_SERVICE);
      showRequestCapture(projectionManager, projectionManager.createScreenCaptureIntent(), capture);
    }
  }

  @Override
  public void onClick(View v) {
  }

  /**
   * Writes the initial recording settings. It is reached only from the first-launch branch of
   * initPermission.
   */
  private void settingDefault() {
    Log.d("##", "settingDefault");

    sharedPreferenceUtils.putString(
        "setting_video_res",
        getString(R.string.video_res_720));
    sharedPreferenceUtils.putString(
        "setting_quality", getString(R.string.auto));
    sharedPreferenceUtils.putString(
        "setting_fps", getString(R.string.auto));

    sharedPreferenceUtils.putBoolean("setting_audio_record", true);
    sharedPreferenceUtils.putBoolean("setting_invert_color", false);
    sharedPreferenceUtils.putBoolean("setting_hide_window", false);
    sharedPreferenceUtils.putBoolean("setting_shake_close", true);
    sharedPreferenceUtils.putBoolean("setting_dont_close_app", true);
    sharedPreferenceUtils.putBoolean("setting_tat_de_xuat", false);

    sharedPreferenceUtils.putString(
        "setting_countdown", getString(R.string.countdown_3s));
  }

  /**
   * True once setFileFirst has stored "first_open".
   */
  private boolean checkFirstOpen() {
    return new SharedPreferenceUtils(this)
        .getBoolean("first_open");
  }

  /**
   * Scans the services that getRunningServices returns and matches them by class name, so a second
   * start of XrecorderMainService is skipped.
   */
  private boolean checkServiceIsRunning() {
    ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
    for (ActivityManager.RunningServiceInfo service :
        manager.getRunningServices(Integer.MAX_VALUE)) {
      if (XrecorderMainService.class.getName().equals(service.service.getClassName())) {
        return true;
      }
    }
    return false;
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void checkShowFragmentEdit(EventShowFragmentEdit event) {
    if (event != null) {
      if (event.isShow()) {
        navView.setSelectedItemId(R.id.navigation_home);
      }
    }
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void checkCloseApp(EventCloseApp event) {
    if (event != null) {
      if (event.isClose()) {
        // Closes only while the activity is resumed.
        if (isActivityShow) {
          finish();
        }
      }
    }
  }

  @Override
  public void onBackPressed() {
    Log.d("##", "onBackPressed " + backPressed + " " + (navView.getSelectedItemId() == R.id.navigation_home));
    // For example, presses at 0 s and 1.5 s exit. With presses at 0 s and 2.5 s, the second only
    // shows the snackbar again and restarts the window.
    if (backPressed) {
      super.onBackPressed();
      finish();
    } else {
      backPressed = true;
      Snackbar.make(findViewById(R.id.container), getString(R.string.press_again_exit), Snackbar.LENGTH_SHORT).show();
      // The no-argument Handler uses the current thread's looper, which is the main thread here,
      // so the reset runs on the UI thread.
      new Handler().postDelayed(new Runnable() {
        @Override
        public void run() {
          backPressed = false;
        }
      }, 2100);

    }
  }


  /**
   * The rate icon opens the same URI as the menu_rate option item.
   */
  private View.OnClickListener onClickListener = new View.OnClickListener() {

    @Override
    public void onClick(View v) {
      if (v.getId() == R.id.iv_rate) {
        startActivity(new Intent(Intent.ACTION_VIEW,
            Uri.parse(getResources().getString(R.string.privacy_polity))));
      }

    }
  };
}
