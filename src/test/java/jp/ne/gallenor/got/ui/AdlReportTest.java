/*
 * Exercises a light's weekly AI report, its AI-watch settings screens and the bundled sample
 * graphs. startWithAnAiLight registers a light, records switch-ons over two weeks counted from
 * lastMonday, and opens the report from the home list. The tests then step between weeks with the
 * arrows, read the texts, and inspect the graphs. For that they use label for day names, litCells
 * for the half-hour table and bars, which counts red rounded rectangles drawn onto a canvas. One
 * test saves the activity's state through a Parcel and rebuilds the activity from it, to check the
 * report comes back.
 */
package jp.ne.gallenor.got.ui;

import static jp.ne.gallenor.got.GooidBrowser.idle;
import static jp.ne.gallenor.got.GooidBrowser.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.os.BundleKt;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import jp.ne.gallenor.got.ADLGraphFragment;
import jp.ne.gallenor.got.AppTest;
import jp.ne.gallenor.got.EditLightFragment;
import jp.ne.gallenor.got.MainActivity;
import jp.ne.gallenor.got.R;
import kotlin.Pair;

/** Jobs 22–24: the weekly AI report, the AI-watch settings, the sample graphs. */
public class AdlReportTest extends AppTest {
    /**
     * Every switch record uses this serial, so the report counts it for the registered light.
     */
    private static final String SERIAL = "3333333333";
    private static final long MINUTE = 60_000L;
    private static final long HOUR = 60 * MINUTE;
    /**
     * DAY is 86,400,000 ms. Offsets from lastMonday assume each day is exactly 24 hours long.
     */
    private static final long DAY = 24 * HOUR;

    /** Monday 00:00 of the week before this one. */
    private static long lastMonday() {
        // Clears the time of day, walks back to this week's Monday (today if it is Monday), then
        // goes back seven more days. On a Thursday, for example, it steps back three days and then
        // seven.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        while (c.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY) c.add(Calendar.DAY_OF_MONTH, -1);
        // The extra seven days select the last full week before the current one.
        c.add(Calendar.DAY_OF_MONTH, -7);
        return c.getTimeInMillis();
    }

    /**
     * Records a switch-on at on and its switch-off the given minutes later, so 70 minutes from
     * 10:00 ends at 11:10.
     */
    private void onAndOff(long on, long minutes) {
        server.lightSwitched(SERIAL, true, on);
        server.lightSwitched(SERIAL, false, on + minutes * MINUTE);
    }

    /** An AI light: three switch-ons last week (Mon 10:00–11:10, Tue 20:00, Wed 10:00), two the week before. */
    private void startWithAnAiLight() {
        server.addLight("CCCC-333333-CCCC", SERIAL, false, true);
        startAtHome();
        server.registerLight(GOOID, SERIAL, "1", null, 8, 3);
        long monday = lastMonday();
        // Two switch-ons fall in the week before last, six and three days before Monday, and three
        // in last week. That gives the counts 2 and 3 the report compares. The current week has
        // none.
        onAndOff(monday - 6 * DAY + 10 * HOUR, 20);
        onAndOff(monday - 3 * DAY + 10 * HOUR, 20);
        onAndOff(monday + 10 * HOUR, 70);
        onAndOff(monday + DAY + 20 * HOUR, 20);
        onAndOff(monday + 2 * DAY + 10 * HOUR, 30);
        // Leaving home and coming back reloads the home list, so the newly registered light's row
        // appears.
        click(R.id.navigation_device);
        click(R.id.navigation_home);
        RecyclerView lights = activity.findViewById(R.id.rcvLight);
        waitUntil(() -> lights.getAdapter() != null && lights.getAdapter().getItemCount() == 1);
        // The report opens from the ADL text of the first item in the first light row's inner
        // list.
        row(row(lights, 0).findViewById(R.id.rcvList), 0).findViewById(R.id.tvADL).performClick();
        idle();
        assertTrue(shown() instanceof ADLDetailsFragment);
    }

