/*
 * Shows the downloadable media found on a web page as a sectioned, multiple-choice list and hands
 * the chosen items back to the caller. A caller builds the launch intent with
 * newIntentToExtractDocument, which stores the html and page uri in ObjectMap and puts only the id
 * in the intent. onStart and onNewIntent take that request out, and startExtracting runs a
 * MediaExtractor behind a cancellable progress dialog. ExtractionCallback feeds every found item
 * into a ResultCollector, then filters the collector's groups by the wanted types and passes them
 * to didCollectLinks, which builds the sections. The download button gathers the checked rows of
 * each section and returns them under another ObjectMap id.
 */
package com.velrevio;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.app.core.res.R;
import com.velrevio.ResultCollector.ItemGroup;
import com.app.links.tracking.ActivityTracker;
import com.util.android.ObjectMap;
import com.util.android.handler.HandlerRegistry;
import com.util.android.handler.KeyedHandler;
import com.util.android.widget.SectionedAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class LinksActivity extends android.support.v7.app.AppCompatActivity {
    /**
     * Extras carry only a Long ObjectMap id; the request or result object itself is kept in
     * ObjectMap under that id.
     */
    public static final String EXTRA_DOCUMENT_OBJECT_MAP_ID = "DOCUMENT_OBJECT_MAP_ID";
    public static final String EXTRA_RESULT_OBJECT_MAP_ID = "RESULT_OBJECT_MAP_ID";
    /**
     * The running extractor, kept so the Cancel button can stop it and didCollectLinks can ask it
     * for aux text.
     */
    private MediaExtractor extractor;
    private ListView listView;
    private ProgressDialog progressDialog;
    /**
     * The three type codes the screen knows: video 1, image 3 and pdf 2, matching
     * getInterestingFileTypes and the collector groups; callers copy this set before changing it.
     */
    private static Set<Integer> allFileTypes;

    static {
        allFileTypes = new HashSet<>();
        allFileTypes.add(1);
        allFileTypes.add(3);
        allFileTypes.add(2);
    }
    
    /**
     * Sections in the order they were added to the adapter; onDownloadButtonPressed pairs index i
     * here with index i of the adapter's split selections, so both orders must stay the same.
     */
    private Section[] sectionTuples;
    static String TAG = "LinksActivity";

    /**
     * The target class comes from ActivityResolver rather than being LinksActivity directly.
     */
    public static Intent newIntentToExtractDocument(Activity context, String html, Uri uri) {
        Intent intent = new Intent();
        intent.setClass(context, ActivityResolver.resolve(LinksActivity.class));
        intent.putExtra(EXTRA_DOCUMENT_OBJECT_MAP_ID,
                ObjectMap.getInstance().put(new ExtractRequest(html, uri)));
        return intent;
    }

    /**
     * Reads the list that returnSelectedItems stored; the unchecked cast relies on that entry
     * always being an ArrayList of MediaItem.
     */
    public static ArrayList<MediaItem> extractInterestingItemsFromResultData(Intent intent) {
        return (ArrayList<MediaItem>) ObjectMap.getInstance().take(intent, EXTRA_RESULT_OBJECT_MAP_ID);
    }

    /**
     * Takes the result entry and ignores it, for callers that do not want the items.
     */
    public static void disposeResultData(Intent intent) {
        ObjectMap.getInstance().take(intent, EXTRA_RESULT_OBJECT_MAP_ID);
    }

    private ListView getListView() {
        return listView;
    }

    private ListAdapter getListAdapter() {
        return listView.getAdapter();
    }

    private void setListAdapter(ListAdapter adapter) {
        listView.setAdapter(adapter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A window feature must be requested before any content is set, so this comes before
        // setContentView.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.links);

        listView = (ListView) findViewById(android.R.id.list);
        // Multiple choice lets each row keep its own checked state, which getCheckedItemPositions
        // and the select-all buttons read.
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        listView.setItemsCanFocus(false);
        listView.setEmptyView(findViewById(android.R.id.empty));
        
        ActivityMonitor.getInstance().report(this, 1);
    }

    @Override
    protected void onDestroy() {
        // A running extraction is cancelled as from its dialog, and the dialog goes with the screen.
        if (progressDialog != null && progressDialog.isShowing()) progressDialog.cancel();
        super.onDestroy();
        ActivityMonitor.getInstance().report(this, 2);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // No adapter exists yet on the first start, so the download button is disabled and the
        // select-all update is skipped.
        updateDynamicButtons();
        ActivityRegistry.of(this).register(this);
        ActivityMonitor.getInstance().report(this, 3);
        // Handled on every start, but a request is acted on once because handleIntent removes its
        // extra.
        handleIntent(getIntent());
    }

    @Override
    protected void onStop() {
        super.onStop();
        ActivityRegistry.of(this).unregister(this);
        ActivityMonitor.getInstance().report(this, 4);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ActivityMonitor.getInstance().report(this, 5);
        ActivityTracker.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        ActivityMonitor.getInstance().report(this, 6);
        ActivityTracker.onPause(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // The new intent is handled directly; getIntent still returns the first one, whose request
        // extra is already removed.
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        ExtractRequest req = null;
        try {
            // A value of another type under this key is treated as no request.
            req = (ExtractRequest) ObjectMap.getInstance().take(intent, LinksActivity.EXTRA_DOCUMENT_OBJECT_MAP_ID);
        } catch (ClassCastException e) {}
        // Removing the id keeps a later onStart from extracting the same page again.
        intent.removeExtra(LinksActivity.EXTRA_DOCUMENT_OBJECT_MAP_ID);
        // Extraction needs both the html and the page uri.
        if (req != null && req.html != null && req.pageUri != null) {
            startExtracting(req.html, req.pageUri);
        }
    }
    
    /**
     * Stops any running extraction and returns RESULT_CANCELED without a result intent.
     */
    public void onCancelButtonPressed(View button) {
        if (extractor != null) extractor.cancel();
        setResult(RESULT_CANCELED);
        finish();
    }

    public void onDownloadButtonPressed(View button) {
        ListView list = getListView();
        SectionAdapter adapter = (SectionAdapter) getListAdapter();
        // putItems indexes each array by row position inside its section, so each split array must
        // hold positions relative to its own section.
        SparseBooleanArray selections[] = adapter.splitSelections(list.getCheckedItemPositions());
        
        // The result is only set once the feature executor runs the runnable below; until then the
        // screen stays open.
        final ArrayList<MediaItem> selected = new ArrayList<>();
        for (int i = 0; i < selections.length; ++i) {
            putItems(selected, sectionTuples[i].items, selections[i]);
        }
        
        ((MainApplication) getApplication()).getFeatureExecutor().execute(this, selected, new Runnable() {
            @Override
            public void run() {
                EventLogger.getInstance().log(LinksActivity.this, "dl_button_press");
                returnSelectedItems(selected);
            }
        });
    }

    private void returnSelectedItems(ArrayList<MediaItem> selected) {
        Intent resultData = new Intent();
        Long mapObjectId = ObjectMap.getInstance().put(selected);
        resultData.putExtra(EXTRA_RESULT_OBJECT_MAP_ID, mapObjectId);
        // Only the ObjectMap id travels in the result intent.
        setResult(RESULT_OK, resultData);
        finish();
    }

    /**
     * Copies the items whose position is checked; positions missing from the sparse array read as
     * false, so items [a, b, c] with selections {1: true} add only b.
     */
    private void putItems(ArrayList<MediaItem> selected, ArrayList<MediaItem> items, SparseBooleanArray selections) {
        int count = items.size();
        for (int i = 0; i < count; ++i) {
            if (selections.get(i)) {
                MediaItem item = items.get(i);
                Log.d("MultiClip", "enque " + titleOfItem(item));
                selected.add(item);
            }
        }
    }


    /**
     * @param uri non-null
     * @return the handler, or null if no one handles
     */
    private HandlerRegistry.Handler handlerForCurrentUri(Uri uri) {
        return HandlerRegistry.getInstance().findHandler(uri);
    }

    /**
     * With no handler for the page uri, a plain TypedItemCollector is used with no duplicate
     * check. With a handler, a CurrentMovieCollector is used; if the handler is not a
     * KeyedHandler, the page key is null and the key provider returns null for every item, so
     * there is no current movie and no duplicate check.
     */
    private void startExtracting(String html, Uri currentUri) {
        final HandlerRegistry.Handler handler = handlerForCurrentUri(currentUri);
        final ResultCollector collector;
        if (handler == null) {
            collector = new ResultCollector.TypedItemCollector();
        } else {
            final KeyedHandler keyProvider = handler instanceof KeyedHandler ? (KeyedHandler) handler : null;
            final String currentMovieKey = keyProvider == null ? null
                    : keyProvider.keyOf(currentUri);
            collector = ResultCollector.CurrentMovieCollector.create(this, currentUri,
                    currentMovieKey, handler,
                    new ResultCollector.KeyProvider() {
                        @Override
                        public String keyOf(MediaItem item) {
                            return keyProvider == null || item.getUri() == null ? null
                                    : keyProvider.keyOf(item.getUri());
                        }
                    });
        }
        // The special-page match is only tried when that option is enabled; a match removes videos
        // from the wanted types.
        final boolean maybeBrowserSpecialPage = AppSettings.getInstance().getSpecialPageOptions().isEnabled()
                && new SpecialPageMatcher(getApplicationContext()).matches(currentUri.toString());
        Set<Integer> interestingTypes = getInterestingFileTypes();
        filterInterestingFileTypes(currentUri, interestingTypes, maybeBrowserSpecialPage);

        // The same type set goes to the callback, which filters groups at the end, and to the
        // extractor.
        final ExtractionCallback callback = new ExtractionCallback(this, collector, interestingTypes);
        final MediaExtractor ext = ExtractorFactory.getInstance().create(
                new PageExtractor(html, currentUri), callback);
        ext.setInterestingTypes(interestingTypes);
        // Only uris that some registered handler can handle are passed through.
        ext.setUriFilter(new MediaExtractor.UriFilter() {
            @Override
            public boolean accept(Uri uri) {
                return HandlerRegistry.getInstance().canHandle(uri);
            }
        });
        // The dialog is indeterminate and cancelable; cancelling it stops the extractor and flags
        // the callback so onFinished closes the screen instead of showing results. The field copy
        // lets onDestroy cancel it too.
        callback.progressDialog = progressDialog = ProgressDialog.show(this, null, getString(R.string.extracting), true, true,
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        ext.cancel();
                        callback.cancelled = true;
                    }
                });
        // Stored before start so the Cancel button can reach the extractor while it runs.
        extractor = ext;
        extractor.start();
    }

    /**
     * Returns a fresh set of type codes. Before API 11 there is no getStringSet, so all types are
     * used; a missing preference also means all types. A saved but empty choice gives an empty
     * set, and filterGroups then keeps every group.
     */
    private Set<Integer> getInterestingFileTypes() {
        Set<Integer> interestingTypes;
        
        if (Build.VERSION.SDK_INT < 11) {
            interestingTypes = new HashSet<>(allFileTypes);
        } else {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            Set<String> items = prefs.getStringSet("interestingItemTypes", null);
            if (items == null) {
                interestingTypes = new HashSet<>(allFileTypes);
            } else {
                interestingTypes = new HashSet<>(items.size());
                if (items.contains(getString(R.string.prefval_interesting_item_type_video))) interestingTypes.add(1);
                if (items.contains(getString(R.string.prefval_interesting_item_type_image))) interestingTypes.add(3);
                if (items.contains(getString(R.string.prefval_interesting_item_type_pdf))) interestingTypes.add(2);
            }
        }
        return interestingTypes;
    }

    private void filterInterestingFileTypes(Uri uri, Set<Integer> interestingTypes, boolean maybeBrowserSpecialPage) {
        // Videos are dropped on a matched special page or when video is switched off in settings;
        // images and pdfs are never removed here.
        boolean hideVideos = maybeBrowserSpecialPage || !AppSettings.getInstance().isVideoEnabled();
        if (hideVideos) {
            interestingTypes.remove(1);
        }
    }

    /**
     * Builds one section per non-empty group, in group order, and swaps in a new adapter. Empty
     * groups get no section and no entry in sectionTuples, so the two stay aligned.
     */
    private void didCollectLinks(ItemGroup[] groups) {
        SectionAdapter listAdapter = new SectionAdapter();
        List<Section> tuples = new ArrayList<>();
        for (int i = 0; i < groups.length; ++i) {
            ItemGroup group = groups[i];
            
            List<MediaItem> data = group.getItems();
            if (data.size() > 0) {
                Section s = new Section();
                s.items = (ArrayList<MediaItem>) data;
                
                if (i == 0 && s.items.size() == 0) {
                    String auxText = extractor.getAuxText(this);
                    if (!TextUtils.isEmpty(auxText)) {
                        s.auxText = auxText;
                    }
                }
                
                tuples.add(s);
                // The Section object is the header's tag, which updateSelectAllButton later uses
                // to find the header view.
                listAdapter.addSection(s, getString(group.getTitleRes()), adapterWithItems(data));
            }
        }
        sectionTuples = tuples.toArray(new Section[0]);
        setListAdapter(listAdapter);
        // Old checked positions belonged to the previous adapter's rows, so they are cleared.
        getListView().clearChoices();
        getListView().setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                        updateDynamicButtons();
                    }
                });
        updateDynamicButtons();
    }

    /**
     * Rows show the item titles from titleOfItem in the same order as the items, so row position i
     * maps to item i.
     */
    private ArrayAdapter<String> adapterWithItems(List<MediaItem> data) {
        ArrayList<String> entries = new ArrayList<>();
        for (MediaItem item : data) {
            String title = titleOfItem(item);
            entries.add(title);
        }
        String[] arr = new String[entries.size()];
        entries.toArray(arr);
        return new ArrayAdapter<String>(
                this,
                android.R.layout.simple_list_item_multiple_choice,
                arr) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Long titles wrap to two lines at 16sp and end with an ellipsis.
                TextView view = (TextView) super.getView(position, convertView, parent);
                view.setTextSize(16);
                view.setEllipsize(TextUtils.TruncateAt.END);
                view.setMaxLines(2);
                return view;
            }
        };
    }

    /**
     * Falls back to the last path segment of the item uri, or of its source uri when the item uri
     * is null; an item titled "" with uri .../media/clip.mp4 shows as clip.mp4, and a null result
     * becomes "".
     */
    private String titleOfItem(MediaItem item) {
        String title = item.getTitle();
        if (title == null || "".equals(title)) {
            Uri uri = item.getUri();
            if (uri == null) uri = item.getSourceUri();
            title = uri.getLastPathSegment();
        }
        if (title == null) title = "";
        return title;
    }

    private void updateDynamicButtons() {
        updateDownloadButtonEabled();
        updateSelectAllButtons();
    }

    /**
     * Unchecked rows can stay in the checked array as false entries, so the button is enabled only
     * if some entry is true.
     */
    private void updateDownloadButtonEabled() {
        Button downloadButton = (Button) findViewById(R.id.downloadButton);
        downloadButton.setEnabled(getListView().getCheckedItemPositions().indexOfValue(true) >= 0);
    }

    private void updateSelectAllButtons() {
        SectionAdapter adapter = (SectionAdapter) getListAdapter();
        if (adapter != null) {
            // Each header is found by its Section tag, so only sections whose header is currently
            // in the list view are changed.
            for (Section s : sectionTuples) {
                updateSelectAllButton(s, null);
            }
        }
    }

    /**
     * @param button
     *            the button to update. can be null
     */
    private void updateSelectAllButton(Section s, Button button) {
        updateSelectAllButton(s, button, 0);
    }

    /**
     * @param button
     *            the button to update. can be null
     * @param newState
     *            provide a non-zero value to choose state. provide 0 to decide
     *            automatically.
     */
    private void updateSelectAllButton(Section s, Button button, int newState) {
        // With no button given, the header is looked up by its tag; if it is not shown, neither
        // the button nor selectAllState changes.
        if (button == null) {
            View sectionView = getListView().findViewWithTag(s);
            if (sectionView != null) {
                button = (Button) sectionView.findViewById(R.id.selectAllButton);
            }
        }
        if (button != null) {
            if (s.items.size() == 0) {
                button.setVisibility(View.GONE);
            } else {
                button.setVisibility(View.VISIBLE);
                if (newState == 0) {
                    SectionAdapter adapter = (SectionAdapter) getListAdapter();
                    int offset = adapter.getSectionStart(s, true);
                    int length = adapter.getSectionSize(s);

                    // State 2 (deselect all) only if every row of the section is checked; with a
                    // section of 3 rows starting at 5 and rows 5 and 6 checked, row 7 sets state 1
                    // (select all).
                    newState = 2;
                    ListView listView = getListView();
                    for (int i = 0; i < length; ++i) {
                        if (!listView.isItemChecked(offset + i)) {
                            newState = 1;
                            break;
                        }
                    }
                }
                assert newState == 1
                        || newState == 2;
                button.setText(newState == 2 ? R.string.button_deselect_all
                        : R.string.button_select_all);
                // The listener reads selectAllState when clicked, so it follows later updates to
                // that state.
                button.setOnClickListener(createOnClickSelectAllButtonListener(s));
                s.selectAllState = newState;
            }
        }
    }

    private void selectAll(Section s) {
        checkAllItems(s, true);
    }

    private void deselectAll(Section s) {
        checkAllItems(s, false);
    }

    private void checkAllItems(Section s, boolean value) {
        SectionAdapter adapter = (SectionAdapter) getListAdapter();
        // Row positions come from the adapter, so a section's rows run from offset to offset +
        // length - 1 in the list.
        final int offset = adapter.getSectionStart(s, true);
        final int length = adapter.getSectionSize(s);
        final ListView listView = getListView();
        
        for (int i = 0; i < length; ++i) {
            listView.setItemChecked(offset + i, value);
        }
        updateDownloadButtonEabled();
        // The state is set from the action taken rather than by scanning the rows again.
        updateSelectAllButton(s, null, value ? 2 : 1);
    }

    private View.OnClickListener createOnClickSelectAllButtonListener(final Section s) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // State 0 means not decided yet, and a click then does nothing.
                switch (s.selectAllState) {
                case 1:
                    selectAll(s);
                    break;
                case 2:
                    deselectAll(s);
                    break;
                }
            }
        };
    }

    /**
     * Carries the html and page uri through ObjectMap from newIntentToExtractDocument to
     * handleIntent.
     */
    private static class ExtractRequest {
        private String html;
        private Uri pageUri;

        /**
         * An extraction request
         */
        ExtractRequest(String html, Uri pageUri) {
            this.html = html;
            this.pageUri = pageUri;
        }
    }

    /**
     * Bridges extractor events to the activity; startExtracting sets progressDialog, and the
     * dialog's cancel listener sets cancelled.
     */
    private static class ExtractionCallback implements MediaExtractor.Callback {
        private ResultCollector collector;
        private Set<Integer> interestingTypes;
        private ProgressDialog progressDialog;
        protected LinksActivity activity;
        private boolean cancelled;

        ExtractionCallback(LinksActivity activity, ResultCollector collector,
                Set<Integer> interestingTypes) {
            this.activity = activity;
            this.collector = collector;
            this.interestingTypes = interestingTypes;
        }
        
        @Override
        public void onFinished() {
            // The dialog is closed in both the cancelled and the finished case.
            if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
            if (cancelled) {
                activity.finish();
                return;
            }
            
            // Groups are read once, after all items have been added.
            final ItemGroup[] sectionData = filterGroups(collector.getGroups(), interestingTypes);
            activity.didCollectLinks(sectionData);
        }

        @Override
        public void onItemFound(MediaItem item) {
            collector.add(item);
        }

        /**
         * Returns the groups unchanged when either argument is null or the allowed set is empty;
         * otherwise drops groups whose type is not allowed, so allowing only {3, 2} removes both
         * type 1 groups, videos and related videos.
         */
        private ItemGroup[] filterGroups(ItemGroup[] groups, Set<Integer> allowedTypes) {
            ItemGroup[] result = groups;
            if (groups != null && allowedTypes != null && allowedTypes.size() != 0) {
                List<ItemGroup> l = new ArrayList(Arrays.asList(groups));
                for (Iterator<ItemGroup> iterator = l.iterator(); iterator.hasNext();) {
                    ItemGroup g = iterator.next();
                    if (!allowedTypes.contains(g.getType())) {
                        iterator.remove();
                    }
                }
                result = l.toArray(new ItemGroup[0]);
            }
            return result;
        }
    }

    /**
     * One list section; auxText, when non-null, is shown under the header, and selectAllState uses
     * the codes in the comment below.
     */
    static class Section {
        ArrayList<MediaItem> items;
        String auxText;
        // 0: not decided yet, 1: the button selects all, 2: the button deselects all
        int selectAllState = 0;
    }

    /**
     * Headers may be recycled for another section, so the tag, title, select-all button and aux
     * text are all set again on each bind.
     */
    private class SectionAdapter extends SectionedAdapter {
        @Override
        protected View getHeaderView(Object tag, String title,
                View convertView, ViewGroup parent) {
            ViewGroup view = (ViewGroup) convertView;
            if (view == null) {
                view = (ViewGroup) LinksActivity.this.getLayoutInflater()
                        .inflate(R.layout.links_header, parent, false);
            }
            // The tag lets findViewWithTag locate this header from its Section.
            view.setTag(tag);
            final TextView textView = (TextView) view.findViewById(R.id.textView);
            textView.setText(title);
            
            final Button button = (Button) view.findViewById(R.id.selectAllButton);
            // Also records the section's selectAllState from the current checks.
            updateSelectAllButton((Section) tag, button);
            final TextView detailText = (TextView) view.findViewById(R.id.auxTextView);
            final Section section = (Section) tag;
            if (section.auxText == null) {
                detailText.setVisibility(View.GONE);
            } else {
                detailText.setVisibility(View.VISIBLE);
                detailText.setText(section.auxText);
            }
            return view;
        }
    }

}
