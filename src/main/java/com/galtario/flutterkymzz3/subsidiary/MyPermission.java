/*
 * Checks single Android runtime permissions and, when one is missing, asks for it through the
 * activity given at construction. Every method follows the same pattern. Below API 23 permissions
 * are granted at install time, so it returns true without checking. From API 23 on, it returns
 * true if the permission is already granted; otherwise it starts the system request and returns
 * false. A false result means the caller must stop and continue from the activity's
 * permission-result callback.
 */
package com.galtario.flutterkymzz3.subsidiary;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class MyPermission {
    private Context mContext;
    private Activity mActivity;

    /**
     * The context is used only for checking and the activity only for requesting; both are kept
     * for the object's lifetime.
     */
    public MyPermission(Context context, Activity activity){
        mContext = context;
        mActivity = activity;
    }
    /**
     * The activity's onRequestPermissionsResult must compare against the same requestCode to
     * recognize the answer.
     */
    public boolean readPhoneState(int requestCode){
        // Starts true so that devices below API 23 skip the check and report the permission as
        // usable.
        boolean canKeepOn = true;
        // 如果SDK版本大于或等于23，就是android 6.0以上的版本，需要动态申请权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // 查看是否有相应的权限，如果有就是PERMISSION_GRANTED，如果没有就是PERMISSION_DENIED
            int hasPermission = ContextCompat.checkSelfPermission(mContext, Manifest.permission.READ_PHONE_STATE);
            if (hasPermission != PackageManager.PERMISSION_GRANTED) {
                // requestPermissions returns at once and the user's answer arrives later. So false
                // means "wait for the callback", not that the user refused.
                canKeepOn = false;
                // 申请相应的权限，requestCode是请求码
                ActivityCompat.requestPermissions(mActivity, new String[] { Manifest.permission.READ_PHONE_STATE }, requestCode);
            }
        }
        return canKeepOn;
    }
    /**
     * Same pattern as readPhoneState. Giving each permission a distinct requestCode keeps their
     * callbacks apart.
     */
    public boolean writeExternalStorage(int requestCode){
        boolean canKeepOn = true;
        // 如果SDK版本大于或等于23，就是android 6.0以上的版本，需要动态申请权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // 查看是否有相应的权限，如果有就是PERMISSION_GRANTED，如果没有就是PERMISSION_DENIED
            int hasWriteStoragePermission = ContextCompat.checkSelfPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (hasWriteStoragePermission != PackageManager.PERMISSION_GRANTED) {
                canKeepOn = false;
                System.out.println("有申请到权限吗==========弹窗============");
                // 申请相应的权限，requestCode是请求码
                ActivityCompat.requestPermissions(mActivity, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        }
        return canKeepOn;
    }

    /**
     * Same check-then-request steps for the camera. True means capture can proceed now.
     */
    public boolean cameraPermission(int requestCode) {
        boolean canKeepOn = true;
        // 如果SDK版本大于或等于23，就是android 6.0以上的版本，需要动态申请权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // 查看是否有相应的权限，如果有就是PERMISSION_GRANTED，如果没有就是PERMISSION_DENIED
            int hasPermission = ContextCompat.checkSelfPermission(mContext, Manifest.permission.CAMERA);
            if (hasPermission != PackageManager.PERMISSION_GRANTED) {
                canKeepOn = false;
                // 申请相应的权限，requestCode是请求码
                ActivityCompat.requestPermissions(mActivity, new String[] { Manifest.permission.CAMERA }, requestCode);
            }
        }
        return canKeepOn;
    }
    /**
     * Same steps again, for the filesystem mount permission named in the call.
     */
    public boolean mountUnmountedFilesystems(int requestCode) {
        boolean canKeepOn = true;
        // 如果SDK版本大于或等于23，就是android 6.0以上的版本，需要动态申请权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // 查看是否有相应的权限，如果有就是PERMISSION_GRANTED，如果没有就是PERMISSION_DENIED
            int hasPermission = ContextCompat.checkSelfPermission(mContext, Manifest.permission.MOUNT_UNMOUNT_FILESYSTEMS);
            if (hasPermission != PackageManager.PERMISSION_GRANTED) {
                canKeepOn = false;
                // 申请相应的权限，requestCode是请求码
                ActivityCompat.requestPermissions(mActivity, new String[] { Manifest.permission.MOUNT_UNMOUNT_FILESYSTEMS }, requestCode);
            }
        }
        return canKeepOn;
    }
}
