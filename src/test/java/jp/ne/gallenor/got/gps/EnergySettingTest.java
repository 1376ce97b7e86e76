/*
 * Tests the tag's positioning interval, reached from the home card's option menu; TagTest supplies
 * startWithTag, homeCard, server, IMEI and GOOID. openEnergySetting clicks through the menu,
 * checks that the menu title names the tag, and waits until both interval rows are bound and one
 * carries the check. checked() finds the row by scanning the attached rows for a visible imvCheck.
 */
package jp.ne.gallenor.got.gps;

import static jp.ne.gallenor.got.GooidBrowser.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import jp.ne.gallenor.got.R;

/** Job 49: the tag's positioning interval, from its card's menu. */
public class EnergySettingTest extends TagTest {

    private RecyclerView openEnergySetting() {
        homeCard().findViewById(R.id.btnOption).performClick();
        Dialog menu = ShadowDialog.getLatestDialog();
        assertEquals("はなこのメニュー", ((TextView) menu.findViewById(R.id.tvMenuTitle)).getText().toString());
        menu.findViewById(R.id.tvEnergySetting).performClick();
        assertTrue(shown() instanceof EnergySettingFragment);
        RecyclerView rows = activity.findViewById(R.id.rcvEnergySetting);
        // Rows bind after the setting loads, so the wait needs both rows and a check before a test
        // can read or tap them.
        waitUntil(() -> rows.getChildCount() == 2 && checked(rows) != -1);
        return rows;
    }

    /** The row with the check mark, -1 for none. */
    private static int checked(RecyclerView rows) {
        for (int i = 0; i < rows.getChildCount(); i++) {
            // Child position equals row index here because both rows are attached at once.
            if (rows.getChildAt(i).findViewById(R.id.imvCheck).getVisibility() == View.VISIBLE) return i;
        }
        return -1;
    }

    @Test
    public void theCurrentIntervalIsCheckedAndATapOnTheOtherSetsIt() {
        startWithTag("はなこ");
        RecyclerView rows = openEnergySetting();
        // Row 1 is checked at first.
        assertEquals("normal (180 s) at first", 1, checked(rows));

        rows.getChildAt(0).performClick();

        waitUntil(() -> checked(rows) == 0);
        // Tapping row 0 stores an interval of 90 for the account's first tag on the server.
        assertEquals(90, server.tags(GOOID).get(0).get("interval"));
    }

    @Test
    public void aRefusedChangeShowsTheServersMessageAndKeepsTheCheck() {
        startWithTag("はなこ");
        RecyclerView rows = openEnergySetting();
        // Once the tag is released on the server, the server refuses the change that follows.
        server.releaseTag(IMEI);

        rows.getChildAt(0).performClick();

        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("指定したデバイスが存在していません。", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // After the refusal the check stays on row 1.
        assertEquals(1, checked(rows));
    }
}
