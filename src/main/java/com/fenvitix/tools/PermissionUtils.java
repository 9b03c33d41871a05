/*
 * Checks and requests image or storage read and write permission for an activity, using the media
 * images permission from Android 13 onward and the two external storage permissions before it.
 * checkWRPermissionGranted is the entry point: when not granted it either asks the system for the
 * permission or hands control to the caller's callback, depending on whether a rationale should be
 * shown.
 */
package com.fenvitix.tools;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.fenvitix.foundation.INTLLog;

public class PermissionUtils {

    /**
     * Created on the first getInstance call; the instance holds no state of its own, and all
     * behaviour depends on the activity passed in.
     */
    private static PermissionUtils _instance = null;

    public static PermissionUtils getInstance() {
        if (_instance == null) {
            _instance = new PermissionUtils();
        }
        return _instance;
    }

    /**
     * Request code 1 is what the activity's permission result callback receives for requests made
     * here.
     */
    private final static int REQUEST_EXTERNAL_STORAGE = 1;
    private static String[] PERMISSIONS_STORAGE = {
            android.Manifest.permission.READ_EXTERNAL_STORAGE,
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    private static String[] PERMISSIONS_STORAGE_ANDROID_TIRAMISU = {
        android.Manifest.permission.READ_MEDIA_IMAGES,
    };

    private int getPermissionResult(Activity activity)
    {
        int ret = 0;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
            //android 13 tiramisu media images permission
            ret = ContextCompat.checkSelfPermission(activity, PERMISSIONS_STORAGE_ANDROID_TIRAMISU[0]);
        } else {
            // PERMISSION_GRANTED is 0 and PERMISSION_DENIED is -1, so the OR is 0 only when both
            // are granted: 0 | -1 gives -1.
            ret = ContextCompat.checkSelfPermission(activity, PERMISSIONS_STORAGE[0]) | ContextCompat.checkSelfPermission(activity, PERMISSIONS_STORAGE[1]);
        }
        return ret;
    }

    private boolean isWRPermissionGranted(Activity activity)
    {
        return getPermissionResult(activity) == PackageManager.PERMISSION_GRANTED;
    }

    private boolean shouldShowWRPermissionRequestPopup(Activity activity)
    {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
            //android 13 tiramisu media images permission
            return ActivityCompat.shouldShowRequestPermissionRationale(activity, PERMISSIONS_STORAGE_ANDROID_TIRAMISU[0]);
        }else {
            // True if a rationale should be shown for either of the two permissions.
            return ActivityCompat.shouldShowRequestPermissionRationale(activity, PERMISSIONS_STORAGE[0]) 
                || ActivityCompat.shouldShowRequestPermissionRationale(activity, PERMISSIONS_STORAGE[1]);
        }
    }

    /**
     * Does nothing below Android 6; from there it logs the current result and starts a request
     * only when permission is not granted.
     */
    private void verifyStoragePermissions(Activity activity) {
        // Check if we have storage permission
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
        	int permission = getPermissionResult(activity);
    			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
    	            //android 13 tiramisu media images permission
    				INTLLog.i("User permission [" + PERMISSIONS_STORAGE_ANDROID_TIRAMISU[0] + "] is got : " + permission);
            	}else {
            		INTLLog.i("User permission [" + PERMISSIONS_STORAGE[0] + "] and [" + PERMISSIONS_STORAGE[1] + "] is got : " + permission);
            	}
            if (permission != PackageManager.PERMISSION_GRANTED) {
                // We don't have permission 
    			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
    	            //android 13 tiramisu media images permission
                	ActivityCompat.requestPermissions(activity, PERMISSIONS_STORAGE_ANDROID_TIRAMISU, REQUEST_EXTERNAL_STORAGE);
            	}else {
            		ActivityCompat.requestPermissions(activity, PERMISSIONS_STORAGE, REQUEST_EXTERNAL_STORAGE);
            	}
            }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public interface PermissionCallBackInterface {
        void onPopupPermissionDialog();
    }

    /**
     * Returns true only when already granted. Otherwise it returns false at once even if a request
     * is started, so the caller must check again after the user answers; the callback runs only
     * when no rationale is due, which includes the first ask.
     */
    public boolean checkWRPermissionGranted(Activity activity, PermissionCallBackInterface callbackInterface) {
        if (!isWRPermissionGranted(activity)) {
            if (shouldShowWRPermissionRequestPopup(activity)) {
                verifyStoragePermissions(activity);
            } else {
                if (callbackInterface != null) {
                    callbackInterface.onPopupPermissionDialog();
                }
            }

            return false;
        }

        return true;
    }
}
