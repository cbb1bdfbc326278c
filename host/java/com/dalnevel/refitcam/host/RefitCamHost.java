/*
 * Drives the app under Robolectric as a device and its user would. start grants the manifest's
 * permissions except deniedPermission, sets GPS, Wi-Fi and an accelerometer, and launches the
 * launcher activity. The host keeps its own back stack of ActivityControllers, and each user
 * action ends in pump. pump advances the main looper by the real time passed, then for up to 20
 * rounds starts activities asked for, answers permission requests and closes finished activities,
 * delivering their results. Intents resolving to no app activity become system screens recorded in
 * externalIntents, and toasts, dialogs, screens and new files are logged to events in order.
 */
package com.dalnevel.refitcam.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.location.LocationManager;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The device and the user around RefitCam, with Robolectric as the Android host. It plays the
 * host's part and nothing of the app's: it grants (or denies) the permissions the app asks, turns
 * GPS on or off, joins Wi-Fi to the gateway, starts each activity the app starts and returns their
 * results, attaches a USB camera, turns the device, runs the main looper in real time while the
 * app's threads work, and taps, answers dialogs and presses Back as a user does. The run
 * (RefitCamRun) and the tests drive the app through it.
 */
public class RefitCamHost {
    /**
     * Reported as the connection's SSID while joined; when not joined, a different SSID with
     * DISCONNECTED is reported.
     */
    public static final String GATEWAY_SSID = "REFIT CAM GATEWAY";
    /**
     * Length of one waitMs tick, and the smallest step pump advances the main looper's clock by.
     */
    private static final long TICK_MS = 10;
    /** The real time the main looper's clock was last run up to, or 0 before the first tick. */
    private long mLooperTimeAt = 0;

    /** A permission the user denies when asked, or null to allow them all. */
    public String deniedPermission = null;
    /** GPS at the start, and whether the user turns it on in the location settings. */
    public boolean gpsOn = true;
    public boolean gpsOnInSettings = true;
    /** Wi-Fi joined to the gateway at the start, and whether the user joins it in the settings. */
    public boolean wifiJoined = true;
    public boolean wifiJoinInSettings = true;

    private final Application mApplication = RuntimeEnvironment.getApplication();
    /**
     * The app's task, bottom first; the last entry is the current activity, and finishing entries
     * stay until closeFinishedActivities removes them.
     */
    private final List<Entry> mStack = new ArrayList<>();
    private final List<String> mEvents = new ArrayList<>();
    /**
     * Path to size of each file under DCIM/RefitCam at the last snapshot, for reportFiles to
     * compare against.
     */
    private final Map<String, Long> mKnownFiles = new LinkedHashMap<>();
    /**
     * Every intent that resolved to no app activity, in the order started.
     */
    private final List<Intent> mExternalIntents = new ArrayList<>();
    /**
     * Counts of toasts and dialogs already turned into events, so report adds only the new ones.
     */
    private int mToastsSeen = 0;
    private int mDialogsSeen = 0;
    /**
     * The shadow keeps returning the last request, so remembering it stops the same request being
     * answered twice.
     */
    private ShadowActivity.PermissionsRequest mAnsweredRequest = null;
    private UsbDevice mUsbDevice = null;
    private PrintStream mLog = null;

    /** One activity of the app's task, with the request that started it. */
    private static class Entry {
        final ActivityController<? extends Activity> controller;
        final Intent intent;
        /**
         * Below 0 for a start that wants no result, such as the launch, which start passes as -1.
         */
        final int requestCode;
        /**
         * The entry that started this one, or null for the launch; it gets the result when this
         * one closes.
         */
        final Entry requester;

        Entry(ActivityController<? extends Activity> controller, Intent intent, int requestCode, Entry requester) {
            this.controller = controller;
            this.intent = intent;
            this.requestCode = requestCode;
            this.requester = requester;
        }
    }

    /** Prints what the app shows (toasts, dialogs, started activities, files) as it happens. */
    public RefitCamHost log(PrintStream out) {
        mLog = out;
        return this;
    }

    // ---------------------------------------------------------------------------------------
    // Start
    // ---------------------------------------------------------------------------------------

