package com.galtario.flutterkymzz3.subsidiary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;

import com.galtario.flutterkymzz3.db.models.SystemSetting;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/** The permission, preference, JSON and model helpers. */
@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

    @Test
    public void permissionIsTrueWhenGrantedElseRequested() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MyPermission permission = new MyPermission(activity, activity);
        assertTrue(permission.cameraPermission(3));
        assertFalse(permission.writeExternalStorage(7));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(7, request.requestCode);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
    }

    @Test
    public void sharedPreKeepsTheUser() {
        MySharedPre pre = new MySharedPre(RuntimeEnvironment.getApplication());
        pre.writeSharedPreferences("UserInfo", "7", "555", "abc", "2027", "boss", "1", "u.png", "b", "m", "1", "nick", "co");
        Map user = pre.readSharedPreferences();
        assertEquals("7|555|abc", user.get("token"));
        assertEquals("nick", user.get("nickName"));
        pre.setToken("UserInfo", "fresh");
        pre.writeMasterPhone("UserInfo", "999");
        pre.deleteSharedPreferencesByKey("UserInfo", "nickName");
        assertEquals("fresh", pre.readSharedPreferences().get("token"));
        assertEquals("999", pre.readMasterPhone());
        assertEquals("", pre.readSharedPreferences().get("nickName"));
        pre.clearSharedPreferences("UserInfo");
        assertEquals("", pre.readSharedPreferences().get("phone"));
        assertEquals("", pre.readMasterPhone());
    }

    @Test
    public void jsonAndQueryHelpers() throws Exception {
        assertEquals(3, MyGlobalVar.convertStreamToJSONObject(stream("{\"a\":\n3}")).getInt("a"));
        assertNull(MyGlobalVar.convertStreamToJSONObject(stream("not json")));
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("a", 1);
        params.put("b", "x y");
        assertEquals("a=1&b=x y", MyGlobalVar.getUrlParamsByMap(params));
        assertEquals("", MyGlobalVar.getUrlParamsByMap(null));
        Map<String, Object> map = MyGlobalVar.jsonStringToMap("{\"n\":3,\"s\":\"t\"}");
        assertEquals(3.0, map.get("n"));
        assertEquals("t", map.get("s"));
    }

    @Test
    public void systemSettingRow() {
        ContentValues values = SystemSetting.toContentValues(new SystemSetting("k1", "5.0", null));
        assertEquals("k1", values.getAsString("dmKey"));
        assertEquals("5.0", values.getAsString("tThresholdValue"));
        assertTrue(values.containsKey("tThresholdValue2"));
        assertNull(values.get("tThresholdValue2"));
    }

    private static ByteArrayInputStream stream(String text) {
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }
}
