/*
 * Runs a camera screen that previews either a USB UVC camera or an MJPEG stream from a Wi-Fi
 * gateway, and lets the user capture images, record video, rotate, flip and zoom the picture, and
 * lay measuring rulers over it. A USB device flows from USBMonitor's attach and connect callbacks
 * to connectCamera, then through the camera handler's onOpen callback to START_USB_CAMERA. A Wi-Fi
 * connection flows from the connect button through a saved-network lookup, a scan or the system
 * Wi-Fi settings, then to START_WIFI_CAMERA and a StartStreamingThread. Callbacks hand UI work to
 * mEventHandler by message code, so it runs on the thread that built the handler in onCreate. The
 * flags mIsUseUSBCamera and mIsUseWifiCamera mark the live source; onPause saves that in
 * mCameraType so onResume can restart the same source.
 */
package com.dalnevel.refitcam.main;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.usb.UsbDevice;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.serenegiant.encoder.ImageTransform;
import com.serenegiant.encoder.MediaMuxerWrapper;
import com.serenegiant.usb.DeviceFilter;
import com.serenegiant.usb.USBMonitor;
import com.serenegiant.usbcameracommon.AbstractUVCCameraHandler;
import com.serenegiant.usbcameracommon.UVCCameraHandler;
import com.serenegiant.widget.UVCCameraTextureView;
import com.dalnevel.refitcam.R;
import com.dalnevel.refitcam.custom.CalibrationView;
import com.dalnevel.refitcam.custom.CustomDialogs;
import com.dalnevel.refitcam.custom.EllipseRulerView;
import com.dalnevel.refitcam.custom.GatewaySocketEvent;
import com.dalnevel.refitcam.custom.LineRulerView;
import com.dalnevel.refitcam.custom.MjpegInputStream;
import com.dalnevel.refitcam.custom.MjpegView;
import com.dalnevel.refitcam.custom.MjpegViewEvent;
import com.dalnevel.refitcam.custom.RectangleRulerView;
import com.dalnevel.refitcam.custom.SimpleOrientationListener;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.opencv.android.OpenCVLoader;

public class MainActivity extends DalnevelBaseFragmentActivity {

    private final String TAG = MainActivity.class.getSimpleName();
    /**
     * Stream address that StartStreamingThread opens. It is read from a JVM system property and
     * falls back to the built-in default when the property is unset.
     */
    private final String URL = System.getProperty("refitcam.gateway.url", "http://192.168.100.1:8080/?action=stream");
    private final int PREVIEW_WIDTH = 640;
    private final int PREVIEW_HEIGHT = 480;
    /**
     * Passed with PREVIEW_WIDTH and PREVIEW_HEIGHT to UVCCameraHandler.createHandler in
     * connectCamera.
     */
    private static final int PREVIEW_MODE = 1;
    /**
     * Message codes that mEventHandler dispatches in initEventHandler; each one maps to exactly
     * one UI method, and onDestroy removes all ten of them.
     */
    private final int SHOW_CONNECT_DEVICE = 100;
    private final int HIDE_CONNECT_DEVICE = 101;
    private final int UPDATE_RECORD_TIME = 102;
    private final int SHOW_PROGRESS_DIALOG = 103;
    private final int HIDE_PROGRESS_DIALOG = 104;
    private final int START_USB_CAMERA = 105;
    private final int STOP_USB_CAMERA = 106;
    private final int START_WIFI_CAMERA = 107;
    private final int SHOW_TOAST_MESSAGE = 108;
    private final int CHECK_START_PREVIEW = 109;
    /**
     * Request codes matched in onActivityResult: the first returns from the calibration check
     * screen, the second from the system Wi-Fi settings.
     */
    private final int ACTIVITY_REQUEST_CODE_CALIBRATION_CHECK = 200;
    private final int ACTIVITY_REQUEST_CODE_WIFI_SETTING = 201;
    private static final boolean USE_SURFACE_ENCODER = false;

    @BindView(R.id.fl_mainConnectDevice)
    protected FrameLayout mFLConnectDevice;
    @BindView(R.id.fl_mainInfoLayout)
    protected FrameLayout mFLInfoLayout;
    @BindView(R.id.ctv_mainUSBView)
    protected UVCCameraTextureView mCTVUsbView;
    @BindView(R.id.mv_mainWIFIView)
    protected MjpegView mMVWifiView;
    @BindView(R.id.ll_mainZoomBtnLayout)
    protected LinearLayout mLLZoomBtnLayout;
    @BindView(R.id.ll_mainFuncLayout)
    protected LinearLayout mLLFuncLayout;
    @BindView(R.id.ll_mainFuncBtnLayout)
    protected LinearLayout mLLFuncBtnLayout;
    @BindView(R.id.ll_mainRulerLayout)
    protected LinearLayout mLLRulerLayout;
    @BindView(R.id.ll_mainRulerBtnLayout)
    protected LinearLayout mLLRulerBtnLayout;
    @BindView(R.id.ll_mainCameraFuncLayout)
    protected LinearLayout mLLCameraFuncLayout;
    @BindView(R.id.ll_mainRecording)
    protected LinearLayout mLLRecording;
    @BindView(R.id.btn_mainConnect)
    protected Button mBtnConnect;
    @BindView(R.id.btn_mainFunc)
    protected Button mBtnFunc;
    @BindView(R.id.btn_mainGallery)
    protected Button mBtnGallery;
    @BindView(R.id.btn_mainRecord)
    protected Button mBtnRecord;
    @BindView(R.id.btn_mainCapture)
    protected Button mBtnCapture;
    @BindView(R.id.btn_mainRuler)
    protected Button mBtnRuler;
    @BindView(R.id.iv_mainConnectDevice)
    protected ImageView mIVConnectDevice;
    @BindView(R.id.iv_mainRecordIcon)
    protected ImageView mIVRecordIcon;
    @BindView(R.id.cv_mainCalibration)
    protected CalibrationView mCVCalibration;
    @BindView(R.id.lrv_mainLineRuler)
    protected LineRulerView mLRVLine;
    @BindView(R.id.rrv_mainRectangleRuler)
    protected RectangleRulerView mRRVRectangle;
    @BindView(R.id.erv_mainEllipseRuler)
    protected EllipseRulerView mERVEllipse;
    @BindView(R.id.tv_mainRecordTime)
    protected TextView mTVRecordTime;

    /**
     * Listeners and handlers built once by initListener in onCreate and then handed to the objects
     * that call them back (USBMonitor, the views, the camera handler, the progress dialog).
     */
    private USBMonitor.OnDeviceConnectListener mOnDeviceConnectListener = null;
    private SimpleOrientationListener mSimpleOrientationListener = null;
    private ImageSaveThread.ImageSaveEvent mImageSaveEventHandler = null;
    private UVCCameraHandler mCameraHandler = null;

    private Handler mEventHandler = null;
    private BroadcastReceiver mBroadcastReceiver = null;
    private MjpegViewEvent mMjpegViewEventHandler = null;
    private AbstractUVCCameraHandler.CameraCallback mCameraEventHandler = null;
    private CustomDialogs.ProgressDialogCallback mProgressDialogEventHandler = null;
    private GatewaySocketEvent mGatewaySocketEventHandler = null;

    private USBMonitor mUSBMonitor = null;
    /**
     * Seconds counted by updateRecordTime since recording began; reset to 0 each time recording
     * starts.
     */
    private int mRecordTime = 0;
    /**
     * Blink phase of the recording icon, flipped on every UPDATE_RECORD_TIME tick.
     */
    private boolean mRecordOn = false;
    /**
     * Set by the first back press and cleared 2 seconds later; a second press while it is set
     * finishes the activity.
     */
    private boolean mExitFlag = false;
    private ImageTransform mImageTransform = null;
    private CustomDialogs.ProgressDialog mProgressDialog = null;
    private SoundPool mSoundPool = null;
    private int mSoundID = 0;
    /**
     * Current screen orientation as last applied by setOrientationLandscape or
     * setOrientationPortrait. It starts as landscape, so the first landscape event changes
     * nothing.
     */
    private int mNowOrientation = Configuration.ORIENTATION_LANDSCAPE;

    /**
     * Whether Wi-Fi was on when the activity started; onDestroy restores Wi-Fi to this state.
     */
    private boolean mIsStartWifi = false;
    private boolean mIsUseUSBCamera = false;
    private boolean mIsUseWifiCamera = false;
    private WifiManager mWifiManager = null;
    /**
     * Result of the last startScan call, cleared by closeWifiCamera.
     */
    private boolean mIsWifiScanning = false;
    /**
     * Source that was live when the activity paused, so onResume can restart it; onResume sets it
     * back to NONE afterwards.
     */
    public DataDefine.CameraType mCameraType = DataDefine.CameraType.NONE;
    /**
     * Number of ImageSaveThreads started and not yet reported back; onCaptureBtnClick refuses a
     * capture once it reaches 5.
     */
    private int mSaveThreadCount = 0;
    /**
     * Set by checkStartPreview before it restarts a stalled preview, so the onStopPreview that
     * follows does not show the connect screen or close the progress dialog.
     */
    private boolean mIsRestartPreview = false;
    private DataDefine.RulerType mRulerType = DataDefine.RulerType.NONE;
    private DataDefine.RulerUnit mRulerUnit = DataDefine.RulerUnit.MILLIMETER;
    /**
     * Streaming thread that is opening the Wi-Fi stream; kept so a cancel or a stop can end its
     * retry loop.
     */
    private StartStreamingThread mStreamingThread = null;
    /**
     * Twice the value reported by CalibrationThread; it is saved to SMDocument only when the
     * calibration check screen returns RESULT_OK.
     */
    private int mCalibrationDiameter = 0;