    /**
     * Sets the device up and starts the manifest's launcher activity, as a tap on the app's icon.
     */
    public RefitCamHost start() {
        PackageManager packageManager = mApplication.getPackageManager();
        try {
            // Permissions are granted before launch, except deniedPermission, so a check for it
            // finds it missing, and if the app asks for it, answerPermissionRequest denies it
            // again.
            String[] requested = packageManager.getPackageInfo(mApplication.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
            for (String permission : requested) {
                if (!permission.equals(deniedPermission)) shadowOf(mApplication).grantPermissions(permission);
            }
        } catch (PackageManager.NameNotFoundException e) {
            // The app's own package must be found; failing is a setup error, not a case to handle.
            throw new IllegalStateException(e);
        }
        // One shared storage, DCIM inside it, as on a device.
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getParentFile().toPath());
        setGps(gpsOn);
        setWifiJoined(wifiJoined);
        SensorManager sensorManager = (SensorManager) mApplication.getSystemService(Context.SENSOR_SERVICE);
        // turn looks this sensor up by type to send its gravity readings.
        shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        // Files present before launch form the baseline, so reportFiles reports only what the app
        // writes.
        snapshotFiles();

        Intent launcher = packageManager.getLaunchIntentForPackage(mApplication.getPackageName());
        startActivity(launcher, -1, null);
        // This first pump runs the launch's posted work and any activity or permission request
        // made at once.
        pump();
        return this;
    }

    private void setGps(boolean on) {
        LocationManager locationManager = (LocationManager) mApplication.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setLocationEnabled(on);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
    }

    /** Joined: the connection info the app reads says the gateway, association completed. */
    public void setWifiJoined(boolean joined) {
        WifiManager wifiManager = (WifiManager) mApplication.getSystemService(Context.WIFI_SERVICE);
        // Wi-Fi stays enabled either way; only the connection info tells joined from not joined.
        wifiManager.setWifiEnabled(true);
        WifiInfo info = ShadowWifiInfo.newInstance();
        ShadowWifiInfo shadowInfo = Shadow.extract(info);
        shadowInfo.setSSID(joined ? GATEWAY_SSID : "HOME");
        shadowInfo.setSupplicantState(joined ? SupplicantState.COMPLETED : SupplicantState.DISCONNECTED);
        shadowOf(wifiManager).setConnectionInfo(info);
    }

    // ---------------------------------------------------------------------------------------
    // Time
    // ---------------------------------------------------------------------------------------

    /** Lets the given real time pass, running the main looper along with it. */
    public RefitCamHost waitMs(long millis) {
        // Sleeps before each check, so even waitMs(0) sleeps one tick and pumps once; waitMs(25)
        // pumps about three times.
        long end = System.currentTimeMillis() + millis;
        do {
            try {
                Thread.sleep(TICK_MS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                // An interrupt ends the wait early, with the flag restored.
                return this;
            }
            pump();
        } while (System.currentTimeMillis() < end);
        return this;
    }

    /** Waits (in real time) up to timeoutMs for the condition. */
    public boolean waitFor(long timeoutMs, java.util.function.BooleanSupplier condition) {
        long end = System.currentTimeMillis() + timeoutMs;
        // A condition already true returns at once without pumping; otherwise each false check is
        // followed by one tick, and a false check after timeoutMs returns false.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            waitMs(TICK_MS);
        }
        return true;
    }

