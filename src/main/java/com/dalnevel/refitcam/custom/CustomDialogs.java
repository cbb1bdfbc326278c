/*
 * Two dialog fragments that show a spinning progress wheel with a text message on a transparent
 * window, and report closing to a registered callback. The message, typeface path and rotation can
 * be set before the dialog exists; they are stored in fields and applied when onCreateDialog
 * builds the wheel, and the message and rotation also update a wheel that already exists. The
 * wheel spins from creation and again after each onStart until onStop, and the running flag
 * follows it. ProgressDialog also carries a DialogType that it hands to its callback on cancel or
 * finish and then resets to NONE; LoadingProgress uses a callback without arguments.
 */
package com.dalnevel.refitcam.custom;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.fragment.app.DialogFragment;

import com.dalnevel.refitcam.R;
import com.todddavies.components.progressbar.ProgressWheel;

public class CustomDialogs {
    /**
     * Used by LoadingProgress: cancel when the dialog is cancelled, finish when finish() dismisses
     * it.
     */
    public static interface LoadingProgressCallback {
        void cancel();
        void finish();
    }

    /**
     * Used by ProgressDialog, given the DialogType that was current when the dialog closed.
     */
    public interface ProgressDialogCallback {
        void onFinish(ProgressDialog.DialogType dialogType);
        void onCancel(ProgressDialog.DialogType dialogType);
    }

    public static class ProgressDialog extends DialogFragment {
        private final String TAG = CustomDialogs.ProgressDialog.class.getSimpleName();

        public enum DialogType {
            NONE,
            USB_CONNECTING,
            WIFI_SCAN,
            WIFI_CONNECTING
        }

        /**
         * Set by setMessage and reset to NONE after each cancel or finish, so a later close with
         * no new setMessage reports NONE.
         */
        private DialogType mDialogType = DialogType.NONE;
        private String mMessage = "";
        private ProgressWheel mProgressWheel = null;
        private boolean mIsRunning = false;
        private String mTextTypePath = "";
        private ProgressDialogCallback mCallback = null;
        /**
         * Kept so that a rotation requested before the wheel exists is still applied in
         * onCreateDialog.
         */
        private int mNowOrientation = 0;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Dialog dlg = new Dialog(getActivity());
            View loadingLayout = getActivity().getLayoutInflater().inflate(R.layout.dialog_loading, null);

            mProgressWheel = loadingLayout.findViewById(R.id.pw_loadingProgress);
            setRotation(mNowOrientation);
            // An empty path keeps the wheel's own typeface; the path is read only here, so
            // setTextTypeface must be called before the dialog is created.
            if(!mTextTypePath.equals("")) {
                mProgressWheel.setTextTypeface(mTextTypePath);
            }

            mProgressWheel.setText(mMessage);
            mProgressWheel.spin();
            mIsRunning = true;

            // A transparent window background, so only the layout shows.
            dlg.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dlg.setContentView(loadingLayout);
            return dlg;
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            super.onCancel(dialog);

            // The callback sees the type set by setMessage before it is cleared.
            if(mCallback != null)
                mCallback.onCancel(mDialogType);
            mDialogType = DialogType.NONE;
        }

        @Override
        public void onStart() {
            super.onStart();
            // The wheel stopped in onStop spins again when the dialog shows again.
            mProgressWheel.spin();
            mIsRunning = true;
        }

        @Override
        public void onStop() {
            super.onStop();
            mProgressWheel.stopSpinning();
            mIsRunning = false;
        }

        /**
         * Dismisses the dialog, then reports and clears the current type the same way onCancel
         * does.
         */
        public void finish() {
            super.dismiss();
            if(mCallback != null)
                mCallback.onFinish(mDialogType);
            mDialogType = DialogType.NONE;
        }

        /**
         * Stores the type and message for creation and closing; if the wheel already exists its
         * text changes at once.
         */
        public void setMessage(DialogType dialogType, String message) {
            mDialogType = dialogType;
            mMessage = message;
            if (mProgressWheel != null) mProgressWheel.setText(mMessage);
        }

        /**
         * True while the wheel spins: set on creation and in onStart, cleared in onStop.
         */
        public boolean getIsRunning() { return mIsRunning; }
        public void setTextTypeface(String textTypePath) { mTextTypePath = textTypePath; }
        public void registerProgressDialogCallback(ProgressDialogCallback callback) { mCallback = callback; }

        /**
         * Portrait turns the wheel -90 degrees and landscape sets it to 0; any other value keeps
         * the current rotation.
         */
        public void setRotation(int nowOrientation) {
            mNowOrientation = nowOrientation;

            if(mProgressWheel == null) return;

            switch (nowOrientation) {
                case Configuration.ORIENTATION_PORTRAIT: mProgressWheel.setRotation(-90.0f); break;
                case Configuration.ORIENTATION_LANDSCAPE: mProgressWheel.setRotation(0f); break;
                default: break;
            }
        }
    }

    /**
     * The same wheel dialog with its own layout, no dialog type or rotation, and a Dialog set not
     * cancelable and not closed by outside touches.
     */
    public static class LoadingProgress extends DialogFragment {
        private ProgressWheel mProgressWheel;
        private String mMsg;
        private boolean mIsRunning = false;
        private String mTextTypePath = "";
        private LoadingProgressCallback mCallback;
        private boolean mIsAdded = false;

        public LoadingProgress() {
            super();
            mMsg = "Loding...";
            mCallback = null;
            mIsRunning = false;
            mTextTypePath = "";
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final Dialog dialog = new Dialog(getActivity());

            LayoutInflater inflater = getActivity().getLayoutInflater();
            View v = inflater.inflate(R.layout.dialog_loding, null);

            mProgressWheel = v.findViewById(R.id.progressWheelMeasure);
            if (!mTextTypePath.equals("")) {
                mProgressWheel.setTextTypeface(mTextTypePath);
            }
            mProgressWheel.setText(mMsg);

            mProgressWheel.spin();
            mIsRunning = true;

            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.setContentView(v);

            return dialog;
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            super.onCancel(dialog);
            if (mCallback != null) {
                mCallback.cancel();
            }
        }

        @Override
        public void onStart() {
            super.onStart();
            // Restarts the wheel that onStop halted.
            mProgressWheel.spin();
            mIsRunning = true;
        }

        @Override
        public void onStop() {
            super.onStop();
            mProgressWheel.stopSpinning();
            mIsRunning = false;
        }

        /**
         * Dismisses first, then calls the callback's finish.
         */
        public void finish() {
            super.dismiss();
            if (mCallback != null) {
                mCallback.finish();
            }
        }

        /**
         * Stored for onCreateDialog, and the wheel text is updated at once if the wheel already
         * exists.
         */
        public void setMsg(String msg) {
            mMsg = msg;
            if(mProgressWheel!=null) {
                mProgressWheel.setText(mMsg);
            }
        }

        public boolean getIsRunning() {
            return mIsRunning;
        }

        public void setTextTypeface(String fontPath) {
            mTextTypePath = fontPath;
        }

        public void registerLoadingProgressCallback(LoadingProgressCallback callback) {
            mCallback = callback;
        }
    }
}
