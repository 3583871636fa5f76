package com.velrevio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.app.core.res.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;

/**
 * The start: opens LinksActivity on a page as the browser screen does, prints the list, taps the
 * rows given in -Dcheck, presses Download and prints what comes back to the caller.
 * mvn -q test -Dtest=LinksActivityRun -Dpage=FILE.html -Duri=PAGE_URI [-Dcheck=1,4]
 */
@RunWith(RobolectricTestRunner.class)
public class LinksActivityRun {

    @Test
    public void run() throws Exception {
        // Without -Dpage the property is null, and Paths.get fails before anything else runs.
        String html = new String(Files.readAllBytes(Paths.get(System.getProperty("page"))), StandardCharsets.UTF_8);
        LinksActivity activity = open(html, System.getProperty("uri"));
        ListView list = activity.findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); ++i) {
            // Enabled rows print their item after three spaces. Disabled rows are headers and
            // print their title after one space, so they stand out.
            System.out.println(i + (adapter.isEnabled(i) ? "   " + adapter.getItem(i) : " " + headerTitle(list, i)));
        }
        // The empty view's text shows why nothing was listed.
        if (adapter.isEmpty()) System.out.println(((TextView) activity.findViewById(android.R.id.empty)).getText());
        String check = System.getProperty("check", "");
        // Without -Dcheck the run stops after printing and Download is never pressed.
        if (check.isEmpty()) return;
        for (String position : check.split(",")) {
            // Positions are the flat list positions printed above, headers included.
            tap(list, Integer.parseInt(position.trim()));
        }
        activity.findViewById(R.id.downloadButton).performClick();
        Intent data = shadowOf(activity).getResultIntent();
        System.out.println("Returned to the caller:");
        // This consumes the result, as LinksActivityTest checks: a second call on the same intent
        // gives null.
        ArrayList<MediaItem> items = LinksActivity.extractInterestingItemsFromResultData(data);
        for (MediaItem item : items) {
            System.out.println(item.getType() + " " + item.getUri() + " " + item.getTitle());
        }
    }

    /**
     * Launches LinksActivity from a caller's intent and waits until the list is shown.
     */
    static LinksActivity open(String html, String pageUri) throws InterruptedException {
        return awaitList(launch(html, pageUri));
    }

    static LinksActivity launch(String html, String pageUri) {
        return controller(html, pageUri).setup().get();
    }

    static ActivityController<LinksActivity> controller(String html, String pageUri) {
        // The intent is built from a caller activity that has been fully set up.
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        Intent intent = LinksActivity.newIntentToExtractDocument(caller, html, Uri.parse(pageUri));
        return Robolectric.buildActivity(LinksActivity.class, intent);
    }

    /**
     * Idles the main looper until the list is shown or the screen is closed.
     */
    static LinksActivity awaitList(LinksActivity activity) throws InterruptedException {
        ListView list = activity.findViewById(android.R.id.list);
        // Up to 600 rounds of a 20 ms idle plus a 20 ms sleep, about 24 seconds in all. The sleep
        // gives the worker thread real time to post its results.
        for (int i = 0; i < 600 && list.getAdapter() == null && !activity.isFinishing(); ++i) {
            idle();
            Thread.sleep(20);
        }
        // One last idle runs whatever the worker posted after the loop ended.
        idle();
        return activity;
    }

    static void idle() {
        // Advances the main looper's clock by 20 ms and runs every task due by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    static CharSequence headerTitle(ListView list, int position) {
        // Builds a fresh header view and reads the title from its textView.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.textView)).getText();
    }

    /** A tap on the row at the list position. */
    static void tap(ListView list, int position) {
        // getChildAt takes an index among the visible children, hence the subtraction of the first
        // visible position, so the row must be on screen.
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position,
                list.getItemIdAtPosition(position));
    }
}
