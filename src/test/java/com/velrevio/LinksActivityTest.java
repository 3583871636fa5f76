/*
 * Robolectric tests that open LinksActivity on small HTML pages. They check the sections and rows
 * it lists, the per-section Select all toggle, the Download and Cancel results, how cancelling or
 * destroying the screen stops background extraction, and how stored preferences and special pages
 * change which sections appear. LinksActivityRun's helpers launch the screen, wait for the list
 * and tap rows by flat position.
 */
package com.velrevio;

import static com.velrevio.LinksActivityRun.awaitList;
import static com.velrevio.LinksActivityRun.controller;
import static com.velrevio.LinksActivityRun.headerTitle;
import static com.velrevio.LinksActivityRun.idle;
import static com.velrevio.LinksActivityRun.launch;
import static com.velrevio.LinksActivityRun.open;
import static com.velrevio.LinksActivityRun.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.app.core.res.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class LinksActivityTest {
    /**
     * Relative links resolve against the page uri. The PDF link has no text, so it is listed by
     * its file name, d.pdf.
     */
    private static final String PAGE = "<a href='a.mp4'>A</a><a href='b.mp4'>B</a>"
            + "<img src='http://example.invalid/c.jpg' alt='C'><a href='d.pdf'></a>";

    /** Section titles and row titles in list order; headers are marked with '#'. */
    private static List<String> rows(LinksActivity activity) {
        ListView list = activity.findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); ++i) {
            // Headers are the disabled rows; their title is read from the header view and marked
            // with '#'.
            rows.add(adapter.isEnabled(i) ? (String) adapter.getItem(i) : "#" + headerTitle(list, i));
        }
        return rows;
    }

    private static SharedPreferences prefs() {
        // Settings written here are read by the activity from the same default preferences.
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    @Test
    public void listsSectionsAndReturnsCheckedItems() throws Exception {
        LinksActivity activity = open(PAGE, "http://host/page.html");
        // Flat positions: 0 Videos header, 1 A, 2 B, 3 Images header, 4 C, 5 PDFs header, 6 d.pdf.
        assertEquals(Arrays.asList("#Videos", "A", "B", "#Images", "C", "#PDFs", "d.pdf"), rows(activity));
        View download = activity.findViewById(R.id.downloadButton);
        // Download stays disabled until a row is checked.
        assertFalse(download.isEnabled());

        ListView list = activity.findViewById(android.R.id.list);
        // Taps B at position 2 and d.pdf at position 6.
        tap(list, 2);
        tap(list, 6);
        assertTrue(download.isEnabled());
        download.performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent data = shadowOf(activity).getResultIntent();
        List<MediaItem> items = LinksActivity.extractInterestingItemsFromResultData(data);
        // Items come back in list order: B first, then the PDF.
        assertEquals(2, items.size());
        assertEquals("http://host/b.mp4", items.get(0).getUri().toString());
        assertEquals(2, items.get(1).getType());
        assertEquals("http://host/page.html", items.get(1).getSourceUri().toString());
        // The result can be read only once; the second read gives null.
        assertNull(LinksActivity.extractInterestingItemsFromResultData(data));
    }

    @Test
    public void showsEmptyViewWhenNothingIsFound() throws Exception {
        LinksActivity activity = open("<p>nothing</p>", "http://host/");
        // With no items the empty view is shown and the list has no rows.
        assertEquals(View.VISIBLE, activity.findViewById(android.R.id.empty).getVisibility());
        assertTrue(rows(activity).isEmpty());
    }

    @Test
    public void selectAllChecksOnlyItsOwnSection() throws Exception {
        LinksActivity activity = open(PAGE, "http://host/page.html");
        ListView list = activity.findViewById(android.R.id.list);
        // Child 0 is the Videos header, and its button acts on that section only.
        Button selectAll = list.getChildAt(0).findViewById(R.id.selectAllButton);
        assertEquals("Select all", selectAll.getText().toString());

        selectAll.performClick();
        // Rows 1 and 2 are the video rows; the image row at 4 and the PDF row at 6 stay unchecked.
        assertTrue(list.isItemChecked(1) && list.isItemChecked(2));
        assertFalse(list.isItemChecked(4) || list.isItemChecked(6));
        assertEquals("Deselect all", selectAll.getText().toString());
        // Any checked row enables Download.
        assertTrue(activity.findViewById(R.id.downloadButton).isEnabled());

        selectAll.performClick();
        assertEquals(0, list.getCheckedItemCount());
        assertEquals("Select all", selectAll.getText().toString());

        // Checking every row by hand turns the label too.
        tap(list, 1);
        tap(list, 2);
        assertEquals("Deselect all", selectAll.getText().toString());
    }

    @Test
    public void cancelButtonClosesWithCanceled() throws Exception {
        LinksActivity activity = open(PAGE, "http://host/page.html");
        activity.onCancelButtonPressed(null);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cancellingDialogOrDestroyingScreenStopsExtraction() throws Exception {
        // The images' HEAD requests wait, so that both extractions are still running when the
        // dialog is cancelled and when the other screen is destroyed.
        CountDownLatch release = new CountDownLatch(1);
        // Port 0 lets the system pick a free port, which is read back through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            try {
                // Every HEAD request blocks here until release, for up to 10 seconds, which keeps
                // both extractions running on their workers.
                release.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
            }
            // A length of -1 means no response body is sent.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
            // launch does not call awaitList, so the screen stays on its progress dialog while the
            // server holds the request.
            LinksActivity activity = launch("<img src='slow.png'>", base);
            Dialog dialog = ShadowDialog.getLatestDialog();
            // A second screen on the same page; its dialog becomes the latest one.
            ActivityController<LinksActivity> destroyed = controller("<img src='slow.png'>", base).setup();
            Dialog destroyedDialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing() && destroyedDialog.isShowing());
            // Cancelling the first dialog is expected to finish that activity, which is checked
            // once the worker has been released.
            dialog.cancel();
            // Runs the pause, stop and destroy steps in the order the framework uses.
            destroyed.pause().stop().destroy();
            assertFalse(destroyedDialog.isShowing());
            // Runs whatever the cancel and the destroy posted, before the server lets the requests
            // finish.
            idle();
            // Releases both blocked HEAD requests, so the workers can post onFinished.
            release.countDown();
            // awaitList also stops waiting once the activity is finishing.
            awaitList(activity);
            assertTrue(activity.isFinishing());
            // The destroyed screen lists nothing when its extraction ends.
            ListView list = awaitList(destroyed.get()).findViewById(android.R.id.list);
            assertNull(list.getAdapter());
        } finally {
            // Stops the server at once, so the port is freed even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void storedTypesAndVideoSettingChooseSections() throws Exception {
        // With only the image type stored, only the Images section remains.
        prefs().edit().putStringSet("interestingItemTypes", Collections.singleton("image")).commit();
        assertEquals(Arrays.asList("#Images", "C"), rows(open(PAGE, "http://host/p")));
        // An empty stored set lists all seven rows, the same as having no setting.
        prefs().edit().putStringSet("interestingItemTypes", new HashSet<String>()).commit();
        assertEquals(7, rows(open(PAGE, "http://host/p")).size());
        // With the type setting removed and video disabled, the Videos section is gone.
        prefs().edit().remove("interestingItemTypes").putBoolean(AppSettings.KEY_VIDEO_ENABLED, false).commit();
        assertEquals(Arrays.asList("#Images", "C", "#PDFs", "d.pdf"), rows(open(PAGE, "http://host/p")));
    }

    @Test
    public void specialPageDropsVideosOfThatPageOnly() throws Exception {
        String page = "<a href='http://host/a.mp4'>A</a><a href='http://host/d.pdf'>D</a>";
        // about:blank counts as a special page, so its video link is dropped and only the PDF is
        // listed.
        assertEquals(Arrays.asList("#PDFs", "D"), rows(open(page, "about:blank")));
        // The next ordinary page lists its videos again.
        List<String> all = Arrays.asList("#Videos", "A", "#PDFs", "D");
        assertEquals(all, rows(open(page, "http://host/p")));
        // With special page options off, even a file: page keeps its videos.
        prefs().edit().putBoolean(AppSettings.KEY_SPECIAL_PAGE_OPTIONS_ENABLED, false).commit();
        assertEquals(all, rows(open(page, "file:///sdcard/p.html")));
    }

    @Test
    public void videoPageListsCurrentMovieFirst() throws Exception {
        String page = "<a href='other.mp4'>Other</a><a href='clip.mp4#t=5'>Clip</a>"
                + "<a href='other.mp4'>Again</a><a href='d.pdf'>D</a>";
        // The matching link becomes the single row Current movie under Videos. Other videos go
        // under Related videos, listed once under their first title, Other.
        assertEquals(Arrays.asList("#Videos", "Current movie", "#Related videos", "Other", "#PDFs", "D"),
                rows(open(page, "http://host/clip.mp4")));

        // With no link to it, the page itself is the current movie.
        LinksActivity activity = open("<a href='other.mp4'>Other</a>", "http://host/clip.mp4");
        assertEquals(Arrays.asList("#Videos", "Current movie", "#Related videos", "Other"), rows(activity));
        // Row 1 is Current movie.
        tap((ListView) activity.findViewById(android.R.id.list), 1);
        activity.findViewById(R.id.downloadButton).performClick();
        List<MediaItem> items = LinksActivity.extractInterestingItemsFromResultData(shadowOf(activity).getResultIntent());
        // The returned uri is the page uri, without any fragment.
        assertEquals("http://host/clip.mp4", items.get(0).getUri().toString());
    }
}