    @Test
    public void theWeeklyReportShowsEachWeeksResultAndGraphs() {
        startWithAnAiLight();
        assertEquals("AIレポート", text(R.id.tvToolBarTitle));
        // The report opens on the current week. That week has no switch-ons, so there is no
        // result, and there is no later week to step to.
        waitUntil(() -> text(R.id.tvAlertComment).equals("この期間の点灯記録はありません。"));
        assertFalse(activity.findViewById(R.id.llAlertResult).isShown());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.iv_arrow_right_image).getVisibility());

        long monday = lastMonday();
        // One step back reaches last week, where three switch-ons against the previous week's two
        // must give the increased result.
        click(R.id.iv_arrow_left_image);
        waitUntil(() -> text(R.id.tvAlertResult).equals("点灯回数が増えました"));
        assertEquals(format("yyyy/M/d", monday) + " 〜 " + format("yyyy/M/d", monday + 6 * DAY), text(R.id.tvDate));
        assertEquals("この期間の点灯回数は3回でした。（注釈）", text(R.id.tvAlertComment));
        assertEquals("前の期間の点灯回数は2回でした。", text(R.id.tvBeforeComment1and2));
        assertFalse(activity.findViewById(R.id.tvBeforeComment3).isShown());
        assertEquals(format("M/d", monday) + "〜" + format("M/d", monday + 6 * DAY) + "の平均", text(R.id.tv_light_count_day));
        // 0.4 matches three switch-ons over seven days: 3 / 7 ≈ 0.43, shown to one decimal.
        assertEquals("0.4", text(R.id.tv_light_count_avenger));
        assertTrue(activity.findViewById(R.id.iv_arrow_right_image).isShown());

        // the week's table: Monday lit from 10:00 to 11:10, as three half hours
        View graph = row(activity.findViewById(R.id.rcv_graph), 0);
        // Day labels are offset by one from the table rows: label 1 is Monday, while table row 0
        // holds Monday's cells.
        assertEquals(format("M/d", monday) + "(月)", label(graph, 1));
        // Cells count half hours from midnight. 10:00 is cell 20, and 11:10 falls in cell 22.
        // Tuesday's 20:00 switch-on lights only cell 40.
        assertEquals(List.of(20, 21, 22), litCells(graph, 0));
        assertEquals(List.of(40), litCells(graph, 1));
        // The hour header is the first child of the first child of the table's parent. It has one
        // label per hour, so cell 20 lines up with child 10.
        ViewGroup hours = (ViewGroup) ((ViewGroup) ((ViewGroup) graph.findViewById(R.id.table_light_history).getParent()).getChildAt(0)).getChildAt(0);
        assertEquals("10時", ((TextView) hours.getChildAt(20 / 2)).getText().toString());
        // bars: one for each day with a switch-on, one for each hour of day with any
        assertEquals(3, bars(activity.findViewById(R.id.graph_light_count)));
        assertEquals(2, bars(activity.findViewById(R.id.graph_light_time)));

        // the explanations: the link under the result, and the note at the end of the comment
        click(R.id.tvReadReport);
        // The report explanation must open as a dialog and close on its close button.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.iv_close).performClick();
        assertFalse(dialog.isShowing());
        TextView comment = activity.findViewById(R.id.tvAlertComment);
        Spanned spanned = (Spanned) comment.getText();
        // The note is the first clickable span in the comment. Clicking it must show a new dialog,
        // distinct from the first one.
        ClickableSpan[] note = spanned.getSpans(0, spanned.length(), ClickableSpan.class);
        assertEquals("（注釈）", spanned.subSequence(spanned.getSpanStart(note[0]), spanned.getSpanEnd(note[0])).toString());
        note[0].onClick(comment);
        assertTrue(ShadowDialog.getLatestDialog() != dialog && ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().findViewById(R.id.iv_close).performClick();

        // the first week of the light's record has no week before it
        click(R.id.iv_arrow_left_image);
        waitUntil(() -> text(R.id.tvAlertComment).equals("この期間の点灯回数は2回でした。（注釈）"));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.iv_arrow_left_image).getVisibility());
        assertFalse(activity.findViewById(R.id.tvBeforeComment1and2).isShown());
        // Stepping forward twice returns to the empty current week, where the right arrow is
        // hidden again.
        click(R.id.iv_arrow_right_image);
        waitUntil(() -> text(R.id.tvAlertComment).equals("この期間の点灯回数は3回でした。（注釈）"));
        click(R.id.iv_arrow_right_image);
        waitUntil(() -> text(R.id.tvAlertComment).equals("この期間の点灯記録はありません。"));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.iv_arrow_right_image).getVisibility());
    }

    @Test
    public void theReportIsBackWhenTheAppReturnsAfterTheSystemReclaimedIt() {
        startWithAnAiLight();
        waitUntil(() -> text(R.id.tvAlertComment).equals("この期間の点灯記録はありません。"));
        Bundle state = new Bundle();
        // Pausing, stopping, saving and then destroying is how the system reclaims the activity,
        // and the bundle keeps only what was saved.
        controller.pause().stop().saveInstanceState(state).destroy();
        controller = null;
        Parcel kept = Parcel.obtain();   // the system keeps the screen's state as bytes
        kept.writeBundle(state);
        // Rewinds the parcel so readBundle reads from the start. This way only state that survives
        // being written as bytes comes back.
        kept.setDataPosition(0);
        // The new activity is set up from the restored bundle and must show the report again, with
        // its comment reloaded.
        controller = Robolectric.buildActivity(MainActivity.class).setup(kept.readBundle(getClass().getClassLoader()));
        activity = controller.get();
        waitUntil(() -> shown() instanceof ADLDetailsFragment && text(R.id.tvAlertComment).equals("この期間の点灯記録はありません。"));
    }

    @Test
    public void aWheelClosedAtOnceLeavesTheSettingsAsTheyWere() {
        startWithAnAiLight();
        click(R.id.tvADLDetailsSetting);
        // The gender and age wheel dialogs are each cancelled right away. 150 ms of looper time
        // lets delayed work finish before the next row is opened. The age must stay at 75.
        for (int row : new int[]{R.id.llGender, R.id.llAge}) {
            click(row);
            ShadowDialog.getLatestDialog().findViewById(R.id.tvCancel).performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        }
        assertTrue(shown() instanceof EditLightFragment);
        assertEquals("75歳", text(R.id.tvAge));
    }

    @Test
    public void theAiWatchSettingsAreSavedFromTheReport() {
        startWithAnAiLight();
        click(R.id.tvADLDetailsSetting);
        assertTrue(shown() instanceof EditLightFragment);
        assertEquals("75歳", text(R.id.tvAge));
        click(R.id.llGender);
        pick(1);
        click(R.id.llAge);
        pick(-5);
        // Done saves to the server and returns to the report. Gender is stored as "2" and age as
        // "70", five below the 75 shown before.
        click(R.id.btnDone);
        waitUntil(() -> shown() instanceof ADLDetailsFragment);
        Map<String, Object> light = server.lights(GOOID).get(0);
        assertEquals("2", light.get("gender"));
        assertEquals("70", light.get("age"));

        // the report holds the new values; back from the settings drops an edit
        click(R.id.tvADLDetailsSetting);
        assertEquals("70歳", text(R.id.tvAge));
        assertEquals(activity.getString(R.string.female), text(R.id.tvGender));
        click(R.id.llAge);
        pick(3);
        // Toolbar back leaves the settings without saving, so the pick of 3 is dropped and the
        // server keeps age 70.
        click(R.id.loToolBarBack);
        assertTrue(shown() instanceof ADLDetailsFragment);
        assertEquals("70", server.lights(GOOID).get(0).get("age"));

        // the other settings screen saves gender and age at once
        activity.loadFragment(ADLSettingFragment.Companion.newInstance(
                BundleKt.bundleOf(new Pair<>("light", ((ADLDetailsFragment) shown()).getLight()))));
        // The settings screen receives the report's light in its bundle under "light" and must
        // show the age saved above.
        idle();
        assertEquals("70歳", text(R.id.tvAge));
        click(R.id.llGender);
        pick(-1);
        click(R.id.llAge);
        pick(10);
        // This screen's button saves both values together: gender back to "1", and age 70 + 10 =
        // 80.
        click(R.id.btnSetting);
        waitUntil(() -> shown() instanceof ADLDetailsFragment);
        assertEquals("1", server.lights(GOOID).get(0).get("gender"));
        assertEquals("80", server.lights(GOOID).get(0).get("age"));
    }

    @Test
    public void theSampleGraphsShowTheBundledWeek() {
        startAtHome();
        // The sample graph needs no registered light. Its labels 1 and 7 are the bundled week's
        // Monday and Sunday, and it has seven count bars.
        activity.loadFragment(new ADLGraphFragment());
        idle();
        View graph = row(activity.findViewById(R.id.rcv_graph), 0);
        assertEquals("6/7(月)", label(graph, 1));
        assertEquals("6/13(日)", label(graph, 7));
        assertTrue(litCells(graph, 0).contains(4));
        assertEquals(7, bars(activity.findViewById(R.id.graph_light_count)));
    }

    // ---- what the graphs show ----

    private static String format(String pattern, long time) {
        // Formats with the Japanese locale so the patterns give the same text as the report's date
        // labels.
        return new SimpleDateFormat(pattern, Locale.JAPAN).format(time);
    }

    /**
     * Returns the text of a child of the label column. Day labels start at index 1.
     */
    private static String label(View graph, int row) {
        return ((TextView) ((ViewGroup) graph.findViewById(R.id.view_label)).getChildAt(row)).getText().toString();
    }

    /** The half hours shown lit (red) in a row of the week's table. */
    private List<Integer> litCells(View graph, int row) {
        // A cell counts as lit only if its value view's background is a ColorDrawable in the
        // report's red. A null background counts as unlit.
        int red = ContextCompat.getColor(activity, R.color.colorAdlDataRed);
        ViewGroup cells = (ViewGroup) ((ViewGroup) graph.findViewById(R.id.table_light_history)).getChildAt(row);
        List<Integer> lit = new ArrayList<>();
        for (int i = 0; i < cells.getChildCount(); i++) {
            ColorDrawable value = (ColorDrawable) cells.getChildAt(i).findViewById(R.id.view_value).getBackground();
            if (value != null && value.getColor() == red) lit.add(i);
        }
        return lit;
    }

    /** The bars a count graph draws (its rounded red rectangles). */
    private int bars(View graph) {
        int red = ContextCompat.getColor(activity, R.color.colorAdlDataRed);
        int[] n = {0};
        // Drawing onto this canvas counts each drawRoundRect made with red paint. Rounded
        // rectangles in other colours are not counted.
        graph.draw(new Canvas() {
            @Override
            public void drawRoundRect(RectF rect, float rx, float ry, Paint paint) {
                if (paint.getColor() == red) n[0]++;
            }
        });
        return n[0];
    }
}
