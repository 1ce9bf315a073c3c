package com.galtario.flutterkymzz3.subsidiary;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Records a failed count: each text is appended, after the time, as one line of errorText.txt in
 * the app's files folder, so the record outlasts the process.
 */
public class MyErrorText {
    public static final String FILE_NAME = "errorText.txt";

    public static void writeText(Context context, String text) {
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.SIMPLIFIED_CHINESE).format(System.currentTimeMillis());
        try (FileWriter writer = new FileWriter(new File(context.getFilesDir(), FILE_NAME), true)) {
            writer.write(time + " " + text + "\n");
        } catch (IOException e) {
            Log.d("cv", "错误记录写入失败：" + e.toString());
        }
    }
}
