/*
 * Loads the config JSON text from the app's files, or from the bundled asset when nothing has been
 * saved yet, and hands it to the pages both through the constructor and through the static js
 * fields of frag_buysell and frag_pets. Each page's Save broadcasts a savelist, which the receiver
 * passes to apply. apply writes the saved values into the matching entries of "sets", stores the
 * new text in config.json and then refreshes the statics and the open frag_buysell pages. The
 * receiver is registered at the end of onCreate and unregistered in onDestroy.
 */
package com.belrevik.yunqcw;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The launcher: shows the six config sections, the page at position zone holding the section of ty
 * zone+3, and applies what their Save buttons broadcast to the config, which it keeps in the app's
 * files.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * Whole config as JSON text; it is "" when neither source could be read, and apply replaces it
     * after each save.
     */
    private String config;

    private final BroadcastReceiver saver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A savelist that fails to parse is printed and dropped before config changes; a write
            // failure comes after config has already been replaced, so memory and file then differ
            // and the statics are not refreshed.
            try {
                apply(intent.getStringExtra("save"));
            } catch (JSONException | IOException e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        //先读保存过的配置，没有时读自带的
        File saved = new File(getFilesDir(), "config.json");
        // Once a save has written config.json, the asset is no longer read.
        try (InputStream in = saved.exists() ? new FileInputStream(saved) : getAssets().open("config.json")) {
            config = new String(in.readAllBytes(), "UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
            config = "";
        }
        //系统重建的配置栏不经过构造，先把配置交给它们
        frag_buysell.js = config;
        frag_pets.js = config;
        ViewPager pager = findViewById(R.id.pager);
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public int getCount() { return 6; }
            @Override
            public Fragment getItem(int zone) {
                // Zones 0 to 3 become frag_buysell pages and zones 4 and 5 become frag_pets pages,
                // so for example zone 4 gets ty 7.
                if (zone < 4) return new frag_buysell(config, zone, zone + 3);
                return new frag_pets(config, zone, zone + 3);
            }
        });
        registerReceiver(saver, new IntentFilter(frag_buysell.RECEIVER_ACTION));
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(saver);
        super.onDestroy();
    }

    //把保存的值写进对应的配置项，存到文件，再交给各个配置栏
    private void apply(String save) throws JSONException, IOException {
        // Merges the single-key savelist entries into one object, where a later duplicate key
        // wins; for example [{"wineid":"101,102"},{"winenum":"5,3"},{"autowine":1}] gives
        // {"wineid":"101,102","winenum":"5,3","autowine":1}.
        JSONObject values = new JSONObject();
        JSONArray savelist = new JSONObject(save).getJSONArray("savelist");
        for (int i = 0; i < savelist.length(); i++) {
            JSONObject entry = savelist.getJSONObject(i);
            String key = entry.keys().next();
            values.put(key, entry.get(key));
        }
        JSONObject jsobj = new JSONObject(config);
        JSONArray sets = jsobj.getJSONArray("sets");
        for (int i = 0; i < sets.length(); i++) {
            JSONObject fields = sets.getJSONObject(i);
            String na1 = fields.optString("na1"), na2 = fields.optString("na2"), cks = fields.optString("cks");
            if (values.has(na1)) fields.put("arg1", values.getString(na1));
            if (values.has(na2)) fields.put("arg2", values.getString(na2));
            // ck becomes true only for a saved 1 (autowine:1 gives true) and false for any other
            // number.
            if (values.has(cks)) fields.put("ck", values.getInt(cks) == 1);
            String petna = fields.optString("petna");
            // Pet rows arrive as petna+"count" plus petna+0 through petna+(count-1), and getInt
            // accepts the string count; market0 "小黑-北市" with marketcount "1" gives petval "小黑-北市".
            if (values.has(petna + "count")) {
                List<String> rows = new ArrayList<>();
                for (int k = 0; k < values.getInt(petna + "count"); k++) rows.add(values.getString(petna + k));
                fields.put("petval", TextUtils.join("&", rows));
            }
        }
        config = jsobj.toString();
        try (FileOutputStream out = openFileOutput("config.json", MODE_PRIVATE)) {
            out.write(config.getBytes("UTF-8"));
        }
        frag_buysell.js = config;
        frag_pets.js = config;
        // Only frag_buysell pages are told to reload here.
        for (Fragment f : getSupportFragmentManager().getFragments()) {
            if (f instanceof frag_buysell) ((frag_buysell) f).update();
        }
    }
}
