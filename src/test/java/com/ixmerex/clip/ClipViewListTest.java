/*
 * Drives ClipViewList, which shows one clip per page. A page shows a gif in a WebView, an mp4 in a
 * VideoView, or another host's player in an iframe. The tests cover reporting views, save and
 * share with their failure toasts, next and back with batch loading, the return to CategoryList,
 * and the interstitial. Each test opens with its own user id, so the server's per-user view
 * records never overlap.
 */
package com.ixmerex.clip;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.squareup.picasso.PicassoProvider;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ClipViewListTest {

    /* The cursor just before "Goal Replay", the clip on another host that can't be fetched. */
    private static final String BEFORE_UNREACHABLE_CLIP = "2026-12-08 18:00:00";

    /**
     * Both are set by open and read by press and page.
     */
    private ClipViewList activity;
    private ViewPager pager;

    /* Opens the viewer as a tap on the grid does: "pd" is the cursor just before the tapped clip. */
    private void open(String uid, String publishDate) {
        Util.setUserId(uid);
        Robolectric.setupContentProvider(PicassoProvider.class);
        // "vi" "0" asks for unviewed clips, and a "pd" of "0" makes the server start from the
        // newest clip.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ClipViewList.class).putExtra("vi", "0").putExtra("pd", publishDate);
        activity = Robolectric.buildActivity(ClipViewList.class, intent).setup().get();
        pager = activity.findViewById(R.id.li);
    }

    /* Taps a button and lets the pager's smooth scroll run to its end. */
    private void press(int id) {
        // Pager moves are animated, so the click alone does not change the current item.
        activity.findViewById(id).performClick();
        for (int i = 0; i < 40; i++) {
            // Each 16 ms frame is followed by computeScroll, which steps the smooth scroll; 40
            // frames give about 640 ms.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            pager.computeScroll();
        }
    }

    private View page(int position) {
        // The page's fragment is reached through the adapter, so its view can be read even for a
        // page that is not current.
        return ((Fragment) pager.getAdapter().instantiateItem(pager, position)).getView();
    }

    private static String shownPage(View page) {
        // Returns the HTML last loaded into the page's WebView, so the test checks the markup the
        // viewer built.
        return shadowOf((WebView) page.findViewById(R.id.cl_wv)).getLastLoadData().data;
    }

    @Test
    public void eachPagePlaysItsClipByKindAndReportsTheView() throws Exception {
        open("kinds", "0");
        View gif = page(0);
        assertEquals("Morning Run", ((TextView) gif.findViewById(R.id.ti)).getText().toString());
        assertTrue(shownPage(gif).contains("<img src=\"https://www.clipfeed.example/clip/1.gif\">"));
        ImageView thumbnail = gif.findViewById(R.id.im);
        // Polls up to 50 times, each time idling 100 ms of looper time and sleeping 20 ms so
        // Picasso's background fetch can finish, until the thumbnail holds a bitmap.
        for (int i = 0; i < 50 && !(thumbnail.getDrawable() instanceof BitmapDrawable); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertTrue(thumbnail.getDrawable() instanceof BitmapDrawable);

        press(R.id.next);
        // The second clip is an mp4, so it goes to the VideoView instead of the WebView.
        assertEquals("https://www.clipfeed.example/clip/2.mp4", shadowOf((VideoView) page(1).findViewById(R.id.cl_mp4)).getVideoURIString());
        // Once the pager has left the gif page, that page's WebView holds an empty document
        // instead of the gif.
        assertEquals("<!DOCTYPE html><html><body></body></html>", shownPage(gif));
        press(R.id.next);
        press(R.id.next);
        // Page 3 is the clip on another host, shown through an iframe of its embed address.
        assertTrue(shownPage(page(3)).contains("<iframe src=\"https://video.partner.example/embed/4\""));

        JSONArray parameters = new JSONArray();
        parameters.put(parameters.length(), Network.addParameter("on", "1"));
        parameters.put(parameters.length(), Network.addParameter("uid", "kinds"));
        // Asks for this user's viewed clips from the newest. The four pages reached so far must
        // all have been reported.
        parameters.put(parameters.length(), Network.addParameter("pd", "0"));
        parameters.put(parameters.length(), Network.addParameter("vi", "1"));
        JSONArray viewed = new JSONArray(Network.get(activity, "https://www.clipfeed.example/android/clip/ajax.jsp", parameters));
        List<String> postCodes = new ArrayList<>();
        for (int i = 0; i < viewed.length(); i++) {
            postCodes.add(viewed.getJSONObject(i).getString("pc"));
        }
        // The server returns viewed clips newest first, the same order the pager showed them in.
        assertEquals(List.of("c1", "c2", "c3", "c4"), postCodes);
    }

    @Test
    public void saveWritesTheClipToExternalStorageOrToldItFailed() throws Exception {
        // Saving the first page's gif must write one file named by digits under a "Clip" folder in
        // external storage. The file must match the served gif byte for byte and be announced by a
        // media-scan broadcast.
        open("save", "0");
        page(0).findViewById(R.id.save).performClick();
        assertEquals(activity.getString(R.string.successSave), ShadowToast.getTextOfLatestToast());
        File[] saved = new File(Environment.getExternalStorageDirectory(), "Clip").listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().matches("\\d+\\.gif"));
        assertArrayEquals(Files.readAllBytes(new File("stubs/server/data/clip/1.gif").toPath()), Files.readAllBytes(saved[0].toPath()));
        Intent scan = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.fromFile(saved[0]), scan.getData());

        // With this cursor the first page is the clip whose host can't be reached, so its download
        // fails and the errorSave toast must appear.
        open("save", BEFORE_UNREACHABLE_CLIP);
        page(0).findViewById(R.id.save).performClick();
        assertEquals(activity.getString(R.string.errorSave), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareOffersTheDownloadedClipOrToldItFailed() {
        open("share", "0");
        // Creates FileProvider from the manifest's registration for this authority, so the share
        // step can turn the downloaded file into a content URI.
        Robolectric.buildContentProvider(FileProvider.class).create(activity.getPackageManager().resolveContentProvider("com.ixmerex.clip.fileprovider", 0));
        page(0).findViewById(R.id.share).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Clip", send.getStringExtra(Intent.EXTRA_SUBJECT));
        // The text is the clip title, a newline and an app link.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("Morning Run\nGet the app: "));
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        // Querying the URI proves it resolves: its SIZE column must equal the length of the served
        // gif.
        try (Cursor shared = activity.getContentResolver().query(stream, null, null, null, null)) {
            assertTrue(shared.moveToFirst());
            assertEquals(new File("stubs/server/data/clip/1.gif").length(), shared.getLong(shared.getColumnIndex(OpenableColumns.SIZE)));
        }

        // Sharing the clip that can't be fetched must end in the general error toast.
        open("share", BEFORE_UNREACHABLE_CLIP);
        page(0).findViewById(R.id.share).performClick();
        assertEquals(activity.getString(R.string.error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void nextAndBackMoveThePagerAndTheLastPageLoadsTheNextBatch() {
        open("pager", "0");
        // The first batch is one server page of six clips.
        assertEquals(6, pager.getAdapter().getCount());
        press(R.id.next);
        assertEquals(1, pager.getCurrentItem());
        press(R.id.back);
        assertEquals(0, pager.getCurrentItem());

        // Five presses from page 0 reach the batch's last page. The viewer then loads the next
        // batch, the three remaining clips, and shows it from page 0.
        for (int i = 0; i < 5; i++) {
            press(R.id.next);
        }
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(0, pager.getCurrentItem());
        assertEquals("City Lights", ((TextView) page(0).findViewById(R.id.ti)).getText().toString());
        // While batches remain, no other activity is started.
        assertNull(shadowOf(activity).getNextStartedActivity());

        press(R.id.next);
        // Two presses reach the last page of the three-clip batch. The server has nothing left, so
        // the viewer starts CategoryList.
        press(R.id.next);
        assertEquals(CategoryList.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theTenthPageChangeShowsTheInterstitialAndRequestsANewOne() {
        open("ads", "0");
        // Nine alternating presses give nine page changes, and only the load made at start is
        // logged.
        for (int i = 0; i < 9; i++) {
            press(i % 2 == 0 ? R.id.next : R.id.back);
        }
        assertEquals(List.of("interstitial loaded"), adLog());
        // The tenth change shows the interstitial. Its show call closes it through the listener at
        // once, and a new load is then logged.
        press(R.id.back);
        assertEquals(List.of("interstitial loaded", "interstitial shown", "interstitial loaded"), adLog());
    }

    /**
     * Collects, in order, the messages logged under the "Ads" tag.
     */
    private static List<String> adLog() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Ads")) {
            messages.add(item.msg);
        }
        return messages;
    }
}