    /** One tick: the looper's due work, then the host's answers to what the app asked. */
    private void pump() {
        // The looper's clock keeps up with real time, however long the last tick took.
        long now = System.currentTimeMillis();
        // If 300 ms passed since the last tick, the looper idles 300 ms so its delayed work comes
        // due as on a device; the first tick and shorter gaps use TICK_MS.
        long elapsed = mLooperTimeAt == 0 ? TICK_MS : Math.max(TICK_MS, now - mLooperTimeAt);
        mLooperTimeAt = now;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(elapsed));
        // The non-short-circuit | runs all three every round; rounds repeat while any acted,
        // idling the looper between them, up to 20 rounds.
        for (int round = 0; round < 20 && (startNextActivity() | answerPermissionRequest() | closeFinishedActivities()); round++) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        report();
    }

    // ---------------------------------------------------------------------------------------
    // Activities
    // ---------------------------------------------------------------------------------------

    public Activity current() {
        // The top entry's activity even while finishing; the next pump removes it.
        return mStack.isEmpty() ? null : mStack.get(mStack.size() - 1).controller.get();
    }

    public List<Intent> externalIntents() {
        return mExternalIntents;
    }

    private boolean startNextActivity() {
        if (mStack.isEmpty()) return false;
        // Takes one started intent per call; further ones are taken in pump's following rounds.
        ShadowActivity.IntentForResult started = shadowOf(current()).getNextStartedActivityForResult();
        if (started == null) return false;
        // The requester is the topmost activity not finishing, so a starter that finishes in the
        // same step is skipped in favour of the one below it.
        startActivity(started.intent, started.requestCode, topUnfinished());
        return true;
    }

    private Entry topUnfinished() {
        for (int i = mStack.size() - 1; i >= 0; i--) {
            if (!mStack.get(i).controller.get().isFinishing()) return mStack.get(i);
        }
        return null;
    }

    private void startActivity(Intent intent, int requestCode, Entry requester) {
        ComponentName component = intent.getComponent();
        // An implicit intent is resolved through the package manager; one matching no activity
        // leaves component null.
        if (component == null) {
            ActivityInfo info = intent.resolveActivityInfo(mApplication.getPackageManager(), 0);
            component = info == null ? null : new ComponentName(info.packageName, info.name);
        }
        // A class missing from the classpath or not an Activity counts as outside the app.
        Class<? extends Activity> activityClass = component == null ? null : loadActivity(component.getClassName());
        if (activityClass == null) {
            startSystemActivity(intent, requestCode, requester);
            return;
        }
        event("activity: " + activityClass.getSimpleName());
        Entry below = mStack.isEmpty() ? null : mStack.get(mStack.size() - 1);
        // The old top pauses, the new one is set up to resumed, then the old one stops only under
        // an opaque activity, so a translucent one leaves it paused.
        if (below != null && !below.controller.get().isFinishing()) below.controller.pause();
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(activityClass, intent).setup();
        mStack.add(new Entry(controller, intent, requestCode, requester));
        if (below != null && !below.controller.get().isFinishing() && !isTranslucent(controller.get())) below.controller.stop();
    }

    @SuppressWarnings("unchecked")
    private Class<? extends Activity> loadActivity(String className) {
        try {
            Class<?> type = Class.forName(className);
            return Activity.class.isAssignableFrom(type) ? (Class<? extends Activity>) type : null;
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    private boolean isTranslucent(Activity activity) {
        // A theme without the attribute counts as opaque through the false default.
        android.content.res.TypedArray attributes = activity.getTheme().obtainStyledAttributes(new int[]{android.R.attr.windowIsTranslucent});
        boolean translucent = attributes.getBoolean(0, false);
        attributes.recycle();
        return translucent;
    }

    /**
     * A screen of the system (settings, a chooser): the user does there what the host is told,
     * then comes back to the app with no result.
     */
    private void startSystemActivity(Intent intent, int requestCode, Entry requester) {
        mExternalIntents.add(intent);
        String action = intent.getAction();
        if (Intent.ACTION_CHOOSER.equals(action)) {
            Intent target = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            event("chooser: " + intent.getStringExtra(Intent.EXTRA_TITLE) + " -> " + describe(target));
        } else {
            event("system screen: " + action);
        }
        // The launch has no requester, so there is no activity to take away and bring back.
        if (requester == null) return;
        ActivityController<? extends Activity> controller = requester.controller;
        // The requester is paused and stopped as if covered; the settings the host was told about
        // are applied meanwhile, so it sees them on restart.
        controller.pause().stop();
        if (Settings.ACTION_LOCATION_SOURCE_SETTINGS.equals(action) && gpsOnInSettings) setGps(true);
        if (Settings.ACTION_WIFI_SETTINGS.equals(action) && wifiJoinInSettings) setWifiJoined(true);
        controller.restart();
        // Only a start made for a result gets RESULT_CANCELED with no data, delivered before
        // onResume.
        if (requestCode >= 0) shadowOf(controller.get()).receiveResult(intent, Activity.RESULT_CANCELED, null);
        controller.resume();
    }

    private static String describe(Intent intent) {
        if (intent == null) return "nothing";
        Object stream = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        // A shared stream, if present, is shown instead of the data URI.
        return intent.getAction() + " " + intent.getType() + " " + (stream != null ? stream : intent.getData());
    }

    private boolean closeFinishedActivities() {
        boolean closed = false;
        // Walks from the top down, so removing entry i leaves the indices still to visit in place.
        for (int i = mStack.size() - 1; i >= 0; i--) {
            Entry entry = mStack.get(i);
            Activity activity = entry.controller.get();
            if (!activity.isFinishing()) continue;
            boolean wasTop = i == mStack.size() - 1;
            mStack.remove(i);
            entry.controller.pause().stop().destroy();
            event("closed: " + activity.getClass().getSimpleName());
            // A result is delivered only for a start made for a result whose requester is still on
            // the stack; code and data come from what the closed activity set.
            if (entry.requester != null && entry.requestCode >= 0 && mStack.contains(entry.requester)) {
                ShadowActivity shadow = shadowOf(activity);
                shadowOf(entry.requester.controller.get()).receiveResult(entry.intent, shadow.getResultCode(), shadow.getResultIntent());
            }
            // Only closing the top brings the one below back: restarted if stopped, then resumed,
            // unless it is finishing or already resumed.
            if (wasTop && !mStack.isEmpty()) {
                Entry top = mStack.get(mStack.size() - 1);
                if (!top.controller.get().isFinishing() && !isResumed(top.controller.get())) {
                    if (isStopped(top.controller.get())) top.controller.restart();
                    top.controller.resume();
                }
            }
            closed = true;
        }
        return closed;
    }

    private static boolean isResumed(Activity activity) {
        // Reads Activity's private lifecycle flag through reflection.
        return ReflectionHelpers.getField(activity, "mResumed");
    }

    private static boolean isStopped(Activity activity) {
        return ReflectionHelpers.getField(activity, "mStopped");
    }

    /** A runtime permission request (Dexter's): the user allows all but the denied one. */
    private boolean answerPermissionRequest() {
        Activity activity = current();
        if (activity == null) return false;
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null || request == mAnsweredRequest) return false;
        mAnsweredRequest = request;
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            String permission = request.requestedPermissions[i];
            boolean allow = !permission.equals(deniedPermission);
            if (allow) shadowOf(mApplication).grantPermissions(permission);
            results[i] = allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
            event("permission " + permission + (allow ? " allowed" : " denied"));
        }
        // Granting comes before delivery, so a check inside the callback already finds allowed
        // permissions granted.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        return true;
    }

    // ---------------------------------------------------------------------------------------
    // The user
    // ---------------------------------------------------------------------------------------

    /** Finds a shown view by its id name in the top activity or a dialog over it. */
    public View find(String idName) {
        // An unknown id name is a caller error and throws rather than returning null.
        int id = mApplication.getResources().getIdentifier(idName, "id", mApplication.getPackageName());
        if (id == 0) throw new IllegalArgumentException("no id " + idName);
        View found = null;
        for (View root : roots()) {
            List<View> matches = new ArrayList<>();
            collect(root, id, matches);
            for (View view : matches) {
                // The last shown match wins; dialogs are listed after the activity, so a shown
                // dialog's view is preferred over one under it.
                if (view.isShown()) found = view;
            }
        }
        return found;
    }

    private static void collect(View view, int id, List<View> matches) {
        if (view.getId() == id) matches.add(view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), id, matches);
        }
    }

    private List<View> roots() {
        List<View> roots = new ArrayList<>();
        if (current() != null) roots.add(current().getWindow().getDecorView());
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) roots.add(dialog.getWindow().getDecorView());
        }
        return roots;
    }

    /** A finger's tap on the middle of the view, through its window. */
    public RefitCamHost tap(String idName) {
        View view = find(idName);
        if (view == null) throw new IllegalStateException(idName + " is not shown");
        return tap(view);
    }

    public RefitCamHost tap(View view) {
        float[] center = centerInWindow(view);
        View root = view.getRootView();
        long time = SystemClock.uptimeMillis();
        // The events go to the root in window coordinates, so dispatch picks the target as for a
        // real finger, including any view lying over it; the up comes 50 ms after the down.
        root.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, center[0], center[1], 0));
        root.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, center[0], center[1], 0));
        pump();
        return this;
    }

    /** Taps the item at the adapter position of a list or grid (it must be shown). */
    public RefitCamHost tapItem(String idName, int position) {
        ViewGroup list = (ViewGroup) find(idName);
        // First visible adapter position: AdapterView gives it directly; for the horizontal list,
        // a last visible 8 with five children gives 4, so position 6 is child 2.
        int first = list instanceof android.widget.AdapterView
                ? ((android.widget.AdapterView<?>) list).getFirstVisiblePosition()
                : ((it.sephiroth.android.library.widget.AbsHListView) list).getLastVisiblePosition() - list.getChildCount() + 1;
        View item = list.getChildAt(position - first);
        if (item == null) throw new IllegalStateException("item " + position + " of " + idName + " is not shown");
        return tap(item);
    }

    private static float[] centerInWindow(View view) {
        // The view's centre in its parent, plus each ancestor's offset minus its scroll; a 100x40
        // view at (10,20) in a parent at (0,300) scrolled 50 down gives (60,290).
        float x = view.getLeft() + view.getWidth() / 2f + view.getTranslationX();
        float y = view.getTop() + view.getHeight() / 2f + view.getTranslationY();
        for (ViewParent parent = view.getParent(); parent instanceof View; parent = parent.getParent()) {
            View group = (View) parent;
            x += group.getLeft() - group.getScrollX() + group.getTranslationX();
            y += group.getTop() - group.getScrollY() + group.getTranslationY();
        }
        return new float[]{x, y};
    }

    /** A finger's drag inside the view, from one point to another in its own coordinates. */
    public RefitCamHost drag(String idName, float fromX, float fromY, float toX, float toY) {
        View view = find(idName);
        if (view == null) throw new IllegalStateException(idName + " is not shown");
        long time = SystemClock.uptimeMillis();
        // Unlike tap, the events go to the view itself in its own coordinates; ten moves 16 ms
        // apart split the path evenly, so 0 to 100 moves through 10, 20 … 100.
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        for (int step = 1; step <= 10; step++) {
            float x = fromX + (toX - fromX) * step / 10f;
            float y = fromY + (toY - fromY) * step / 10f;
            view.dispatchTouchEvent(MotionEvent.obtain(time, time + step * 16, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 200, MotionEvent.ACTION_UP, toX, toY, 0));
        pump();
        return this;
    }

    /** Answers the newest shown alert dialog with its Yes (positive) or No (negative) button. */
    public RefitCamHost answer(boolean yes) {
        Dialog dialog = latestDialog();
        if (dialog == null) throw new IllegalStateException("no dialog is shown");
        int which = yes ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE;
        // Handles both the framework and the AndroidX AlertDialog; any other dialog type fails the
        // cast.
        Button button = dialog instanceof androidx.appcompat.app.AlertDialog
                ? ((androidx.appcompat.app.AlertDialog) dialog).getButton(which)
                : ((AlertDialog) dialog).getButton(which);
        button.performClick();
        pump();
        return this;
    }

    public RefitCamHost back() {
        Activity activity = current();
        // Both down and up go through the activity, so Back handling bound to either phase runs.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        pump();
        return this;
    }

    /** The user leaves the app (home) and comes back later. */
    public RefitCamHost leave() {
        // Only the top activity is taken through pause and stop.
        mStack.get(mStack.size() - 1).controller.pause().stop();
        pump();
        return this;
    }

    public RefitCamHost comeBack() {
        // Reverses leave on the same top activity: restart, then resume.
        mStack.get(mStack.size() - 1).controller.restart().resume();
        pump();
        return this;
    }

    // ---------------------------------------------------------------------------------------
    // The device
    // ---------------------------------------------------------------------------------------

    /**
     * Holds the device upright (portrait) or on its side (landscape): the accelerometer says so,
     * and an activity that is not fixed to one orientation gets the new configuration.
     */
    public RefitCamHost turn(boolean portrait) {
        SensorManager sensorManager = (SensorManager) mApplication.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // Gravity along y reads as upright, along x as on its side; landscape sends
        // (GRAVITY_EARTH, 0, 0).
        float[] gravity = portrait ? new float[]{0f, SensorManager.GRAVITY_EARTH, 0f} : new float[]{SensorManager.GRAVITY_EARTH, 0f, 0f};
        shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(gravity).setTimestamp(SystemClock.elapsedRealtimeNanos()).build());
        Entry top = mStack.get(mStack.size() - 1);
        ActivityInfo info = activityInfo(top.controller.get());
        // Only an activity without a fixed orientation, or one the package manager does not know,
        // gets the new qualifiers and a configuration change; a fixed one sees only the sensor
        // event.
        if (info == null || info.screenOrientation == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
            RuntimeEnvironment.setQualifiers(portrait ? "+port" : "+land");
            Configuration configuration = mApplication.getResources().getConfiguration();
            top.controller.configurationChange(configuration);
        }
        pump();
        return this;
    }

    private ActivityInfo activityInfo(Activity activity) {
        try {
            return mApplication.getPackageManager().getActivityInfo(activity.getComponentName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /** Plugs a UVC camera in (the user has allowed the app to use it). */
    public RefitCamHost attachUsbCamera() {
        UsbManager usbManager = (UsbManager) mApplication.getSystemService(Context.USB_SERVICE);
        mUsbDevice = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x046d, 0x0825, 239, 2, 1,
                "Stand-in", "UVC Camera", "1.0", new UsbConfiguration[0], "0001", false, false, false, false, true)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "0001";
                    }
                });
        // Added with permission granted and announced by broadcast, so both a device listing and
        // an attach receiver find it.
        shadowOf(usbManager).addOrUpdateUsbDevice(mUsbDevice, true);
        mApplication.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, mUsbDevice));
        event("usb camera attached");
        pump();
        return this;
    }

    public RefitCamHost detachUsbCamera() {
        UsbManager usbManager = (UsbManager) mApplication.getSystemService(Context.USB_SERVICE);
        // Removes the device that attachUsbCamera stored and broadcasts it with the same extra.
        shadowOf(usbManager).removeUsbDevice(mUsbDevice);
        mApplication.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, mUsbDevice));
        event("usb camera detached");
        pump();
        return this;
    }

    // ---------------------------------------------------------------------------------------
    // What the user sees
    // ---------------------------------------------------------------------------------------

    /** Every toast, dialog text, activity and new file since the start, in order. */
    public List<String> events() {
        // The live list, not a copy, so later events show up in it.
        return mEvents;
    }

    public List<String> toasts() {
        List<String> toasts = new ArrayList<>();
        for (Toast toast : shadowOf(mApplication).getShownToasts()) toasts.add(toastText(toast));
        return toasts;
    }

    private static String toastText(Toast toast) {
        // Read from the shadow's private text field; a toast with no text reads as "null".
        Object text = ReflectionHelpers.getField(Shadow.extract(toast), "text");
        return String.valueOf(text);
    }

    public Dialog latestDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only the newest dialog counts: if it was dismissed, the result is null even while an
        // older one is shown.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** The texts of a dialog's text views (title, message, buttons). */
    public static String dialogText(Dialog dialog) {
        StringBuilder text = new StringBuilder();
        appendTexts(dialog.getWindow().getDecorView(), text);
        return text.toString().trim();
    }

    private static void appendTexts(View view, StringBuilder text) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            // Buttons end with a [button] marker and other texts with a bar, keeping title,
            // message and buttons apart; hidden or empty views add nothing.
            text.append(((TextView) view).getText()).append(view instanceof Button ? " [button] " : " | ");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) appendTexts(((ViewGroup) view).getChildAt(i), text);
        }
    }

    /** The files under DCIM/RefitCam, with their sizes. */
    public static Map<String, Long> savedFiles() {
        Map<String, Long> files = new LinkedHashMap<>();
        listFiles(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "RefitCam"), files);
        return files;
    }

    private static void listFiles(File file, Map<String, Long> files) {
        File[] children = file.listFiles();
        // A missing folder gives null and adds nothing, so no RefitCam folder means an empty map.
        if (children == null) return;
        // Sorting by path keeps the order the same from run to run.
        java.util.Arrays.sort(children);
        for (File child : children) {
            if (child.isDirectory()) listFiles(child, files);
            else files.put(child.getPath(), child.length());
        }
    }

    private void snapshotFiles() {
        mKnownFiles.putAll(savedFiles());
    }

    private void report() {
        List<Toast> toasts = shadowOf(mApplication).getShownToasts();
        // The counters only move forward, so each toast and dialog is reported once, in the order
        // shown.
        for (; mToastsSeen < toasts.size(); mToastsSeen++) event("toast: " + toastText(toasts.get(mToastsSeen)));
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (; mDialogsSeen < dialogs.size(); mDialogsSeen++) {
            Dialog dialog = dialogs.get(mDialogsSeen);
            event("dialog: " + dialog.getClass().getSimpleName() + " " + dialogText(dialog));
        }
    }

    /** New or grown files since the last call, as events. */
    public void reportFiles() {
        for (Map.Entry<String, Long> file : savedFiles().entrySet()) {
            Long known = mKnownFiles.get(file.getKey());
            // A file is reported when new or when its size differs from the last snapshot; a
            // deleted file is simply left out of the new snapshot.
            if (known == null || !known.equals(file.getValue())) {
                event("file: " + file.getKey() + " (" + file.getValue() + " bytes)");
            }
        }
        // The snapshot is replaced, not merged, so the next call compares against this moment.
        mKnownFiles.clear();
        snapshotFiles();
    }

    private void event(String event) {
        mEvents.add(event);
        if (mLog != null) mLog.println("  " + event);
    }

    /**
     * What the display shows: the top activity's window with the shown dialogs over it, dimmed
     * below them, written as a PNG.
     */
    public Bitmap screenshot(File png) throws IOException {
        View decor = current().getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(screen);
        // Black stays where the window draws nothing.
        canvas.drawColor(Color.BLACK);
        decor.draw(canvas);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (!dialog.isShowing()) continue;
            View dialogDecor = dialog.getWindow().getDecorView();
            // A dialog not yet laid out has no size to draw.
            if (dialogDecor.getWidth() == 0) continue;
            // Each shown dialog dims everything already drawn, then is drawn centred: a 600x400
            // dialog on 1080x1920 lands at (240,760).
            canvas.drawColor(Color.argb(96, 0, 0, 0));
            canvas.save();
            canvas.translate((screen.getWidth() - dialogDecor.getWidth()) / 2f, (screen.getHeight() - dialogDecor.getHeight()) / 2f);
            dialogDecor.draw(canvas);
            canvas.restore();
        }
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return screen;
    }

    /** Closes what is still open, as the system does when the app's process ends. */
    public void shutdown() {
        // Top first; each activity not yet destroyed goes only through the steps it still needs.
        for (int i = mStack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> controller = mStack.get(i).controller;
            Activity activity = controller.get();
            if (!activity.isDestroyed()) {
                if (isResumed(activity)) controller.pause();
                if (!isStopped(activity)) controller.stop();
                controller.destroy();
            }
        }
        mStack.clear();
        // Runs the work the teardown posted before the singleton is cleared.
        shadowOf(Looper.getMainLooper()).idle();
        // The process ends: Picasso's singleton goes with it (the next start is a new process).
        Picasso picasso = ReflectionHelpers.getStaticField(Picasso.class, "singleton");
        if (picasso != null) {
            // The static field is cleared first and the old instance then shut down, so the next
            // start builds a new one.
            ReflectionHelpers.setStaticField(Picasso.class, "singleton", null);
            picasso.shutdown();
        }
    }
}
