package polis.app.callrecorder.pro.recordings;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.b.m;
import android.support.v7.app.e;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import polis.app.callrecorder.pro.R;
import polis.app.callrecorder.pro.util.AppPreferences;
import polis.app.callrecorder.pro.util.CallRecord;
import polis.app.callrecorder.pro.util.RecordsDatabase;
import polis.app.callrecorder.pro.notification.NotificationHelper;
import polis.app.callrecorder.pro.storage.StorageCleaner;

/**
 * Represents call list.
 */

public class RecordingsFragment extends m implements StorageCleaner.OnCleanedListener {
    /**
     * The adapter receives this same list object, so it is only ever cleared and refilled in place
     * and never reassigned; a new list would leave the adapter showing stale rows.
     */
    List<CallRecord> recordings = new ArrayList<>();
    /**
     * Also shared with the adapter, which fills it. t() deletes every entry's file and database
     * row, then empties it.
     */
    List<CallRecord> selectedRecordings = new ArrayList<>();
    RecordingAdapter adapter;
    RecyclerView recordList;
    AppPreferences settings;
    ImageButton searchButton;
    /**
     * An empty query means the full list. Any other value means search results, and r() uses it to
     * choose which one to reload.
     */
    String query = "";

    /**
     * Reloads only when n() holds; otherwise the list keeps its previous contents.
     */
    private void loadRecordings() {
        if (n()) {
            RecordsDatabase db = new RecordsDatabase(j().getApplicationContext());
            recordings.clear();
            recordings.addAll(db.getAllRecords());
            db.close();
        }
    }

    @Override
    public View a(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.fragment_main_list, container, false);

        //load service status
        settings = AppPreferences.getInstance();
        settings.init(v.getContext());
        boolean serviceStarted = settings.isServiceRunning();
        e ownerActivity = (e) j();
        android.support.v7.app.a_2 toolbar = ownerActivity.f();

        if (toolbar != null) {
            View mView = toolbar.a();
            CheckBox checkBox = (CheckBox) mView.findViewById(R.id.ch_status);
            checkBox.setChecked(serviceStarted);
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    settings.setServiceStatus(isChecked);
                    NotificationHelper notificationHelper = NotificationHelper.getInstance();
                    notificationHelper.setContext(i());
                    notificationHelper.update();
                }
            });
        }

        final FrameLayout hintFrame = (FrameLayout) v.findViewById(R.id.frame_layout_hint_tap_on_photo);
        if (settings.isShowHints()) {
            hintFrame.setVisibility(View.VISIBLE);
        } else {
            hintFrame.setVisibility(View.GONE);
        }

        ImageButton buttonCloseHint = (ImageButton) v.findViewById(R.id.button_close_hint);
        buttonCloseHint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                settings.setShowHints(false);
                hintFrame.setVisibility(View.GONE);
            }
        });

        searchButton = (ImageButton) v.findViewById(R.id.search);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                j().onSearchRequested();
            }
        });

        // The "query" argument must be present in the bundle. An empty string selects the full
        // list and also starts storage cleaning.
        query = g().getString("query");
        if (!"".equals(query)) {
            loadSearchResults(query);
        } else {
            loadRecordings();
            // Cleaning runs only for the full list, not for search results. When it finishes,
            // onCleaned reloads the list and refreshes the adapter.
            StorageCleaner cleaner = new StorageCleaner(v.getContext(), (Activity)v.getContext(), this);
            cleaner.clean(true);
        }

        recordList = (RecyclerView) v.findViewById(R.id.recordList);
        // The adapter gets the search button too, and the scroll listener below reads its
        // actionMode.
        adapter = new RecordingAdapter(j(), recordings, selectedRecordings, searchButton);
        LinearLayoutManager llm = new LinearLayoutManager(v.getContext());
        recordList.setLayoutManager(llm);
        recordList.setAdapter(adapter);
        recordList.a(new RecyclerView.m() {
            @Override
            public void a(RecyclerView recyclerView, int newState) {
                super.a(recyclerView, newState);
            }
            @Override
            public void a(RecyclerView recyclerView, int dx, int dy) {
                super.a(recyclerView, dx, dy);
                // Scrolling down (dy > 0) hides the button. Visibility is set to GONE at once, and
                // the move_down animation plays on the already hidden view.
                if (dy > 0 && searchButton.getVisibility() != View.GONE) {
                    Animation anim = AnimationUtils.loadAnimation(v.getContext(), R.anim.move_down);
                    anim.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            searchButton.clearAnimation();
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                    });
                    searchButton.startAnimation(anim);
                    searchButton.setVisibility(View.GONE);
                }
                else if (dy < 0 && searchButton.getVisibility() != View.VISIBLE && adapter.actionMode == null) {
                    Animation anim = AnimationUtils.loadAnimation(v.getContext(), R.anim.move_up);
                    anim.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                            // Visibility must be set when the animation starts, or move_up would
                            // run on an invisible view.
                            searchButton.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            searchButton.clearAnimation();
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                    });
                    searchButton.startAnimation(anim);
                }
            }
        });
        return v;
    }

    @Override
    public void onCleaned() {
        loadRecordings();
        adapter.d();
    }

    /**
     * Unlike loadRecordings, this has no n() check and always queries the database.
     */
    public void loadSearchResults(String query) {
        RecordsDatabase db = new RecordsDatabase(j().getApplicationContext());
        recordings.clear();
        recordings.addAll(db.searchRecords(query));
        db.close();
    }

    @Override
    public void d (Bundle savedInstanceState) {
        super.d(savedInstanceState);
        d(true);
    }

    @Override
    public void r () {
        super.r();
        // Each r() reloads from the database so that changes made elsewhere appear. The query
        // decides between the full list and search results.
        if ("".equals(query)) {
            loadRecordings();
        } else {
            loadSearchResults(query);
        }
        adapter.d();
    }

    @Override
    public void t () {
        super.t();
        RecordsDatabase db = new RecordsDatabase(j().getApplicationContext());
        // Each selected record loses its file and its row. The list is then emptied so a later t()
        // does not delete them again.
        for (CallRecord r : selectedRecordings) {
            File file = new File(r.getFileName());
            file.delete();
            db.deleteRecord(r);
        }
        if (!selectedRecordings.isEmpty()) {
            selectedRecordings.clear();
        }
        db.close();
    }
}
