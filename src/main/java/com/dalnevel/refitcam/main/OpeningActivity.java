/*
 * Gates entry to MainActivity. On create it requests the runtime permissions through Dexter, then
 * checks that the GPS provider is on and, if so, opens MainActivity after a two-second delay and
 * closes itself. Denied permissions close the screen with a message. A disabled GPS brings up a
 * non-cancelable dialog that either opens the system location settings, whose return triggers a
 * recheck, or simply asks again. mEventHandler and mChangeRunnable are shared with the back-key
 * and destroy paths so that a pending launch can be dropped.
 */
package com.dalnevel.refitcam.main;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.dalnevel.refitcam.R;

import java.util.List;

public class OpeningActivity extends Activity {
    private final String TAG = OpeningActivity.class.getSimpleName();

    /**
     * Request code passed to startActivityForResult for the location settings screen and matched
     * in onActivityResult.
     */
    private final int ACTIVITY_RESULT_GPS_SETTING = 100;

    private Handler mEventHandler = null;
    private Runnable mChangeRunnable = null;

    private MultiplePermissionsListener mMultiplePermissionsListener = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_openning);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Created on the main thread, so the delayed launch in checkLocation runs there as well.
        mEventHandler = new Handler();

        checkPermission();
    }

    private void checkPermission() {
        mMultiplePermissionsListener = new MultiplePermissionsListener() {
            @Override
            public void onPermissionsChecked(MultiplePermissionsReport multiplePermissionsReport) {
                if (multiplePermissionsReport.areAllPermissionsGranted()) {
                    checkLocation();
                }
                else {
                    Toast.makeText(getApplicationContext(), R.string.permission_rationale_message, Toast.LENGTH_LONG).show();
                    finish();
                }
            }

            @Override
            public void onPermissionRationaleShouldBeShown(List<PermissionRequest> list, PermissionToken permissionToken) {
                // The request continues without any explanation being shown to the user.
                permissionToken.continuePermissionRequest();
            }
        };

        // From Android P on, CAMERA is requested together with the six shared permissions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // onSameThread delivers the listener callbacks on the calling main thread, where
            // checkLocation can build its dialog.
            Dexter.withActivity(this)
                    .withPermissions(
                            Manifest.permission.RECORD_AUDIO,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.ACCESS_WIFI_STATE,
                            Manifest.permission.CHANGE_WIFI_STATE,
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION,
                            Manifest.permission.CAMERA).withListener(mMultiplePermissionsListener).onSameThread().check();
        } else {
            Dexter.withActivity(this)
                    .withPermissions(
                            Manifest.permission.RECORD_AUDIO,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.ACCESS_WIFI_STATE,
                            Manifest.permission.CHANGE_WIFI_STATE,
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION).withListener(mMultiplePermissionsListener).onSameThread().check();
        }
    }

    private void checkLocation() {
        final LocationManager locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager != null) {
            final boolean isGpsEnable = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            // With GPS off, the location mode picks the message: LOCATION_MODE_OFF asks to switch
            // location on, and LOCATION_MODE_BATTERY_SAVING asks to change the mode.
            if (!isGpsEnable) {
                int gpsMode;
                try {
                    gpsMode = Settings.Secure.getInt(getContentResolver(), Settings.Secure.LOCATION_MODE);
                } catch (Settings.SettingNotFoundException e) {
                    Toast.makeText(getApplicationContext(), R.string.gpsEnableError, Toast.LENGTH_LONG).show();
                    return;
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.Theme_AppCompat_Dialog_Alert);
                if (gpsMode == Settings.Secure.LOCATION_MODE_OFF) {
                    builder.setMessage(R.string.gpsRequireEnable);
                } else if (gpsMode == Settings.Secure.LOCATION_MODE_BATTERY_SAVING) {
                    builder.setMessage(R.string.gpsRequireChangeMode);
                }
                // Not cancelable, so the dialog ends only through one of its two buttons.
                builder.setCancelable(false);

                builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        Intent gpsOptionsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        // The settings screen returns to onActivityResult, which runs this check
                        // again.
                        startActivityForResult(gpsOptionsIntent, ACTIVITY_RESULT_GPS_SETTING);
                    }
                });

                builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Runs the check again at once. While GPS is still off this shows the same
                        // dialog again, so the user cannot get past it without enabling GPS.
                        checkLocation();
                        Toast.makeText(getApplicationContext(), R.string.gpsRequireEnableMessage, Toast.LENGTH_LONG).show();
                    }
                });

                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            }
            else {
                mChangeRunnable = new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(OpeningActivity.this, MainActivity.class);
                        startActivity(intent);
                        finish();
                    }
                };

                // Delay in milliseconds before MainActivity opens; back or destroy before then
                // removes the runnable.
                mEventHandler.postDelayed(mChangeRunnable, 2000);
            }
        }
        else {
            // Without a LocationManager only a message is shown and nothing further happens.
            Toast.makeText(getApplicationContext(), R.string.gpsEnableError, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // Back cancels a pending launch and closes the screen; returning false reports the key
            // as not consumed.
            case KeyEvent.KEYCODE_BACK:
                mEventHandler.removeCallbacks(mChangeRunnable);
                finish();
                return false;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A launch still pending is dropped with this screen.
        mEventHandler.removeCallbacks(mChangeRunnable);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            // resultCode is not looked at; the GPS state is read afresh instead.
            case ACTIVITY_RESULT_GPS_SETTING:
                checkLocation();
                break;
        }
    }
}
