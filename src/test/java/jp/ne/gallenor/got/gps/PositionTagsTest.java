/*
 * Checks the GPS tag list and the tag editor through the UI, with one tag named はなこ set up by
 * startWithTag in every test. openTagList and firstRow walk from the device tab to the list and
 * wait for it. Each test then opens the first tag's editor to read, rename, photograph, remove or
 * fail to save it, and checks both the screens and the tag stored on the test server.
 */
package jp.ne.gallenor.got.gps;

import static jp.ne.gallenor.got.GooidBrowser.idle;
import static jp.ne.gallenor.got.GooidBrowser.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

import jp.ne.gallenor.got.R;

/** Jobs 43 and 45: the user's GPS tags, editing and removing one. */
public class PositionTagsTest extends TagTest {

    /**
     * Waits until the adapter has rows or the empty-state label shows, so it returns for a filled
     * list and for an empty one.
     */
    private RecyclerView openTagList() {
        click(R.id.navigation_device);
        click(R.id.btnPositionTagDevice);
        RecyclerView list = activity.findViewById(R.id.rcvPositionTags);
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0
                || activity.findViewById(R.id.tvNoTags).isShown());
        return list;
    }

    /**
     * Waits for a laid-out child, not just an adapter count, because the row's views are read or
     * clicked.
     */
    private View firstRow() {
        RecyclerView list = activity.findViewById(R.id.rcvPositionTags);
        waitUntil(() -> list.getChildCount() > 0);
        return list.getChildAt(0);
    }

    @Test
    public void theTagListShowsTheTagsATapOpensEditingTheTermsCardShowsTheTermsViewOnly() {
        startWithTag("はなこ");

        RecyclerView list = openTagList();
        assertEquals(View.GONE, activity.findViewById(R.id.tvNoTags).getVisibility());
        assertEquals("はなこ", ((TextView) firstRow().findViewById(R.id.tvTagName)).getText().toString());

        click(R.id.cardShowTermsAndCondition);
        assertTrue(shown() instanceof GpsTermsFragment);
        // The accept button is gone when the terms are opened from the tag list, so they can only
        // be viewed here.
        assertEquals(View.GONE, activity.findViewById(R.id.acceptButton).getVisibility());
        activity.onBackPressed();
        assertTrue(shown() instanceof WatchPositionTagsFragment);

        firstRow().performClick();
        // idle runs the pending fragment transaction, so the editor becomes the shown screen.
        idle();
        assertTrue(shown() instanceof PositionTagEditFragment);
        assertEquals("はなこ", text(R.id.edtPositionTagName));
    }

    @Test
    public void aNewNameAndACameraPhotoAreUploadedThenRemovingTheTagUnbindsIt() {
        startWithTag("はなこ");
        // Camera permission is granted up front, so choosing the camera starts capture without a
        // prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera.app";
        camera.activityInfo.name = "Camera";
        // Registers a fake camera app, so the capture intent has an activity to resolve to.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        openTagList();
        firstRow().performClick();
        idle();

        click(R.id.imvProfifle);
        ShadowDialog.getLatestDialog().findViewById(R.id.tvCamera).performClick();
        // The app's capture request is caught here instead of starting a camera.
        Intent capture = shadowOf(activity).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // The photo comes back as a 320×240 bitmap in the "data" extra of a successful result.
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888)));
        ((EditText) activity.findViewById(R.id.edtPositionTagName)).setText("たろうのタグ");
        click(R.id.btnEditPositionTag);

        waitUntil(() -> shown() instanceof WatchPositionTagsFragment);
        assertEquals("たろうのタグ", ((TextView) firstRow().findViewById(R.id.tvTagName)).getText().toString());
        // The stored tag must carry the new name and a non-empty image URL, which shows the photo
        // was uploaded.
        Map<String, Object> tag = server.tags(GOOID).get(0);
        assertEquals("たろうのタグ", tag.get("name"));
        assertFalse(((String) tag.get("imageUrl")).isEmpty());

        firstRow().performClick();
        idle();
        click(R.id.btnRemovePositionTag);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.label_remove_position_tag_confirm), shadowOf(confirm).getMessage().toString());
        // Confirming unbinds the tag on the server, after which the list shows its empty label.
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> shown() instanceof WatchPositionTagsFragment && activity.findViewById(R.id.tvNoTags).isShown());
        assertTrue(server.tags(GOOID).isEmpty());
    }

    @Test
    public void anEmptyNameIsRefused() {
        startWithTag("はなこ");
        openTagList();
        firstRow().performClick();
        idle();

        ((EditText) activity.findViewById(R.id.edtPositionTagName)).setText("");
        // An empty name is refused on the editor itself.
        click(R.id.btnEditPositionTag);

        assertEquals(activity.getString(R.string.label_require_tag),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(shown() instanceof PositionTagEditFragment);
        // The server still has the old name, so nothing was saved.
        assertEquals("はなこ", server.tags(GOOID).get(0).get("name"));
    }
}
