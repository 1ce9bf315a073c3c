/*
 * Runs an image count and install attribution from one screen, in a fixed order of permission
 * steps. onCreate fills the shared globals and then asks for storage. Once storage is answered,
 * count runs only if it was granted, and the phone-state request follows either way.
 * startInstallClient runs only after the phone-state answer, whatever it was, or at once when that
 * permission is already held. Every result is appended to the single TextView.
 */
package com.galtario.flutterkymzz3;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.widget.TextView;

import com.galtario.flutterkymzz3.subsidiary.MyGlobalVar;
import com.galtario.flutterkymzz3.subsidiary.MyPermission;
import com.galtario.flutterkymzz3.subsidiary.MyalgorithmBigNmb;
import com.galtario.flutterkymzz3.subsidiary.MyalgorithmJgx;
import com.galtario.flutterkymzz3.subsidiary.MyalgorithmSmallNmb;
import com.pelnotec.xinstall.client.AppConfig;
import com.pelnotec.xinstall.client.ConfigStore;
import com.pelnotec.xinstall.client.XInstallClient;
import com.pelnotec.xinstall.core.config.ConfigData;

import java.util.Map;

/**
 * The start: sets the globals, asks for storage and then phone state, counts the image that the
 * Intent names, and sets the install-attribution client going. Results show as text.
 */
public class MainActivity extends Activity {
    /**
     * Request codes passed to MyPermission and matched in onRequestPermissionsResult to tell the
     * storage answer from the phone-state one, so the two values must differ.
     */
    public static final int STORAGE_CODE = 1;
    public static final int PHONE_STATE_CODE = 2;
    // Intent extras: the image's path, the algorithm's class name and the threshold (Q value).
    public static final String EXTRA_IMAGE = "image";
    public static final String EXTRA_ALGORITHM = "algorithm";
    public static final String EXTRA_THRESHOLD = "threshold";

    static {
        // Loaded in a static block so the native library is present before any algorithm in
        // count() runs.
        nu.pattern.OpenCV.loadLocally();
    }

    private TextView mText;
    private MyPermission mPermission;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mText = new TextView(this);
        setContentView(mText);
        MyGlobalVar.mContext = getApplicationContext();
        // mDir is given a trailing slash, so a file name can be appended to it directly.
        MyGlobalVar.mDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES).getAbsolutePath() + "/";
        mPermission = new MyPermission(this, this);
        // When this returns false, nothing more runs here: a request is made with STORAGE_CODE,
        // and the count and the phone-state step follow from onRequestPermissionsResult.
        if (mPermission.writeExternalStorage(STORAGE_CODE)) {
            count();
            askPhoneState();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first result is checked, and an empty array counts as denied.
        boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        if (requestCode == STORAGE_CODE) {
            if (granted) {
                count();
            } else {
                show("storage permission denied: no count");
            }
            // Asked after storage whether or not storage was granted, so a refusal still lets the
            // client start.
            askPhoneState();
        } else if (requestCode == PHONE_STATE_CODE) {
            // The client starts whatever the phone-state answer was; without the permission,
            // DeviceInfo leaves the ids empty.
            startInstallClient();
        }
    }

    // The client reads the device ids only with READ_PHONE_STATE, so it starts after that answer.
    private void askPhoneState() {
        if (mPermission.readPhoneState(PHONE_STATE_CODE)) {
            startInstallClient();
        }
    }

    private void count() {
        Intent intent = getIntent();
        String image = intent.getStringExtra(EXTRA_IMAGE);
        // Without an image extra there is nothing to count, and nothing is shown.
        if (image == null) {
            return;
        }
        String algorithm = intent.getStringExtra(EXTRA_ALGORITHM);
        if (algorithm == null) {
            // The default is mType, except that the value "five" is turned into
            // MyalgorithmSmallNmb.
            algorithm = "five".equals(MyGlobalVar.mType) ? "MyalgorithmSmallNmb" : MyGlobalVar.mType;
        }
        String threshold = intent.getStringExtra(EXTRA_THRESHOLD);
        if (threshold == null) {
            threshold = MyGlobalVar.mThresholdValue;
        }
        Map result;
        // Any name not matched by the two checks here, an unknown one included, falls to
        // MyalgorithmSmallNmb, and every branch passes an empty last argument.
        if ("MyalgorithmBigNmb".equals(algorithm)) {
            result = new MyalgorithmBigNmb(this, image, threshold, "").imgDealNew();
        } else if ("MyalgorithmJgx".equals(algorithm)) {
            result = new MyalgorithmJgx(this, image, threshold, "").imgDealNew();
        } else {
            result = new MyalgorithmSmallNmb(this, image, threshold, "").imgDealNew();
        }
        // Shows, for example, "MyalgorithmSmallNmb num: 4", then imgUrl and "pixel: 640*480" on
        // lines of their own.
        show(algorithm + " num: " + result.get("num") + "\nimgUrl: " + result.get("imgUrl")
                + "\npixel: " + result.get("pixel"));
    }

    private void startInstallClient() {
        SharedPreferences preferences = getSharedPreferences("xinstall", MODE_PRIVATE);
        // With nothing saved, parse("") gives an empty config whose installId is null.
        ConfigData cached = ConfigData.parse(preferences.getString("config_data", ""));
        XInstallClient client = new XInstallClient(this, new AppConfig(), cached, new ConfigStore(preferences));
        // The app key is the manifest meta-data that AppInfo reads.
        client.setAppKey(client.getAppInfo().appKey);
        client.fetchPlayInstall();
        // The link goes first: the client answers in order, so the install parameters come last.
        Uri link = getIntent().getData();
        // A link with no saved installId is reported as the install's source; once an id is saved,
        // the same link is sent as a wake-up and its parameters are shown.
        if (link != null && TextUtils.isEmpty(cached.installId)) {
            client.handleInstallUri(link);
        } else if (link != null) {
            client.requestWakeUp(link, params -> show("wakeUp: " + params));
        }
        // Requested last, with a 10-second wait; its "install: " line is the one the test waits
        // for.
        client.requestInstall(10L, params -> show("install: " + params));
    }

    private void show(String line) {
        // Appends rather than replaces, so earlier results stay on screen.
        mText.append(line + "\n");
    }
}
