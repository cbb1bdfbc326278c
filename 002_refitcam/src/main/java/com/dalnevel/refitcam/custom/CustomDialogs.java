package com.dalnevel.refitcam.custom;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;

import com.dalnevel.refitcam.R;
import com.todddavies.components.progressbar.ProgressWheel;

public class CustomDialogs {

	public static interface LoadingProgressCallback {
		void cancel();
		void finish();
	}
	
	/**
	 * Message and typeface set before the dialog exists are stored and applied in onCreateDialog;
	 * setMsg afterwards also updates the shown wheel.
	 */
	public static class LoadingProgress extends DialogFragment {
		private ProgressWheel pw_two;	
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
			
			pw_two = (ProgressWheel) v.findViewById(R.id.progressWheelMeasure);
	        // An empty path keeps the wheel's default typeface.
	        if (!mTextTypePath.equals("")) {
	        	pw_two.setTextTypeface(mTextTypePath);
	        }	        
	        pw_two.setText(mMsg);
	        
	        pw_two.spin();
	        mIsRunning = true;
	        
	        // Transparent window background, so only the wheel layout shows.
	        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
	        // Back key and outside touches do not close it; finish() does.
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
	    public void onStop() {
	    	super.onStop();
	        pw_two.stopSpinning();		        
	        mIsRunning = false;
	    }	    
	    
		/**
		 * Dismisses, then tells the callback, if one is registered; a cancel reports cancel()
		 * instead.
		 */
		public void finish() {
			super.dismiss();
	        if (mCallback != null) {
	        	mCallback.finish();
	        }
		}
		
	    public void setMsg(String bundleMsg) {	    		       	
	        mMsg = bundleMsg;
	        if(pw_two!=null) { 
	            pw_two.setText(mMsg);
	        }	        
	    }
	    
	    /**
	     * True from dialog creation until onStop.
	     */
	    public boolean getIsRunnging() {
	    	return mIsRunning;	    
	    }
	    
	    public void setTextTypeface(String fontPath) {
	    	mTextTypePath = fontPath;	      
	    }	    
	    
	    /**
	     * Replaces any earlier callback; null means no notifications.
	     */
	    public void registerLoadingProgressCallback(LoadingProgressCallback callback) {	    	
	    	mCallback = callback;
	    }
	}
	
}