    /**
     * Whether OpenCV loaded in onCreate; Wi-Fi calibration is refused without it.
     */
    private boolean mIsLoadedOpenCV = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Views must be bound before the init methods below, because they register handlers on
        // those views and set their properties.
        ButterKnife.bind(this);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        mIsLoadedOpenCV = OpenCVLoader.initDebug();
        if (!mIsLoadedOpenCV) Toast.makeText(getApplicationContext(), R.string.openCVLoadError, Toast.LENGTH_LONG).show();
        // Listeners are built first: initLayout registers mMjpegViewEventHandler, and
        // initComponent passes mOnDeviceConnectListener and mProgressDialogEventHandler on, so
        // swapping these calls would register nulls.
        initListener();
        initLayout();
        initComponent();
    }

    /**
     * Creates the image transform shared by both preview views, the USB monitor, the progress
     * dialog, the shutter sound and the Wi-Fi manager. It also records whether Wi-Fi was on at
     * start.
     */
    private void initComponent() {
        mImageTransform = new ImageTransform();
        if (mUSBMonitor == null) {
            mUSBMonitor = new USBMonitor(getApplicationContext(), mOnDeviceConnectListener);
            // The USB device filter from the XML resource is applied only below API 28; on newer
            // systems the monitor keeps its default filtering.
            if (Build.VERSION.SDK_INT < 28) {
                final List<DeviceFilter> filters = DeviceFilter.getDeviceFilters(getApplicationContext(), R.xml.device_filter);
                mUSBMonitor.setDeviceFilter(filters);
            }
        }

        // One progress dialog is reused for the USB connecting, Wi-Fi scan, Wi-Fi connecting and
        // calibration messages; setIsShowProgressDialog only swaps its text.
        mProgressDialog = new CustomDialogs.ProgressDialog();
        mProgressDialog.registerProgressDialogCallback(mProgressDialogEventHandler);
        mProgressDialog.setTextTypeface("NANUMGOTHICBOLD.TTF");
        mProgressDialog.setCancelable(true);

        // One-stream pool for the shutter click that onCaptureBtnClick plays before each capture.
        mSoundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        mSoundID = mSoundPool.load(MainActivity.this, R.raw.camera_click, 1);

        mWifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        mIsStartWifi = mWifiManager.isWifiEnabled();
    }

    /**
     * The USB view's aspect ratio of 1.3333 matches the 640 by 480 preview size (640 / 480 =
     * 1.333), so the texture is not stretched.
     */
    private void initLayout() {
        mMVWifiView.setDisplayMode(MjpegView.SIZE_BEST_FIT);
        mMVWifiView.registerEventHandler(mMjpegViewEventHandler);
        mCTVUsbView.setAspectRatio(1.3333333f);
    }

    /**
     * Each init method stores a handler in a field. Nothing here registers with the system except
     * the orientation listener, which initSimpleOrientationListener enables at once.
     */
    private void initListener() {
        initDeviceConnectListener();
        initEventHandler();
        initSimpleOrientationListener();
        initImageSaveEventHandler();
        initBroadcastReceiver();
        initMjpegViewEventHandler();
        initCameraEventHandler();
        initProgressDialogEventHandler();
        initGatewaySocketEventHandler();
    }

    /**
     * A capture request from the gateway socket runs the same path as pressing the capture button,
     * including the mode check on the button order.
     */
    private void initGatewaySocketEventHandler() {
        mGatewaySocketEventHandler = new GatewaySocketEvent() {
            @Override
            public void onCapture() {
                onCaptureBtnClick();
            }
        };
    }

    /**
     * Cancelling the progress dialog undoes whatever step the dialog was waiting on, chosen by the
     * dialog type it was shown with.
     */
    private void initProgressDialogEventHandler() {
        mProgressDialogEventHandler = new CustomDialogs.ProgressDialogCallback() {
            @Override
            public void onCancel(CustomDialogs.ProgressDialog.DialogType dialogType) {
                switch (dialogType) {
                    case USB_CONNECTING:
                        // Drops the pending preview check before stopping, so checkStartPreview
                        // cannot restart the camera after the user cancelled.
                        mEventHandler.removeMessages(CHECK_START_PREVIEW);
                        mEventHandler.sendEmptyMessage(STOP_USB_CAMERA);
                        break;
                    case WIFI_SCAN:
                        // The scan receiver was registered in onConnectBtnClick; unregistering
                        // here stops a late scan result from starting a connection.
                        unregisterReceiver(mBroadcastReceiver);
                        break;
                    case WIFI_CONNECTING:
                        // Ends the stream-opening retry loop, leaves the network and drops the
                        // delayed START_WIFI_CAMERA that connectWifi or onConnectBtnClick queued.
                        if (mStreamingThread != null) {
                            mStreamingThread.stopThread();
                            mStreamingThread = null;
                        }
                        mWifiManager.disconnect();
                        mEventHandler.removeMessages(START_WIFI_CAMERA);
                        break;
                }
            }

            @Override
            public void onFinish(CustomDialogs.ProgressDialog.DialogType dialogType) {
                switch (dialogType) {

                }
            }
        };
    }

    /**
     * Callbacks from the UVC camera handler. Only open, start preview and stop preview do any
     * work.
     */
    private void initCameraEventHandler() {
        mCameraEventHandler = new AbstractUVCCameraHandler.CameraCallback() {
            @Override
            public void onOpen() {
                // Preview starts 500 ms after the camera opens, through startUSBCamera on the
                // handler thread.
                mEventHandler.sendEmptyMessageDelayed(START_USB_CAMERA, 500);
            }

            @Override
            public void onClose() {

            }

            // Shows the USB connecting dialog, then checks 2 seconds later whether frames have
            // actually reached the texture view.
            @Override
            public void onStartPreview() {
                Message message = new Message();
                message.what = SHOW_PROGRESS_DIALOG;
                message.arg1 = R.string.usbConnecting;
                message.obj = CustomDialogs.ProgressDialog.DialogType.USB_CONNECTING;
                mEventHandler.sendMessage(message);
                mEventHandler.sendEmptyMessageDelayed(CHECK_START_PREVIEW, 2000);
            }

            // Any pending preview check is dropped first, because the preview is gone.
            @Override
            public void onStopPreview() {
                mEventHandler.removeMessages(CHECK_START_PREVIEW);
                // A stop caused by checkStartPreview's restart only clears the flag; any other
                // stop returns the screen to the connect state and resets the view's
                // frame-received marker.
                if (mIsRestartPreview) {
                    mIsRestartPreview = false;
                } else {
                    mEventHandler.sendEmptyMessage(SHOW_CONNECT_DEVICE);
                    mEventHandler.sendEmptyMessage(HIDE_PROGRESS_DIALOG);
                    mCTVUsbView.initSurfaceTextureUpdated();
                }
            }

            @Override
            public void onStartRecording() {

            }

            @Override
            public void onStopRecording() {

            }

            @Override
            public void onError(Exception error) {

            }
        };
    }

    /**
     * Callbacks from the MJPEG view: the first drawn surface ends the connecting state, a stream
     * error tears the Wi-Fi camera down, and a finished recording shows a toast.
     */
    private void initMjpegViewEventHandler() {
        mMjpegViewEventHandler = new MjpegViewEvent() {
            @Override
            public void onSurfaceCreated() {
                // Both hides go through the handler, so they run on its thread even when the view
                // calls back from elsewhere.
                mEventHandler.sendEmptyMessage(HIDE_PROGRESS_DIALOG);
                mEventHandler.sendEmptyMessage(HIDE_CONNECT_DEVICE);
            }

            @Override
            public void updateImageError(Exception exception) {
                if (mIsUseWifiCamera) {
                    mEventHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            closeWifiCamera();
                            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this, R.style.Theme_AppCompat_Dialog_Alert);
                            builder.setTitle(R.string.app_name);
                            builder.setMessage(R.string.wifiStreamingError);
                            builder.setPositiveButton(R.string.check, null);
                            builder.create().show();
                        }
                    });
                    // Sent after the close, which clears mIsUseWifiCamera, so the screen is not refused.
                    mEventHandler.sendEmptyMessage(SHOW_CONNECT_DEVICE);
                }
            }

            @Override
            public void onFinishRecord() {
                Message message = new Message();
                message.what = SHOW_TOAST_MESSAGE;
                message.arg1 = Toast.LENGTH_LONG;
                message.obj = getString(R.string.recordFinished);
                mEventHandler.sendMessage(message);
            }
        };
    }

    /**
     * Handles the scan-results broadcast registered by onConnectBtnClick; it acts on one result
     * set only.
     */
    private void initBroadcastReceiver() {
        mBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Unregisters at once, so later scan broadcasts do not start a second connection
                // attempt.
                unregisterReceiver(mBroadcastReceiver);
                List<ScanResult> results = mWifiManager.getScanResults();
                // A null or empty result list ends the scan with a no-gateway toast instead of
                // calling connectWifi.
                if (results == null || results.isEmpty()) {
                    mEventHandler.sendEmptyMessage(HIDE_PROGRESS_DIALOG);
                    Message message = new Message();
                    message.what = SHOW_TOAST_MESSAGE;
                    message.arg1 = Toast.LENGTH_LONG;
                    message.obj = getString(R.string.wifiScanNo);
                    mEventHandler.sendMessage(message);
                } else {
                    connectWifi(results);
                }
            }
        };
    }

    /**
     * Looks for the gateway SSID in the scan results, builds a configuration for its security
     * type, adds and enables it, and queues START_WIFI_CAMERA after 2 seconds. Each failure closes
     * the progress dialog and shows a toast.
     */
    private void connectWifi(List<ScanResult> results) {
        Message message = new Message();
        message.what = SHOW_PROGRESS_DIALOG;
        message.arg1 = R.string.wifiConnecting;
        message.obj = CustomDialogs.ProgressDialog.DialogType.WIFI_CONNECTING;
        mEventHandler.sendMessage(message);
        boolean hasGateway = false;
        ScanResult scanResult = null;
        // The first result whose SSID matches exactly is used; later duplicates of the same SSID
        // are ignored.
        for (ScanResult result : results) {
            if (result.SSID.equals("REFIT CAM GATEWAY")) {
                hasGateway = true;
                scanResult = result;
                break;
            }
        }
        if (!hasGateway) {
            mEventHandler.sendEmptyMessage(HIDE_PROGRESS_DIALOG);
            Message toastMessage = new Message();
            toastMessage.what = SHOW_TOAST_MESSAGE;
            toastMessage.arg1 = Toast.LENGTH_LONG;
            toastMessage.obj = getString(R.string.wifiScanNo);
            mEventHandler.sendMessage(toastMessage);
            return;
        }
        // The current network is dropped before the gateway network is added and enabled.
        mWifiManager.disconnect();
        String security = getScanResultSecurity(scanResult);
        // The password is empty, so WEP and PSK configurations carry an empty quoted key.
        WifiConfiguration wifiConfig = createAPConfiguration(scanResult.SSID, "", security);
        if (wifiConfig == null) {
            mEventHandler.sendEmptyMessage(HIDE_PROGRESS_DIALOG);
            Message toastMessage = new Message();
            toastMessage.what = SHOW_TOAST_MESSAGE;
            toastMessage.arg1 = Toast.LENGTH_LONG;
            toastMessage.obj = getString(R.string.wifiConnectFail);
            mEventHandler.sendMessage(toastMessage);
            return;
        }
        // addNetwork returns -1 on failure; enableNetwork then fails and the else branch reports
        // the connection failure.
        int netId = mWifiManager.addNetwork(wifiConfig);
        boolean isConnect = mWifiManager.enableNetwork(netId, true);
        if (isConnect) {
            // The 2-second delay gives the association time to finish before StartStreamingThread
            // first tries the stream.
            mEventHandler.sendEmptyMessageDelayed(START_WIFI_CAMERA, 2000);
        } else {
            mEventHandler.sendEmptyMessage(HIDE_PROGRESS_DIALOG);
            Message toastMessage = new Message();
            toastMessage.what = SHOW_TOAST_MESSAGE;
            toastMessage.arg1 = Toast.LENGTH_LONG;
            toastMessage.obj = getString(R.string.wifiConnectFail);
            mEventHandler.sendMessage(toastMessage);
        }
    }

    /**
     * Builds a WifiConfiguration for WEP, PSK or OPEN, matched without regard to case. Any other
     * type, such as the EAP that getScanResultSecurity can return, gives null, which connectWifi
     * reports as a connection failure.
     */
    private WifiConfiguration createAPConfiguration(String SSID, String password, String security) {
        WifiConfiguration wifiConfig = new WifiConfiguration();
        // WifiConfiguration takes a plain SSID and text keys wrapped in double quotes;
        // findNetworkID and the SSID checks elsewhere compare against the same quoted form.
        wifiConfig.SSID = "\"" + SSID + "\"";
        if (security.equalsIgnoreCase("WEP")) {
            wifiConfig.wepKeys[0] = "\"" + password + "\"";
            wifiConfig.wepTxKeyIndex = 0;
            wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
        } else if (security.equalsIgnoreCase("PSK")) {
            wifiConfig.preSharedKey = "\"" + password + "\"";
            wifiConfig.hiddenSSID = true;
            wifiConfig.status = WifiConfiguration.Status.ENABLED;
            wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
            wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
            wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
            wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
            wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
            wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
            wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
        } else if (security.equalsIgnoreCase("OPEN")) {
            // An open network only needs key management set to NONE.
            wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        } else {
            return null;
        }
        return wifiConfig;
    }

    /**
     * Maps a scan result's capabilities text to one security label by substring search.
     */
    private String getScanResultSecurity(ScanResult scanResult) {
        final String cap = scanResult.capabilities;
        final String[] securityModes = {"WEP", "PSK", "EAP"};
        // Scanned from the end of the array, so EAP wins over PSK and PSK over WEP. For example,
        // "[WPA2-PSK-CCMP][ESS]" fails the EAP test and matches PSK, giving "PSK".
        for (int i = securityModes.length - 1; i >= 0; i--) {
            if (cap.contains(securityModes[i])) {
                return securityModes[i];
            }
        }
        // No listed mode in the capabilities text means an open network.
        return "OPEN";
    }

    /**
     * Callbacks from ImageSaveThread; both paths free a slot in the capture limit.
     */
    private void initImageSaveEventHandler() {
        mImageSaveEventHandler = new ImageSaveThread.ImageSaveEvent() {
            @Override
            public void complete() {
                mSaveThreadCount--;
                // Clamped at 0, so an extra callback cannot push the count negative and let more
                // than 5 saves run at once.
                if (mSaveThreadCount < 0) mSaveThreadCount = 0;
            }

            @Override
            public void error(String message) {
                Message msg = new Message();
                msg.what = SHOW_TOAST_MESSAGE;
                msg.arg1 = Toast.LENGTH_LONG;
                msg.obj = getString(R.string.errorImageSave);
                mEventHandler.sendMessage(msg);
                // A failed save frees its slot just as a finished one does, so one bad file does
                // not block later captures.
                mSaveThreadCount--;
                if (mSaveThreadCount < 0) mSaveThreadCount = 0;
            }
        };
    }

    /**
     * Turns coarse orientation changes into view rotations, re-angles the progress dialog and
     * resets all three rulers, since their shapes were laid out for the old orientation.
     */
    private void initSimpleOrientationListener() {
        mSimpleOrientationListener = new SimpleOrientationListener(getApplicationContext()) {
            @Override
            public void onSimpleOrientationChanged(int orientation) {
                switch (orientation) {
                    case Configuration.ORIENTATION_PORTRAIT:
                        setOrientationPortrait();
                        break;

                    case Configuration.ORIENTATION_LANDSCAPE:
                        setOrientationLandscape();
                        break;
                }
                // The dialog is rotated on every callback, even when the orientation did not
                // change.
                if (mProgressDialog != null) mProgressDialog.setRotation(mNowOrientation);
                mLRVLine.reset();
                mRRVRectangle.reset();
                mERVEllipse.reset();
            }
        };
        mSimpleOrientationListener.enable();
    }

    /**
     * Undoes the portrait layout: the preview turns 90 degrees back, the controls return to 0 and
     * the info box returns to bottom centre.
     */
    private void setOrientationLandscape() {
        // The guard stops repeated landscape events from adding 90 degrees each time; the image
        // transform's rotation is cumulative.
        if (mNowOrientation != Configuration.ORIENTATION_LANDSCAPE) {
            mNowOrientation = Configuration.ORIENTATION_LANDSCAPE;
            // Landscape adds 90 and portrait adds -90, so a round trip from rotation r goes to r -
            // 90 and back to r.
            mImageTransform.addRotation(90);
            mCTVUsbView.setRotation(mImageTransform.getRotate());
            mMVWifiView.setIsOrientationPortrait(false);
            mMVWifiView.setRotation(mImageTransform.getRotate());
            mIVConnectDevice.setRotation(0);
            mBtnConnect.setRotation(0);
            mBtnFunc.setRotation(0);
            mBtnRecord.setRotation(0);
            mBtnCapture.setRotation(0);
            mBtnGallery.setRotation(0);
            mFLInfoLayout.setRotation(0);

            // Fresh layout params replace the old ones, clearing the right margin that portrait
            // mode set.
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            mFLInfoLayout.setLayoutParams(layoutParams);

            // Only the children at indices 1, 3, 5, 7 and 9 of each button strip are turned; the
            // other children keep their rotation.
            mLLFuncBtnLayout.getChildAt(1).setRotation(0);
            mLLFuncBtnLayout.getChildAt(3).setRotation(0);
            mLLFuncBtnLayout.getChildAt(5).setRotation(0);
            mLLFuncBtnLayout.getChildAt(7).setRotation(0);
            mLLFuncBtnLayout.getChildAt(9).setRotation(0);
            mBtnRuler.setRotation(0);

            mLLRulerBtnLayout.getChildAt(1).setRotation(0);
            mLLRulerBtnLayout.getChildAt(3).setRotation(0);
            mLLRulerBtnLayout.getChildAt(5).setRotation(0);
            mLLRulerBtnLayout.getChildAt(7).setRotation(0);
            mLLRulerBtnLayout.getChildAt(9).setRotation(0);

            mCVCalibration.setRotation(0);

            mLRVLine.setScreenOrientation(mNowOrientation);
            mLRVLine.setRotation(0);
            mRRVRectangle.setScreenOrientation(mNowOrientation);
            mRRVRectangle.setRotation(0);
            mERVEllipse.setScreenOrientation(mNowOrientation);
            mERVEllipse.setRotation(0);
        }
    }

    /**
     * Mirrors setOrientationLandscape: the preview turns -90 degrees, the controls turn -90 so
     * they read upright, and the info box moves to the right-hand middle.
     */
    private void setOrientationPortrait() {
        if (mNowOrientation != Configuration.ORIENTATION_PORTRAIT) {
            mNowOrientation = Configuration.ORIENTATION_PORTRAIT;
            // Cumulative like the landscape case, so the guard above is what keeps the two in
            // balance.
            mImageTransform.addRotation(-90);
            mCTVUsbView.setRotation(mImageTransform.getRotate());
            mMVWifiView.setIsOrientationPortrait(true);
            mMVWifiView.setRotation(mImageTransform.getRotate());
            mIVConnectDevice.setRotation(-90);
            mBtnConnect.setRotation(-90);
            mBtnFunc.setRotation(-90);
            mBtnRecord.setRotation(-90);
            mBtnCapture.setRotation(-90);
            mBtnGallery.setRotation(-90);
            mFLInfoLayout.setRotation(-90);

            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);
            // The info box is placed on the right edge, 30 dp in, while the screen is held in
            // portrait.
            layoutParams.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
            layoutParams.rightMargin = dipToPixel(30);
            mFLInfoLayout.setLayoutParams(layoutParams);

            mLLFuncBtnLayout.getChildAt(1).setRotation(-90);
            mLLFuncBtnLayout.getChildAt(3).setRotation(-90);
            mLLFuncBtnLayout.getChildAt(5).setRotation(-90);
            mLLFuncBtnLayout.getChildAt(7).setRotation(-90);
            mLLFuncBtnLayout.getChildAt(9).setRotation(-90);
            mBtnRuler.setRotation(-90);

            mLLRulerBtnLayout.getChildAt(1).setRotation(-90);
            mLLRulerBtnLayout.getChildAt(3).setRotation(-90);
            mLLRulerBtnLayout.getChildAt(5).setRotation(-90);
            mLLRulerBtnLayout.getChildAt(7).setRotation(-90);
            mLLRulerBtnLayout.getChildAt(9).setRotation(-90);

            mCVCalibration.setRotation(-90);

            mLRVLine.setScreenOrientation(mNowOrientation);
            mLRVLine.setRotation(-90);
            mRRVRectangle.setScreenOrientation(mNowOrientation);
            mRRVRectangle.setRotation(-90);
            mERVEllipse.setScreenOrientation(mNowOrientation);
            mERVEllipse.setRotation(-90);
        }
    }

    /**
     * Converts density-independent pixels to whole pixels for the current screen, cutting off any
     * fraction; for example, 30 dp at a density of 2.0 gives 60 px.
     */
    private int dipToPixel(float dip) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, getResources().getDisplayMetrics());
    }

    /**
     * Handler built in onCreate without an explicit Looper, so it uses that thread's looper.
     * Camera, stream and save callbacks post their UI work here by message code.
     */
    private void initEventHandler() {
        mEventHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                switch (message.what) {
                    case SHOW_CONNECT_DEVICE:
                        setIsShowConnectDevice(true);
                        break;
                    case HIDE_CONNECT_DEVICE:
                        setIsShowConnectDevice(false);
                        break;
                    case UPDATE_RECORD_TIME:
                        updateRecordTime();
                        break;
                    case SHOW_PROGRESS_DIALOG:
                        setIsShowProgressDialog(true, (CustomDialogs.ProgressDialog.DialogType)message.obj, message.arg1);
                        break;
                    case HIDE_PROGRESS_DIALOG:
                        setIsShowProgressDialog(false, (CustomDialogs.ProgressDialog.DialogType)message.obj, -1);
                        break;
                    case START_USB_CAMERA:
                        startUSBCamera();
                        break;
                    case STOP_USB_CAMERA:
                        stopUSBCamera();
                        break;
                    case START_WIFI_CAMERA:
                        startWifiCamera();
                        break;
                    case SHOW_TOAST_MESSAGE:
                        showToastMessage((String) message.obj, message.arg1);
                        break;
                    case CHECK_START_PREVIEW:
                        checkStartPreview();
                        break;
                }
                // Returning false only reports the message as unhandled to the Handler; each case
                // has already done its work.
                return false;
            }
        });
    }

    /**
     * Runs 2 seconds after a USB preview starts. If no frame has reached the texture view, the
     * camera is stopped and started again 200 ms later, which repeats the check after the next
     * start.
     */
    private void checkStartPreview() {
        // Frames arrived: the connect screen and the connecting dialog are closed.
        if (mCTVUsbView.getIsSurfaceTextureUpdated()) {
            mEventHandler.sendEmptyMessage(HIDE_CONNECT_DEVICE);
            mEventHandler.sendEmptyMessage(HIDE_PROGRESS_DIALOG);
        } else {
            // The flag makes the coming onStopPreview skip its connect-screen reset, since the
            // preview is restarting at once.
            mIsRestartPreview = true;
            mEventHandler.sendEmptyMessage(STOP_USB_CAMERA);
            mEventHandler.sendEmptyMessageDelayed(START_USB_CAMERA, 200);
        }
    }

    /**
     * duration is Toast.LENGTH_SHORT or LENGTH_LONG.
     */
    private void showToastMessage(String message, int duration) {
        // Uses the application context, so the toast does not hold on to this activity.
        Toast.makeText(getApplicationContext(), message, duration).show();
    }

    /**
     * Shows the shared progress dialog with the given type and text, or dismisses it. On hide, the
     * type and string id are not used, so HIDE_PROGRESS_DIALOG messages can leave obj null.
     */
    private void setIsShowProgressDialog(boolean isShow, CustomDialogs.ProgressDialog.DialogType dialogType, int stringID) {
        if (isShow) {
            // If the dialog is already up, only its message and type change; show is skipped so a
            // second fragment is not added.
            mProgressDialog.setMessage(dialogType, getString(stringID));
            if (!mProgressDialog.getIsRunning()) {
                mProgressDialog.show(getSupportFragmentManager(), "");
            }
        } else {
            // Dismissing is skipped when the dialog is not running, so extra hide messages are
            // harmless.
            if (mProgressDialog != null && mProgressDialog.getIsRunning()) {
                mProgressDialog.dismiss();
            }
        }
    }

    /**
     * Runs once a second while recording: it advances the counter, blinks the record icon and
     * schedules the next tick. The chain ends only when a stop method removes UPDATE_RECORD_TIME.
     */
    private void updateRecordTime() {
        mRecordTime++;
        // Whole minutes and the remaining seconds: after 75 ticks the label reads "01:15".
        final int minutes = mRecordTime / 60;
        final int seconds = mRecordTime % 60;
        // Alternates the icon between two drawables each second, so the icon blinks at a
        // two-second period.
        if (mRecordOn) {
            mRecordOn = false;
            mIVRecordIcon.setImageResource(R.drawable.power_off);
        } else {
            mRecordOn = true;
            mIVRecordIcon.setImageResource(R.drawable.power_red);
        }
        mTVRecordTime.setText(String.format("%02d:%02d", minutes, seconds));
        // Each tick queues the next, so removing UPDATE_RECORD_TIME is what stops the clock.
        mEventHandler.sendEmptyMessageDelayed(UPDATE_RECORD_TIME, 1000);
    }

    /**
     * Toggles the connect-device overlay and the zoom buttons, which are never shown together.
     */
    private void setIsShowConnectDevice(boolean isShow) {
        if (isShow) {
            // The overlay is shown only when neither camera is live, so a late show message cannot
            // cover a running preview.
            if (!mIsUseUSBCamera && !mIsUseWifiCamera) {
                mFLConnectDevice.setVisibility(View.VISIBLE);
                mLLZoomBtnLayout.setVisibility(View.GONE);
            }
        } else {
            mFLConnectDevice.setVisibility(View.GONE);
            mLLZoomBtnLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Device events from USBMonitor: attaching asks for permission, connecting opens the camera,
     * disconnecting stops the preview, and detaching closes the camera entirely.
     */
    private void initDeviceConnectListener() {
        mOnDeviceConnectListener = new USBMonitor.OnDeviceConnectListener() {

            @Override
            public void onAttach(UsbDevice device) {
                // Permission is requested at once for each attached device; a grant leads to
                // onConnect.
                requestPermission(device);
            }

            @Override
            public void onDetach(UsbDevice device) {
                // The connect screen is requested first; setIsShowConnectDevice shows it only if
                // no camera is still marked live when it runs.
                mEventHandler.sendEmptyMessage(SHOW_CONNECT_DEVICE);
                closeUSBCamera();
            }

            @Override
            public void onCancel(UsbDevice device) {

            }

            @Override
            public void onConnect(UsbDevice device, USBMonitor.UsbControlBlock controlBlock, boolean createNew) {
                // The control block is passed to the camera handler, which opens the device and
                // calls onOpen.
                connectCamera(controlBlock);
            }

            @Override
            public void onDisconnect(UsbDevice device, USBMonitor.UsbControlBlock controlBlock) {
                // Only the preview stops here; the handler itself is released in onDetach.
                stopUSBCamera();
            }
        };
    }

    /**
     * Creates the camera handler on first use and opens the device if it is not open. The handler
     * outlives a disconnect and is released only by closeUSBCamera.
     */
    private void connectCamera(USBMonitor.UsbControlBlock controlBlock) {
        // The handler is bound to the USB texture view with the 640 by 480 preview settings, and
        // mCameraEventHandler is added once at creation.
        if (mCameraHandler == null) {
            mCameraHandler = UVCCameraHandler.createHandler(MainActivity.this, mCTVUsbView, PREVIEW_MODE, PREVIEW_WIDTH, PREVIEW_HEIGHT, 1);
            mCameraHandler.addCallback(mCameraEventHandler);
        }
        // Opening is skipped when the handler is already open, so a repeated onConnect does not
        // reopen the device.
        if (!mCameraHandler.isOpened()) {
            mCameraHandler.open(controlBlock);
        }
    }

    private void requestPermission(UsbDevice device) {
        mUSBMonitor.requestPermission(device);
    }

    /**
     * Resumes the USB texture view and restarts whichever source onPause recorded, then reapplies
     * the current rotation to both preview views.
     */
    @Override
    protected void onResume() {
        super.onResume();
        mCTVUsbView.onResume();
        // NONE: make sure the USB monitor is listening. USB: restart the preview if a device is
        // still attached, or close the camera if not. WIFI: reopen the stream.
        switch (mCameraType) {
            case NONE:
                if (!mUSBMonitor.isRegistered()) {
                    mUSBMonitor.register();
                }
                break;

            case USB:
                if (mUSBMonitor.getDeviceCount() == 0) {
                    closeUSBCamera();
                } else {
                    startUSBCamera();
                }
                break;

            case WIFI:
                startWifiCamera();
                break;
        }
        // Cleared so a later resume without a matching pause does not restart the camera again.
        mCameraType = DataDefine.CameraType.NONE;
        mCTVUsbView.setRotation(mImageTransform.getRotate());
        mMVWifiView.setRotation(mImageTransform.getRotate());
    }

    /**
     * Saves which source was live in mCameraType and stops it. The camera handler and the Wi-Fi
     * association are kept, so onResume only has to restart the preview or stream.
     */
    @Override
    protected void onPause() {
        super.onPause();
        mCTVUsbView.onPause();
        // The USB flag is tested first; if both flags were set, only the USB camera is recorded
        // and stopped.
        if (mIsUseUSBCamera) {
            mCameraType = DataDefine.CameraType.USB;
            stopUSBCamera();
        } else if (mIsUseWifiCamera) {
            mCameraType = DataDefine.CameraType.WIFI;
            stopWifiCamera();
        } else {
            mCameraType = DataDefine.CameraType.NONE;
        }
    }

    /**
     * Handles results from the calibration check screen and from the system Wi-Fi settings.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == ACTIVITY_REQUEST_CODE_CALIBRATION_CHECK) {
            // The diameter reaches SMDocument only if the user accepts it, which is what turns on
            // the measuring rulers.
            if (resultCode == Activity.RESULT_OK) {
                SMDocument.getDocument().setCalibrationDiameter(mCalibrationDiameter);
            }
        } else if (requestCode == ACTIVITY_REQUEST_CODE_WIFI_SETTING) {
            WifiInfo info = mWifiManager.getConnectionInfo();
            // After the user returns from Wi-Fi settings, streaming starts only if association is
            // complete and the SSID matches the quoted gateway name; otherwise the user is asked
            // again to pick the gateway.
            if (info.getSupplicantState() == SupplicantState.COMPLETED && info.getSSID().equals("\"REFIT CAM GATEWAY\"")) {
                mEventHandler.sendEmptyMessage(START_WIFI_CAMERA);
            } else {
                Message message = new Message();
                message.what = SHOW_TOAST_MESSAGE;
                message.arg1 = Toast.LENGTH_LONG;
                message.obj = getString(R.string.wifiRequestSelectGateway);
                mEventHandler.sendMessage(message);
            }
        }
    }

    /**
     * Clears the queued message codes, then releases the USB camera and monitor, closes the Wi-Fi
     * camera, restores the starting Wi-Fi state, releases the shared document and stops the
     * orientation listener and sound pool.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Each of the ten message codes is removed, so no queued step can reach the views or
        // cameras after teardown.
        mEventHandler.removeMessages(SHOW_CONNECT_DEVICE);
        mEventHandler.removeMessages(HIDE_CONNECT_DEVICE);
        mEventHandler.removeMessages(UPDATE_RECORD_TIME);
        mEventHandler.removeMessages(SHOW_PROGRESS_DIALOG);
        mEventHandler.removeMessages(HIDE_PROGRESS_DIALOG);
        mEventHandler.removeMessages(START_USB_CAMERA);
        mEventHandler.removeMessages(STOP_USB_CAMERA);
        mEventHandler.removeMessages(START_WIFI_CAMERA);
        mEventHandler.removeMessages(SHOW_TOAST_MESSAGE);
        mEventHandler.removeMessages(CHECK_START_PREVIEW);

        // closeUSBCamera runs before the monitor is destroyed.
        closeUSBCamera();
        if (mUSBMonitor != null) {
            mUSBMonitor.destroy();
            mUSBMonitor = null;
        }
        closeWifiCamera();
        // Puts Wi-Fi back to the on or off state recorded in initComponent.
        mWifiManager.setWifiEnabled(mIsStartWifi);
        SMDocument.getDocument().destroy();
        mSimpleOrientationListener.disable();
        mSoundPool.release();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Toggles the Wi-Fi camera: while it is live the button disconnects; otherwise it connects by
     * the quickest path available.
     */
    @OnClick(R.id.btn_mainConnect)
    public void onConnectBtnClick() {
        // A live stream is closed and the connect screen is shown.
        if (mIsUseWifiCamera) {
            closeWifiCamera();
            mEventHandler.sendEmptyMessage(SHOW_CONNECT_DEVICE);
        } else {
            // Wi-Fi is switched on if needed before the connection info is read.
            if (!mWifiManager.isWifiEnabled()) mWifiManager.setWifiEnabled(true);
            WifiInfo info = mWifiManager.getConnectionInfo();
            // Already associated with the gateway: streaming starts at once, with no scan or
            // settings screen.
            if (info.getSupplicantState() == SupplicantState.COMPLETED && info.getSSID().equals("\"REFIT CAM GATEWAY\"")) {
                mEventHandler.sendEmptyMessage(START_WIFI_CAMERA);
                return;
            }
            // On API 28 and above, the user is sent to the system Wi-Fi settings to pick the
            // gateway, and onActivityResult continues the flow. The saved-network and scan paths
            // below run only on older systems.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this, R.style.Theme_AppCompat_Dialog_Alert);
                builder.setTitle(R.string.app_name);
                builder.setMessage(R.string.wifiRequestSelectGateway);
                builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                        startActivityForResult(intent, ACTIVITY_REQUEST_CODE_WIFI_SETTING);
                    }
                });
                builder.setNegativeButton(R.string.no, null);
                builder.create().show();
                return;
            }
            // A saved configuration is enabled directly; with none, the code scans and lets the
            // broadcast receiver call connectWifi.
            int netId = findNetworkID("REFIT CAM GATEWAY");
            if (netId == -1) {
                Message message = new Message();
                message.what = SHOW_PROGRESS_DIALOG;
                message.arg1 = R.string.wifiScan;
                message.obj = CustomDialogs.ProgressDialog.DialogType.WIFI_SCAN;
                mEventHandler.sendMessage(message);
                // The receiver is registered before startScan, so a fast result is not missed.
                IntentFilter filter = new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
                registerReceiver(mBroadcastReceiver, filter);
                // startScan returns false when no scan was started.
                mIsWifiScanning = mWifiManager.startScan();
                if (!mIsWifiScanning) {
                    // No scan runs, so no broadcast comes to unregister the receiver.
                    unregisterReceiver(mBroadcastReceiver);
                    mEventHandler.sendEmptyMessage(HIDE_PROGRESS_DIALOG);
                    Message toastMessage = new Message();
                    toastMessage.what = SHOW_TOAST_MESSAGE;
                    toastMessage.arg1 = Toast.LENGTH_LONG;
                    toastMessage.obj = getString(R.string.wifiScanFail);
                    mEventHandler.sendMessage(toastMessage);
                }
            } else {
                // Same connect step as connectWifi, using the saved network id instead of a new
                // configuration.
                Message message = new Message();
                message.what = SHOW_PROGRESS_DIALOG;
                message.arg1 = R.string.wifiConnecting;
                message.obj = CustomDialogs.ProgressDialog.DialogType.WIFI_CONNECTING;
                mEventHandler.sendMessage(message);
                // The current network is dropped before enabling the saved one, and
                // START_WIFI_CAMERA waits 2 seconds for the association.
                mWifiManager.disconnect();
                boolean isConnect = mWifiManager.enableNetwork(netId, true);
                if (isConnect) {
                    mEventHandler.sendEmptyMessageDelayed(START_WIFI_CAMERA, 2000);
                } else {
                    mEventHandler.sendEmptyMessage(HIDE_PROGRESS_DIALOG);
                    Message toastMessage = new Message();
                    toastMessage.what = SHOW_TOAST_MESSAGE;
                    toastMessage.arg1 = Toast.LENGTH_LONG;
                    toastMessage.obj = getString(R.string.wifiConnectFail);
                    mEventHandler.sendMessage(toastMessage);
                }
            }
        }
    }

    /**
     * Returns the saved network id whose SSID matches the quoted name, or -1 when the saved list
     * is null or has no match. The first match wins.
     */
    private int findNetworkID(String ssid) {
        List<WifiConfiguration> list = mWifiManager.getConfiguredNetworks();
        if (list == null) return -1;
        int netId = -1;
        for (WifiConfiguration config : list) {
            // Saved SSIDs are stored with quotes, so the plain name is wrapped before comparing.
            if (config.SSID.equals("\"" + ssid + "\"")) {
                netId = config.networkId;
                break;
            }
        }
        return netId;
    }

    /**
     * Opens the gallery for images or for videos, depending on which mode the record and capture
     * buttons are in, or shows a toast if the folder is empty.
     */
    @OnClick(R.id.btn_mainGallery)
    public void onGalleryBtnClick() {
        // A running recording is stopped first, so its file is finished before the gallery lists
        // it.
        if (mIsUseUSBCamera) {
            if (mCameraHandler.isRecording()) stopUSBCameraRecording();
        } else if (mIsUseWifiCamera) {
            if (mMVWifiView.isRecording()) stopWifiCameraRecording();
        }
        // mkdirs creates the base folder and then the media subfolder, so list() finds a directory
        // even on first use.
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "RefitCam");
        folder.mkdirs();
        // The record button at index 3 means capture mode (capture sits at index 5), so images are
        // shown; otherwise videos.
        if (mLLCameraFuncLayout.getChildAt(3).getId() == mBtnRecord.getId()) {
            File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "RefitCam/Image");
            file.mkdirs();
            // A null or empty listing counts as no saved files and shows a toast instead of
            // opening the gallery.
            String[] saveImageList = file.list();
            if (saveImageList != null && saveImageList.length > 0) {
                Intent intent = new Intent(MainActivity.this, GalleryActivity.class);
                intent.putExtra(GalleryActivity.EXTRA_MEDIA_TYPE, DataDefine.MediaType.IMAGE);
                startActivity(intent);
            } else {
                Message message = new Message();
                message.what = SHOW_TOAST_MESSAGE;
                message.arg1 = Toast.LENGTH_LONG;
                message.obj = getString(R.string.noSaveImageFile);
                mEventHandler.sendMessage(message);
            }
        } else {
            File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "RefitCam/Video");
            file.mkdirs();
            String[] saveImageList = file.list();
            if (saveImageList != null && saveImageList.length > 0) {
                Intent intent = new Intent(MainActivity.this, GalleryActivity.class);
                intent.putExtra(GalleryActivity.EXTRA_MEDIA_TYPE, DataDefine.MediaType.VIDEO);
                startActivity(intent);
            } else {
                Message message = new Message();
                message.what = SHOW_TOAST_MESSAGE;
                message.arg1 = Toast.LENGTH_LONG;
                message.obj = getString(R.string.noSaveVideoFile);
                mEventHandler.sendMessage(message);
            }
        }
    }

    /**
     * The record button either switches to record mode or starts and stops recording. The button
     * at index 5 of the camera strip is the active action; the one at index 3 only switches modes.
     */
    @OnClick(R.id.btn_mainRecord)
    public void onRecordBtnClick() {
        // Record at index 3 means capture mode: this click swaps the two buttons, putting record
        // at index 5, and does not record.
        if (mLLCameraFuncLayout.getChildAt(3).getId() == mBtnRecord.getId()) {
            // The function menu is hidden and closed in record mode; onCaptureBtnClick shows it
            // again when capture mode returns.
            mBtnFunc.setVisibility(View.INVISIBLE);
            setIsShowFuncLayout(false);
            mLLCameraFuncLayout.removeView(mBtnRecord);
            mLLCameraFuncLayout.removeView(mBtnCapture);
            // The record button's drawable shows the reverse look if the live source is already
            // recording, so it matches the state after the mode switch.
            if (mIsUseUSBCamera) {
                if (mCameraHandler.isRecording()) {
                    mBtnRecord.setBackgroundResource(R.drawable.btn_record_reverse);
                } else {
                    mBtnRecord.setBackgroundResource(R.drawable.btn_record);
                }
            } else if (mIsUseWifiCamera) {
                if (mMVWifiView.isRecording()) {
                    mBtnRecord.setBackgroundResource(R.drawable.btn_record_reverse);
                } else {
                    mBtnRecord.setBackgroundResource(R.drawable.btn_record);
                }
            } else {
                mBtnRecord.setBackgroundResource(R.drawable.btn_record);
            }
            mBtnCapture.setBackgroundResource(R.drawable.btn_capture_s);
            mLLCameraFuncLayout.addView(mBtnCapture, 3);
            mLLCameraFuncLayout.addView(mBtnRecord, 5);
        } else {
            // In record mode the click toggles recording on the live source, or shows a
            // not-connected toast when neither source is live.
            if (mIsUseUSBCamera) {
                if (mCameraHandler.isRecording()) {
                    stopUSBCameraRecording();
                } else {
                    // USB recording starts only if the handler reports the camera open; otherwise
                    // the click does nothing.
                    if (mCameraHandler.isOpened()) {
                        mCameraHandler.startRecording();
                        mBtnRecord.setBackgroundResource(R.drawable.btn_record_reverse);
                        // The clock resets and the first UPDATE_RECORD_TIME tick is queued for 1
                        // second later, so the label first changes at 00:01.
                        mRecordOn = false;
                        mRecordTime = 0;
                        mTVRecordTime.setText(getString(R.string.record_time));
                        mIVRecordIcon.setBackgroundResource(R.drawable.power_off);
                        mLLRecording.setVisibility(View.VISIBLE);
                        // The tick chain started here is stopped by stopUSBCameraRecording or
                        // stopWifiCameraRecording.
                        mEventHandler.sendEmptyMessageDelayed(UPDATE_RECORD_TIME, 1000);
                    }
                }
            } else if (mIsUseWifiCamera) {
                if (mMVWifiView.isRecording()) {
                    stopWifiCameraRecording();
                } else {
                    mMVWifiView.startRecord();
                    mBtnRecord.setBackgroundResource(R.drawable.btn_record_reverse);
                    mRecordOn = false;
                    mRecordTime = 0;
                    mTVRecordTime.setText(getString(R.string.record_time));
                    mIVRecordIcon.setBackgroundResource(R.drawable.power_off);
                    mLLRecording.setVisibility(View.VISIBLE);
                    mEventHandler.sendEmptyMessageDelayed(UPDATE_RECORD_TIME, 1000);
                }
            } else {
                Message message = new Message();
                message.what = SHOW_TOAST_MESSAGE;
                message.arg1 = Toast.LENGTH_LONG;
                message.obj = getString(R.string.noConnect);
                mEventHandler.sendMessage(message);
            }
        }
    }

    /**
     * With capture at index 5 (capture mode), this takes a picture from the live source; with
     * capture at index 3, it swaps the buttons back to capture mode.
     */
    @OnClick(R.id.btn_mainCapture)
    public void onCaptureBtnClick() {
        // In capture mode, the capture button sits at index 5 of the camera strip.
        if (mLLCameraFuncLayout.getChildAt(5).getId() == mBtnCapture.getId()) {
            // At most 5 image saves run at once; the slots are freed by the save handler's
            // complete and error callbacks.
            if (mSaveThreadCount >= 5) {
                Message message = new Message();
                message.what = SHOW_TOAST_MESSAGE;
                message.arg1 = Toast.LENGTH_LONG;
                message.obj = getString(R.string.manyImageSave);
                mEventHandler.sendMessage(message);
                return;
            }
            if (mIsUseUSBCamera) {
                // The shutter sound plays before the ruler type is checked, so a calibration
                // capture clicks as well.
                mSoundPool.play(mSoundID, 1, 1, 0, 0, 1);
                ImageSaveThread thread;
                Bitmap rulerBitmap = null;
                // NONE saves the frame alone. Each ruler type also draws its overlay to a bitmap
                // sized to the USB view. CALIBRATION sends the frame to CalibrationThread instead
                // and returns without saving.
                switch (mRulerType) {
                    case NONE:
                        thread = new ImageSaveThread(getApplicationContext());
                        break;

                    case CALIBRATION:
                        // The frame is grabbed before the progress dialog is requested, so the
                        // dialog does not block the capture.
                        Bitmap bitmap = mCTVUsbView.captureBitmap();
                        Message message = new Message();
                        message.what = SHOW_PROGRESS_DIALOG;
                        message.arg1 = R.string.calibrationProcessing;
                        message.obj = CustomDialogs.ProgressDialog.DialogType.NONE;
                        mEventHandler.sendMessage(message);

                        // The thread reports back through complete or error. Both hide the dialog
                        // through the handler; complete then opens the calibration check screen.
                        CalibrationThread calibrationThread = new CalibrationThread(bitmap);
                        calibrationThread.registerCalibrationThreadEvent(new CalibrationThread.CalibrationThreadEvent() {
                            @Override
                            public void complete(int diameter, Bitmap calibrationImage) {
                                mEventHandler.sendEmptyMessage(HIDE_PROGRESS_DIALOG);
                                // The reported value is doubled before it is sent to the check
                                // screen; for example, 40 becomes 80, which onActivityResult
                                // stores on acceptance.
                                mCalibrationDiameter = diameter * 2;
                                SMDocument.getDocument().setCalibrationImage(calibrationImage);
                                Intent intent = new Intent(getApplicationContext(), CalibrationCheckActivity.class);
                                intent.putExtra(CalibrationCheckActivity.EXTRA_NAME_DIAMETER, mCalibrationDiameter);
                                startActivityForResult(intent, ACTIVITY_REQUEST_CODE_CALIBRATION_CHECK);
                            }

                            @Override
                            public void error() {
                                mEventHandler.sendEmptyMessage(HIDE_PROGRESS_DIALOG);
                                Message toastMessage = new Message();
                                toastMessage.what = SHOW_TOAST_MESSAGE;
                                toastMessage.arg1 = Toast.LENGTH_LONG;
                                toastMessage.obj = getString(R.string.calibrationError);
                                mEventHandler.sendMessage(toastMessage);
                            }
                        });
                        calibrationThread.start();
                        return;

                    case LINE:
                        rulerBitmap = getBitmapFromRulerView(mLRVLine, mCTVUsbView.getWidth(), mCTVUsbView.getHeight());
                        thread = new ImageSaveThread(getApplicationContext());
                        break;

                    case RECTANGLE:
                        rulerBitmap = getBitmapFromRulerView(mRRVRectangle, mCTVUsbView.getWidth(), mCTVUsbView.getHeight());
                        thread = new ImageSaveThread(getApplicationContext());
                        break;

                    case ELLIPSE:
                        rulerBitmap = getBitmapFromRulerView(mERVEllipse, mCTVUsbView.getWidth(), mCTVUsbView.getHeight());
                        thread = new ImageSaveThread(getApplicationContext());
                        break;

                    // An unknown ruler type leaves thread null, so nothing is saved and the slot
                    // count is unchanged.
                    default:
                        thread = null;
                        break;
                }
                // The slot is taken just before the thread starts, so the limit counts only saves
                // that actually began.
                if (thread != null) {
                    mSaveThreadCount++;
                    thread.setIsUsbCameraImage(true);
                    thread.setFilePath(MediaMuxerWrapper.getImageFile(".jpeg"));
                    // The USB frame is taken for the current orientation; the image transform and
                    // portrait flag let the thread apply the same rotation, flip and zoom as the
                    // screen.
                    thread.setSaveImage(mCTVUsbView.getBitmap(mNowOrientation));
                    thread.setRulerImage(rulerBitmap);
                    thread.setImageTransform(mImageTransform);
                    // The portrait flag is set only for portrait; a new thread is assumed to
                    // default to landscape.
                    if (mNowOrientation == Configuration.ORIENTATION_PORTRAIT) {
                        thread.setIsOrientationPortrait(true);
                    }
                    thread.registerEventHandler(mImageSaveEventHandler);
                    thread.start();
                }
            } else if (mIsUseWifiCamera) {
                mSoundPool.play(mSoundID, 1, 1, 0, 0, 1);
                ImageSaveThread thread;
                Bitmap rulerBitmap = null;
                // Size of the image the MJPEG view saves, as width then height; ruler overlays are
                // drawn to this size, not the view size.
                float[] imageSize = mMVWifiView.getSaveImageSize();
                switch (mRulerType) {
                    case NONE:
                        thread = new ImageSaveThread(getApplicationContext());
                        break;

                    case CALIBRATION:
                        // Wi-Fi calibration needs OpenCV, loaded in onCreate; without it, a toast
                        // is shown and nothing is captured.
                        if (!mIsLoadedOpenCV) {
                            Toast.makeText(getApplicationContext(), R.string.openCVLoadError, Toast.LENGTH_LONG).show();
                            return;
                        }
                        Bitmap bitmap = mMVWifiView.getBitmap();
                        Message message = new Message();
                        message.what = SHOW_PROGRESS_DIALOG;
                        message.arg1 = R.string.calibrationProcessing;
                        message.obj = CustomDialogs.ProgressDialog.DialogType.NONE;
                        mEventHandler.sendMessage(message);

                        CalibrationThread calibrationThread = new CalibrationThread(bitmap);
                        calibrationThread.registerCalibrationThreadEvent(new CalibrationThread.CalibrationThreadEvent() {
                            @Override
                            public void complete(int diameter, Bitmap calibrationImage) {
                                mEventHandler.sendEmptyMessage(HIDE_PROGRESS_DIALOG);
                                mCalibrationDiameter = diameter * 2;
                                SMDocument.getDocument().setCalibrationImage(calibrationImage);
                                Intent intent = new Intent(getApplicationContext(), CalibrationCheckActivity.class);
                                intent.putExtra(CalibrationCheckActivity.EXTRA_NAME_DIAMETER, mCalibrationDiameter);
                                startActivityForResult(intent, ACTIVITY_REQUEST_CODE_CALIBRATION_CHECK);
                            }

                            @Override
                            public void error() {
                                mEventHandler.sendEmptyMessage(HIDE_PROGRESS_DIALOG);
                                Message toastMessage = new Message();
                                toastMessage.what = SHOW_TOAST_MESSAGE;
                                toastMessage.arg1 = Toast.LENGTH_LONG;
                                toastMessage.obj = getString(R.string.calibrationError);
                                mEventHandler.sendMessage(toastMessage);
                            }
                        });
                        calibrationThread.start();
                        return;

                    case LINE:
                        // In portrait, width and height are passed swapped, because the saved
                        // frame is turned 90 degrees from the screen.
                        if (mNowOrientation == Configuration.ORIENTATION_PORTRAIT) {
                            rulerBitmap = getBitmapFromRulerView(mLRVLine, (int)imageSize[1], (int)imageSize[0]);
                        } else {
                            rulerBitmap = getBitmapFromRulerView(mLRVLine, (int)imageSize[0], (int)imageSize[1]);
                        }
                        thread = new ImageSaveThread(getApplicationContext());
                        break;

                    case RECTANGLE:
                        if (mNowOrientation == Configuration.ORIENTATION_PORTRAIT) {
                            rulerBitmap = getBitmapFromRulerView(mRRVRectangle, (int)imageSize[1], (int)imageSize[0]);
                        } else {
                            rulerBitmap = getBitmapFromRulerView(mRRVRectangle, (int)imageSize[0], (int)imageSize[1]);
                        }
                        thread = new ImageSaveThread(getApplicationContext());
                        break;

                    case ELLIPSE:
                        if (mNowOrientation == Configuration.ORIENTATION_PORTRAIT) {
                            rulerBitmap = getBitmapFromRulerView(mERVEllipse, (int)imageSize[1], (int)imageSize[0]);
                        } else {
                            rulerBitmap = getBitmapFromRulerView(mERVEllipse, (int)imageSize[0], (int)imageSize[1]);
                        }
                        thread = new ImageSaveThread(getApplicationContext());
                        break;

                    default:
                        thread = null;
                        break;
                }
                // Same save steps as the USB branch, but flagged as a non-USB image and filled
                // from the MJPEG view's current frame.
                if (thread != null) {
                    mSaveThreadCount++;
                    thread.setIsUsbCameraImage(false);
                    thread.setFilePath(MediaMuxerWrapper.getImageFile(".jpeg"));
                    thread.setSaveImage(mMVWifiView.getBitmap());
                    thread.setRulerImage(rulerBitmap);
                    thread.setImageTransform(mImageTransform);
                    if (mNowOrientation == Configuration.ORIENTATION_PORTRAIT) {
                        thread.setIsOrientationPortrait(true);
                    }
                    thread.registerEventHandler(mImageSaveEventHandler);
                    thread.start();
                }
            } else {
                Message message = new Message();
                message.what = SHOW_TOAST_MESSAGE;
                message.arg1 = Toast.LENGTH_LONG;
                message.obj = getString(R.string.noConnect);
                mEventHandler.sendMessage(message);
            }
        } else {
            // Capture was at index 3, meaning record mode; this swaps the buttons back so capture
            // is at index 5 and the function menu button is shown again.
            mBtnFunc.setVisibility(View.VISIBLE);
            mLLCameraFuncLayout.removeView(mBtnRecord);
            mLLCameraFuncLayout.removeView(mBtnCapture);
            mBtnRecord.setBackgroundResource(R.drawable.btn_record_s);
            mBtnCapture.setBackgroundResource(R.drawable.btn_capture);
            mLLCameraFuncLayout.addView(mBtnRecord, 3);
            mLLCameraFuncLayout.addView(mBtnCapture, 5);
        }
    }

    /**
     * Draws a ruler view into a bitmap and places it on a transparent canvas sized to match the
     * saved image, so ImageSaveThread can lay it over the frame.
     */
    public Bitmap getBitmapFromRulerView(View view, int width, int height) {
        // The view is first drawn at its own size, with its current drawing.
        final Bitmap rulerBitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        final Canvas rulerCanvas = new Canvas(rulerBitmap);
        view.draw(rulerCanvas);

        Bitmap resultBitmap = null;
        // In portrait, the overlay is squeezed to a square-based width and centred across the
        // image height; in landscape, it is centred horizontally and bottom-aligned without
        // scaling.
        if (mNowOrientation == Configuration.ORIENTATION_PORTRAIT) {
            int newWidth = rulerBitmap.getHeight();
            // The height is scaled by height over width. For a 800 by 600 view: newWidth 600 and
            // newHeight 600 * 600 / 800 = 450.
            int newHeight = (int)(rulerBitmap.getHeight() * ((double)rulerBitmap.getHeight() / (double)rulerBitmap.getWidth()));
            Bitmap sizeChangeBitmap = Bitmap.createScaledBitmap(rulerBitmap, newWidth, newHeight, false);

            Rect bitmapRect = new Rect(0, 0, newWidth, newHeight);
            Rect screenRect = new Rect();
            screenRect.left = 0;
            // The scaled overlay is centred in a bitmap whose height is the width argument; with
            // width 640 and newHeight 450, top is (640 - 450) / 2 = 95.
            screenRect.top = (width - newHeight) / 2;
            screenRect.right = screenRect.left + newWidth;
            screenRect.bottom = screenRect.top + newHeight;
            resultBitmap = Bitmap.createBitmap(newWidth, width, Bitmap.Config.ARGB_8888);
            Canvas resultCanvas = new Canvas(resultBitmap);
            resultCanvas.drawBitmap(sizeChangeBitmap, bitmapRect, screenRect, null);
            sizeChangeBitmap.recycle();
        } else {
            // For a 640 by 480 target and a 600 by 400 view: left is (640 - 600) / 2 = 20 and top
            // is 480 - 400 = 80, so the overlay sits at the bottom centre.
            resultBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            int left = (width - view.getWidth()) / 2;
            int top = height - view.getHeight();
            final Canvas resultCanvas = new Canvas(resultBitmap);
            resultCanvas.drawBitmap(rulerBitmap, left, top, null);
        }
        // The intermediate bitmaps are recycled once copied; only the result bitmap is returned to
        // the caller.
        rulerBitmap.recycle();
        return resultBitmap;
    }

    /**
     * Toggles the image function menu from its current visibility.
     */
    @OnClick(R.id.btn_mainFunc)
    public void onSpinBtnClick() {
        int layoutVisible = mLLFuncBtnLayout.getVisibility();
        if (layoutVisible == View.VISIBLE) {
            setIsShowFuncLayout(false);
        } else {
            setIsShowFuncLayout(true);
        }
    }

    /**
     * The menu background switches along with the buttons, so the strip looks open or closed.
     */
    private void setIsShowFuncLayout(boolean isShow) {
        if (isShow) {
            mLLFuncLayout.setBackgroundResource(R.drawable.transparency_box);
            mLLFuncBtnLayout.setVisibility(View.VISIBLE);
        } else {
            mLLFuncLayout.setBackgroundResource(R.drawable.transparency_box_2);
            mLLFuncBtnLayout.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Dispatches the rotate, flip and zoom buttons by view id. Each one updates the shared
     * ImageTransform, then pushes its rotation or scale to both preview views, so switching
     * sources keeps the same look.
     */
    public void onImageFunctionButtonClick(View v) {
        switch (v.getId()) {
            case R.id.btn_mainFuncLeft:
                mImageTransform.setRotateLeft();
                mCTVUsbView.setRotation(mImageTransform.getRotate());
                mMVWifiView.setRotation(mImageTransform.getRotate());
                break;

            case R.id.btn_mainFuncRight:
                mImageTransform.setRotateRight();
                mCTVUsbView.setRotation(mImageTransform.getRotate());
                mMVWifiView.setRotation(mImageTransform.getRotate());
                break;

            case R.id.btn_mainFuncReverse:
                mImageTransform.setRotateReverse();
                mCTVUsbView.setRotation(mImageTransform.getRotate());
                mMVWifiView.setRotation(mImageTransform.getRotate());
                break;

            case R.id.btn_mainFuncHorizontal:
                mImageTransform.setHorizontalReverse();
                mCTVUsbView.setViewScale(mImageTransform.getScaleX(), mImageTransform.getScaleY());
                mMVWifiView.setViewScale(mImageTransform.getScaleX(), mImageTransform.getScaleY());
                break;

            case R.id.btn_mainFuncVertical:
                mImageTransform.setVerticalReverse();
                mCTVUsbView.setViewScale(mImageTransform.getScaleX(), mImageTransform.getScaleY());
                mMVWifiView.setViewScale(mImageTransform.getScaleX(), mImageTransform.getScaleY());
                break;

            // Zoom also passes the X scale to the three rulers, so their measurements follow the
            // enlarged picture.
            case R.id.zb_mainZoomIn:
                mImageTransform.setZoomIn();
                mCTVUsbView.setViewScale(mImageTransform.getScaleX(), mImageTransform.getScaleY());
                mMVWifiView.setViewScale(mImageTransform.getScaleX(), mImageTransform.getScaleY());
                mLRVLine.setZoomScale(mImageTransform.getScaleX());
                mRRVRectangle.setZoomScale(mImageTransform.getScaleX());
                mERVEllipse.setZoomScale(mImageTransform.getScaleX());
                break;

            case R.id.zb_mainZoomOut:
                mImageTransform.setZoomOut();
                mCTVUsbView.setViewScale(mImageTransform.getScaleX(), mImageTransform.getScaleY());
                mMVWifiView.setViewScale(mImageTransform.getScaleX(), mImageTransform.getScaleY());
                mLRVLine.setZoomScale(mImageTransform.getScaleX());
                mRRVRectangle.setZoomScale(mImageTransform.getScaleX());
                mERVEllipse.setZoomScale(mImageTransform.getScaleX());
                break;
        }
    }

    /**
     * Toggles the ruler menu from its current visibility.
     */
    @OnClick(R.id.btn_mainRuler)
    public void onRulerBtnClick() {
        int layoutVisible = mLLRulerBtnLayout.getVisibility();
        if (layoutVisible == View.VISIBLE) {
            setIsShowRulerLayout(false);
        } else {
            setIsShowRulerLayout(true);
        }
    }

    /**
     * The ruler strip background switches along with the buttons, like setIsShowFuncLayout.
     */
    private void setIsShowRulerLayout(boolean isShow) {
        if (isShow) {
            mLLRulerLayout.setBackgroundResource(R.drawable.ruler_background);
            mLLRulerBtnLayout.setVisibility(View.VISIBLE);
        } else {
            mLLRulerLayout.setBackgroundResource(R.drawable.ruler_background2);
            mLLRulerBtnLayout.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Toggles the calibration overlay. Turning it on hides the three rulers, so only one overlay
     * type is visible and mRulerType names it.
     */
    @OnClick(R.id.btn_mainRulerCalibration)
    public void onRulerCalibrationClick() {
        if (mRulerType == DataDefine.RulerType.CALIBRATION) {
            mRulerType = DataDefine.RulerType.NONE;
            mCVCalibration.setVisibility(View.INVISIBLE);
        } else {
            mCVCalibration.setVisibility(View.VISIBLE);
            mLRVLine.setVisibility(View.INVISIBLE);
            mRRVRectangle.setVisibility(View.INVISIBLE);
            mERVEllipse.setVisibility(View.INVISIBLE);
            mRulerType = DataDefine.RulerType.CALIBRATION;
        }
    }

    /**
     * Toggles the line ruler. It can be turned on only after a calibration diameter is stored; -1
     * from SMDocument means none, and a toast asks for calibration.
     */
    @OnClick(R.id.btn_mainRulerLine)
    public void onRulerLineClick() {
        if (mRulerType == DataDefine.RulerType.LINE) {
            mRulerType = DataDefine.RulerType.NONE;
            mLRVLine.setVisibility(View.INVISIBLE);
        } else {
            // The stored calibration value is read fresh on each switch-on, so a new calibration
            // applies to the next ruler shown.
            int diameter = SMDocument.getDocument().getCalibrationDiameter();
            if (diameter == -1) {
                Message message = new Message();
                message.what = SHOW_TOAST_MESSAGE;
                message.arg1 = Toast.LENGTH_LONG;
                message.obj = getString(R.string.calibrationNeedful);
                mEventHandler.sendMessage(message);
            } else {
                mCVCalibration.setVisibility(View.INVISIBLE);
                mLRVLine.setVisibility(View.VISIBLE);
                mRRVRectangle.setVisibility(View.INVISIBLE);
                mERVEllipse.setVisibility(View.INVISIBLE);
                mRulerType = DataDefine.RulerType.LINE;
                // The stored value is passed as-is to the ruler's pixels-per-millimetre setter.
                mLRVLine.setPixelsIn1mm(diameter);
            }
        }
    }

    /**
     * Same toggle and calibration check as onRulerLineClick, for the rectangle ruler.
     */
    @OnClick(R.id.btn_mainRulerRectangle)
    public void onRulerRectangleClick() {
        if (mRulerType == DataDefine.RulerType.RECTANGLE) {
            mRulerType = DataDefine.RulerType.NONE;
            mRRVRectangle.setVisibility(View.INVISIBLE);
        } else {
            int diameter = SMDocument.getDocument().getCalibrationDiameter();
            if (diameter == -1) {
                Message message = new Message();
                message.what = SHOW_TOAST_MESSAGE;
                message.arg1 = Toast.LENGTH_LONG;
                message.obj = getString(R.string.calibrationNeedful);
                mEventHandler.sendMessage(message);
            } else {
                mCVCalibration.setVisibility(View.INVISIBLE);
                mLRVLine.setVisibility(View.INVISIBLE);
                mRRVRectangle.setVisibility(View.VISIBLE);
                mERVEllipse.setVisibility(View.INVISIBLE);
                mRulerType = DataDefine.RulerType.RECTANGLE;
                mRRVRectangle.setPixelsIn1mm(diameter);
            }
        }
    }

    /**
     * Same toggle and calibration check as onRulerLineClick, for the ellipse ruler.
     */
    @OnClick(R.id.btn_mainRulerEllipse)
    public void onRulerEllipseClick() {
        if (mRulerType == DataDefine.RulerType.ELLIPSE) {
            mRulerType = DataDefine.RulerType.NONE;
            mERVEllipse.setVisibility(View.INVISIBLE);
        } else {
            int diameter = SMDocument.getDocument().getCalibrationDiameter();
            if (diameter == -1) {
                Message message = new Message();
                message.what = SHOW_TOAST_MESSAGE;
                message.arg1 = Toast.LENGTH_LONG;
                message.obj = getString(R.string.calibrationNeedful);
                mEventHandler.sendMessage(message);
            } else {
                mCVCalibration.setVisibility(View.INVISIBLE);
                mLRVLine.setVisibility(View.INVISIBLE);
                mRRVRectangle.setVisibility(View.INVISIBLE);
                mERVEllipse.setVisibility(View.VISIBLE);
                mRulerType = DataDefine.RulerType.ELLIPSE;
                mERVEllipse.setPixelsIn1mm(diameter);
            }
        }
    }

    /**
     * Switches the measurement unit between millimetres and micrometres, swaps the button image to
     * match, and pushes the new unit to all three rulers, including hidden ones.
     */
    @OnClick(R.id.btn_mainRulerUnit)
    public void onRulerUnitClick() {
        Button btn = findViewById(R.id.btn_mainRulerUnit);
        switch (mRulerUnit) {
            case MILLIMETER:
                mRulerUnit = DataDefine.RulerUnit.MICROMETER;
                btn.setBackgroundResource(R.drawable.btn_micrometer);
                break;

            case MICROMETER:
                mRulerUnit = DataDefine.RulerUnit.MILLIMETER;
                btn.setBackgroundResource(R.drawable.btn_millimeter);
                break;
        }
        mLRVLine.setRulerUnit(mRulerUnit);
        mRRVRectangle.setRulerUnit(mRulerUnit);
        mERVEllipse.setRulerUnit(mRulerUnit);
    }

    /**
     * Routes the back key through backKeyClick; other keys, and a back press it does not consume,
     * go to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false;
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            result = backKeyClick();
        }
        // A false result, including the second back press after finish(), lets the base class
        // handle the key as usual.
        if (!result) {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    /**
     * Exits on two back presses within 2 seconds. The first press shows a toast and is consumed;
     * the second calls finish.
     */
    private boolean backKeyClick() {
        if (mExitFlag) {
            finish();
            // Returns false after finish so onKeyDown still passes the key to the base class.
            return false;
        }
        mExitFlag = true;
        Message message = new Message();
        message.what = SHOW_TOAST_MESSAGE;
        message.arg1 = Toast.LENGTH_LONG;
        message.obj = getString(R.string.systemExit);
        mEventHandler.sendMessage(message);
        // The flag is cleared 2 seconds after the first press, so a later single press starts the
        // sequence over.
        mEventHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mExitFlag = false;
            }
        }, 2000);
        return true;
    }

    /**
     * Starts the USB preview on the view's surface texture, first closing a live Wi-Fi stream. If
     * the texture is not ready yet, it retries every 500 ms.
     */
    private void startUSBCamera() {
        // Only one source is live at a time, so the Wi-Fi camera is closed before the USB one
        // starts.
        if (mIsUseWifiCamera) closeWifiCamera();
        mIsUseUSBCamera = true;
        SurfaceTexture st = mCTVUsbView.getSurfaceTexture();
        // The flag is set before the texture check, so a retry is already counted as the live
        // source.
        if (st == null) {
            mEventHandler.sendEmptyMessageDelayed(START_USB_CAMERA, 500);
        } else {
            mCameraHandler.startPreview(new Surface(st));
        }
    }

    /**
     * Stops the USB preview and any recording, but keeps the camera handler so the preview can
     * restart.
     */
    private void stopUSBCamera() {
        // Does nothing if the USB camera is not marked live, so repeated stops from pause,
        // disconnect and cancel are harmless.
        if (!mIsUseUSBCamera) return;
        mIsUseUSBCamera = false;
        if (mCameraHandler != null) {
            // Recording is stopped before the preview, so the button, banner and clock are reset.
            if (mCameraHandler.isRecording()) stopUSBCameraRecording();
            mCameraHandler.stopPreview();
        }
    }

    /**
     * Stops the USB recording and resets the record button, hides the recording banner and ends
     * the clock tick chain.
     */
    private void stopUSBCameraRecording() {
        mCameraHandler.stopRecording();
        mBtnRecord.setBackgroundResource(R.drawable.btn_record);
        mLLRecording.setVisibility(View.GONE);
        mEventHandler.removeMessages(UPDATE_RECORD_TIME);
    }

    /**
     * Fully releases the USB camera: stops the preview, releases the handler and nulls it, so the
     * next onConnect builds a new one.
     */
    private void closeUSBCamera() {
        stopUSBCamera();
        if (mCameraHandler != null) {
            mCameraHandler.release();
            mCameraHandler = null;
        }
    }

    /**
     * Starts a new streaming thread each time, after stopping a live USB preview; the thread sets
     * mIsUseWifiCamera only once the stream opens.
     */
    private void startWifiCamera() {
        if (mIsUseUSBCamera) stopUSBCamera();
        // The field holds only the latest thread, so cancel and stop reach the attempt that is
        // running now.
        mStreamingThread = new StartStreamingThread();
        mStreamingThread.start();
    }

    /**
     * Stops the stream and any recording, hides the view and ends the opening thread, but stays
     * associated with the gateway so a resume can reopen it.
     */
    private void stopWifiCamera() {
        // Returns early if the Wi-Fi camera is not marked live, so a stop during a failed or
        // cancelled open is ignored.
        if (!mIsUseWifiCamera) return;
        mIsUseWifiCamera = false;
        if (mMVWifiView.isRecording()) stopWifiCameraRecording();
        // Playback stops before the view is hidden.
        mMVWifiView.stopPlayback();
        mMVWifiView.setVisibility(View.INVISIBLE);
        if (mStreamingThread != null) {
            mStreamingThread.stopThread();
            mStreamingThread = null;
        }
    }

    /**
     * Wi-Fi counterpart of stopUSBCameraRecording: it stops the view's recorder and resets the
     * same button, banner and clock.
     */
    private void stopWifiCameraRecording() {
        mMVWifiView.stopRecord();
        mBtnRecord.setBackgroundResource(R.drawable.btn_record);
        mLLRecording.setVisibility(View.GONE);
        mEventHandler.removeMessages(UPDATE_RECORD_TIME);
    }

    /**
     * Stops the stream, clears the scanning flag, leaves the network only if it is the gateway,
     * and shows the disconnected button. Other networks the phone joined are left alone.
     */
    private void closeWifiCamera() {
        stopWifiCamera();
        if (mIsWifiScanning) mIsWifiScanning = false;
        // The SSID from the connection info is quoted, so it is compared with the name in quotes.
        String SSID = mWifiManager.getConnectionInfo().getSSID();
        if (SSID.equals("\"REFIT CAM GATEWAY\"")) mWifiManager.disconnect();

        mBtnConnect.setBackgroundResource(R.drawable.btn_disconnect);
    }

    /**
     * Background thread that opens the MJPEG stream with retries and then hands it to the view.
     * stopThread ends the retries early, and a stream opened after a stop is closed.
     */
    private class StartStreamingThread extends Thread {

        private final String TAG = StartStreamingThread.class.getSimpleName();
        /**
         * Volatile so a stopThread call from the handler thread is seen by the retry loop.
         */
        private volatile boolean mIsRun = true;

        public StartStreamingThread() {

        }

        /**
         * Tries up to 10 reads, sleeping 250 ms after each one except the tenth. A read that
         * succeeds on, say, the third try still sleeps once before the loop ends, so it hands off
         * after 3 sleeps.
         */
        @Override
        public void run() {
            super.run();
            // With no view to draw to, the thread reports a streaming failure and ends before
            // trying the network.
            if (mMVWifiView == null) {
                mEventHandler.sendEmptyMessage(HIDE_PROGRESS_DIALOG);
                Message message = new Message();
                message.what = SHOW_TOAST_MESSAGE;
                message.arg1 = Toast.LENGTH_LONG;
                message.obj = getString(R.string.wifiStreamingFail);
                mEventHandler.sendMessage(message);
                return;
            }
            int cnt = 0;
            MjpegInputStream inputStream = null;
            // Retry opening the stream up to 10 times
            while (inputStream == null && mIsRun) {
                cnt++;
                inputStream = MjpegInputStream.read(URL);
                // The tenth read breaks out before its sleep, so the longest wait is 9 sleeps, or
                // 2.25 seconds plus the read times.
                if (cnt == 10) break;
                try {
                    sleep(250);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // Results are used only if no stop came during the retries; a stop with no stream ends
            // silently.
            if (mIsRun) {
                if (inputStream == null) {
                    mEventHandler.sendEmptyMessage(HIDE_PROGRESS_DIALOG);
                    Message toastMessage = new Message();
                    toastMessage.what = SHOW_TOAST_MESSAGE;
                    toastMessage.arg1 = Toast.LENGTH_LONG;
                    toastMessage.obj = getString(R.string.wifiStreamingFail);
                    mEventHandler.sendMessage(toastMessage);
                } else {
                    // The live flag is set before the source, so an error callback from the view
                    // takes the teardown path in updateImageError.
                    mIsUseWifiCamera = true;
                    mMVWifiView.setSource(inputStream);
                    // The view and the connected button appear 200 ms later, on the handler's
                    // thread; onSurfaceCreated then closes the dialog and the connect screen.
                    mEventHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mMVWifiView.setVisibility(View.VISIBLE);
                            mBtnConnect.setBackgroundResource(R.drawable.btn_connected);
                        }
                    }, 200);
                }
            } else if (inputStream != null) {
                // Stopped while the stream opened: the stream is not used, so its connection is closed.
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Asks the retry loop to stop. The thread ends on its own after the read or sleep in
         * progress.
         */
        public void stopThread() {
            mIsRun = false;
        }
    }
}
