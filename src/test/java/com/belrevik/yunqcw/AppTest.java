/*
 * Robolectric tests that drive MainActivity's six pages the way a user would: pick a page, set
 * spinners and text, click, and read back the list rows, the toasts and the Save broadcast.
 * Helpers idle the main looper after each action so that paging, list refreshes and dialogs take
 * effect before the checks. Most expectations rest on the bundled config asset, while
 * start(config) puts a saved config.json in place first, the same file a Save writes. The restart
 * tests start a second activity that reads what the first one saved.
 */
package com.belrevik.yunqcw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * JUnit builds a new AppTest for each test, so every test begins with a freshly started
     * activity.
     */
    private MainActivity app = start();

    private static MainActivity start() {
        // setup() takes the activity through creation to a visible state, so the pager and its
        // first pages exist.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Starts the app with a config that an earlier Save left in the app's files. */
    private static MainActivity start(String config) throws Exception {
        // Mode 0 is Context.MODE_PRIVATE, and MainActivity prefers this file to the asset.
        try (FileOutputStream out = RuntimeEnvironment.getApplication().openFileOutput("config.json", 0)) {
            out.write(config.getBytes("UTF-8"));
        }
        return start();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Fragment page(MainActivity app, int zone) {
        ViewPager pager = app.findViewById(R.id.pager);
        pager.setCurrentItem(zone);
        idle();
        // FragmentPagerAdapter tags each page "android:switcher:<pager id>:<position>", so this
        // finds the page built for the zone.
        return app.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + zone);
    }

    private static <T extends View> T view(Fragment f, int id) {
        return f.getView().findViewById(id);
    }

    private static void click(Fragment f, int id) {
        view(f, id).performClick();
        idle();
    }

    /** The rows as the list shows them: name, and quantity where the row has one. */
    private static List<String> rows(Fragment f) {
        ListView lv = view(f, R.id.lv);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            // A null convertView makes the adapter build a fresh row, and rows without txt2, such
            // as the pet rows here, give the name alone.
            View row = lv.getAdapter().getView(i, null, lv);
            TextView nub = row.findViewById(R.id.txt2);
            rows.add(((TextView) row.findViewById(R.id.txt1)).getText() + (nub == null ? "" : " " + nub.getText()));
        }
        return rows;
    }

    /** Ticks the row's box in the list, presses Delete and confirms. */
    private static void delete(Fragment f, int row) {
        ((ListView) view(f, R.id.lv)).getChildAt(row).findViewById(R.id.ck1).performClick();
        click(f, R.id.delbt);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static String saved() {
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // Both page types are expected to send their save under frag_buysell.RECEIVER_ACTION,
        // which this assertion checks.
        Intent last = sent.get(sent.size() - 1);
        assertEquals(frag_buysell.RECEIVER_ACTION, last.getAction());
        return last.getStringExtra("save");
    }

    private static void add(Fragment f, int item, String quantity) {
        ((Spinner) view(f, R.id.sp1)).setSelection(item);
        ((EditText) view(f, R.id.ed)).setText(quantity);
        click(f, R.id.addbt);
    }

    @Test
    public void startShowsEachSectionAtItsZone() {
        ActivityController<MainActivity> run = Robolectric.buildActivity(MainActivity.class).setup();
        // For each zone: the checkbox text, and the first item of the spinner the test reads,
        // which is sp2 on pet pages.
        String[] boxes = {"自动买酒", "自动购买", "自动卖宠物用品", "自动卖工具", "自动放宠物", "自动去市场"};
        String[] choices = {"米酒", "面包", "宠物蛋", "铁锤", "东山", "北市"};
        // The second pass checks the pages the system rebuilds after recreate() instead of the
        // ones the adapter built.
        for (int pass = 0; pass < 2; pass++) {
            for (int zone = 0; zone < 6; zone++) {
                Fragment f = page(run.get(), zone);
                assertTrue(zone < 4 ? f instanceof frag_buysell : f instanceof frag_pets);
                assertEquals(boxes[zone], ((CheckBox) view(f, R.id.ck)).getText().toString());
                Spinner items = view(f, zone < 4 ? R.id.sp1 : R.id.sp2);
                assertEquals(choices[zone], items.getItemAtPosition(0).toString());
            }
            // After a rotation, or in a new process where the statics are unset, the system rebuilds the pages.
            frag_buysell.js = frag_pets.js = null;
            run.recreate();
        }
    }

    @Test
    public void buttonsDoNothingWithAnEmptyConfig() throws Exception {
        // With config "" neither page type, zones 0 and 4, reacts to Add, Delete or Save, so
        // nothing is broadcast.
        MainActivity empty = start("");
        for (int zone : new int[] {0, 4}) {
            Fragment f = page(empty, zone);
            click(f, R.id.addbt);
            click(f, R.id.delbt);
            click(f, R.id.savebt);
        }
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().isEmpty());
    }

    @Test
    public void buysellLoadsRowsSpinnerAndCheckbox() {
        Fragment f = page(app, 0);
        assertEquals(Arrays.asList("米酒 5", "黄酒 3"), rows(f));
        assertEquals(3, ((Spinner) view(f, R.id.sp1)).getCount());
        CheckBox ck = view(f, R.id.ck);
        assertEquals("autowine", ck.getTag());
        assertTrue(ck.isChecked());
    }

    @Test
    public void buysellAddPutsTheItemOnTopWithItsId() {
        frag_buysell f = (frag_buysell) page(app, 0);
        add(f, 2, "7");
        assertEquals(Arrays.asList("果酒 7", "米酒 5", "黄酒 3"), rows(f));
        // Spinner item 2 is 果酒 with id 103, and the new row goes first, so its id leads:
        // 103,101,102.
        assertTrue(f.getsave().contains("{\"wineid\":\"103,101,102\"}"));
    }

    @Test
    public void buysellAddRefusesBadQuantityAndRepeatedItem() {
        Fragment f = page(app, 0);
        // "abc" is not a number, and item 0 (米酒) is already a row, so both adds are refused and
        // the rows stay as loaded.
        add(f, 2, "abc");
        assertEquals("请输入数量要数字类型", ShadowToast.getTextOfLatestToast());
        add(f, 0, "1");
        assertEquals("已经有重复的物品添加了，先删除原来的物品", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("米酒 5", "黄酒 3"), rows(f));
    }

    @Test
    public void buysellDeleteRemovesCheckedRowsAfterConfirm() {
        Fragment f = page(app, 0);
        delete(f, 0);
        assertEquals(Arrays.asList("黄酒 3"), rows(f));
    }

    @Test
    public void deleteWithNothingCheckedOnlyWarns() {
        for (int zone : new int[] {3, 5}) {
            Fragment f = page(app, zone);
            int before = rows(f).size();
            click(f, R.id.delbt);
            assertEquals("请选择要删除的列表勾起来", ShadowToast.getTextOfLatestToast());
            assertEquals(before, rows(f).size());
        }
    }

    @Test
    public void buysellSaveBroadcastsIdsQuantitiesAndCheckbox() {
        Fragment f = page(app, 0);
        click(f, R.id.savebt);
        // Ids and quantities follow row order, and autowine is 1 because the asset's box starts
        // checked.
        assertEquals("{\"savelist\":[{\"wineid\":\"101,102\"},{\"winenum\":\"5,3\"},{\"autowine\":1}]}", saved());
    }

    @Test
    public void buysellUpdateReloadsRowsFromTheConfig() {
        frag_buysell f = (frag_buysell) page(app, 0);
        // Only the ty 3 set matters to zone 0: arg1 holds ids and arg2 quantities, so 103 and 9
        // give the row 果酒 9.
        frag_buysell.js = "{\"sets\":[{\"ty\":3,\"arg1\":\"103\",\"arg2\":\"9\"},{\"ty\":0}]}";
        f.update();
        idle();
        assertEquals(Arrays.asList("果酒 9"), rows(f));
        f.update(); // the same rows again, as new items: ticking must reach them
        idle();
        delete(f, 0);
        assertEquals(Arrays.asList(), rows(f));
    }

    @Test
    public void petsLoadRowsSpinnersAndCheckbox() {
        Fragment f = page(app, 4);
        assertEquals(Arrays.asList("小白-东山", "小黑-西林"), rows(f));
        // sp1 lists pet names and sp2 lists places; a pair shows as name-place.
        assertEquals("小黑", ((Spinner) view(f, R.id.sp1)).getItemAtPosition(1));
        assertEquals(3, ((Spinner) view(f, R.id.sp2)).getCount());
        CheckBox ck = view(f, R.id.ck);
        assertEquals("autopetmap", ck.getTag());
        assertFalse(ck.isChecked());
    }

    @Test
    public void petsAddPutsThePairOnTop() {
        Fragment f = page(app, 4);
        ((Spinner) view(f, R.id.sp1)).setSelection(1);
        ((Spinner) view(f, R.id.sp2)).setSelection(2);
        click(f, R.id.addbt);
        assertEquals(Arrays.asList("小黑-南湖", "小白-东山", "小黑-西林"), rows(f));
    }

    @Test
    public void petsAddRefusesTheSamePairInOtherCase() throws Exception {
        // The default selections form a pair that differs from the saved row momo-东山 only in
        // letter case, and the page refuses it as a duplicate.
        Fragment f = page(start("{\"sets\":[{\"ty\":7,\"petna\":\"p\",\"selectpets\":\"Momo\","
                + "\"petval\":\"momo-东山\",\"ckna\":\"\",\"cks\":\"\",\"ck\":false},{\"ty\":0}]}"), 4);
        click(f, R.id.addbt);
        assertEquals("已经有重复的添加了，先删除原来的", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("momo-东山"), rows(f));
    }

    @Test
    public void petsDeleteRemovesCheckedRowsAfterConfirm() {
        Fragment f = page(app, 4);
        delete(f, 1);
        assertEquals(Arrays.asList("小白-东山"), rows(f));
    }

    @Test
    public void petsSaveBroadcastsNumberedRowsAndCount() {
        Fragment f = page(app, 5);
        click(f, R.id.savebt);
        // Zone 5 saves its row as market0 with marketcount "1", the numbered form apply turns back
        // into petval, and automarket is 1 when the box is checked.
        assertEquals("{\"savelist\":[{\"market0\":\"小黑-北市\"},{\"marketcount\":\"1\"},{\"automarket\":1}]}", saved());
    }

    @Test
    public void buysellSaveIsKeptAcrossRestart() {
        // Zone 3 starts with its box checked, so the click clears it; start() then reads the
        // config.json the save wrote.
        Fragment f = page(app, 3);
        add(f, 2, "4");
        click(f, R.id.ck);
        click(f, R.id.savebt);
        Fragment again = page(start(), 3);
        assertEquals(Arrays.asList("鱼竿 4", "铁锤 2", "木斧 1"), rows(again));
        assertFalse(((CheckBox) view(again, R.id.ck)).isChecked());
    }

    @Test
    public void petsSaveIsKeptAcrossRestart() {
        Fragment f = page(app, 4);
        // The box starts unchecked, so the click checks it, and the remaining row comes back after
        // restart through petval.
        delete(f, 0);
        click(f, R.id.ck);
        click(f, R.id.savebt);
        Fragment again = page(start(), 4);
        assertEquals(Arrays.asList("小黑-西林"), rows(again));
        assertTrue(((CheckBox) view(again, R.id.ck)).isChecked());
    }
}
