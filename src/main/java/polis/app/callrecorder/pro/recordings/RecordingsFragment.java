/*
 * Lists call recordings from the database in a RecyclerView, showing either all of them or the
 * results of a search named in the fragment arguments. The recordings list object is made once and
 * handed to RecordingAdapter. Each reload therefore clears and refills that same list, and then
 * the adapter is notified. pendingDeletes is shared with the adapter in the same way, and onStop
 * removes the files and rows of the records it holds. A floating search button slides away when
 * scrolling down and comes back when scrolling up, unless an action mode is open.
 */
package polis.app.callrecorder.pro.recordings;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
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

public class RecordingsFragment extends Fragment implements StorageCleaner.OnCleanedListener {
    /**
     * The adapter holds this same list object, so loads must change it in place; assigning a new
     * list would leave the adapter showing stale data.
     */
    List<CallRecord> recordings = new ArrayList<>();
    /**
     * Also shared with the adapter, which fills it. onStop() deletes every entry's file and database
     * row, then empties it.
     */
    List<CallRecord> pendingDeletes = new ArrayList<>();
    RecordingAdapter adapter;
    RecyclerView recordList;
    AppPreferences settings;
    ImageButton searchButton;
    /**
     * An empty query means the full list. Any other value means search results, and onResume() uses it to
     * choose which one to reload.
     */
    String query = "";

    /**
     * Reloads only when isAdded() holds; otherwise the list keeps its previous contents.
     */
    private void loadRecordings() {
        // isAdded() guards the getActivity() call below, which needs the fragment to be attached.
        if (isAdded()) {
            // A new database helper is opened for each load and closed as soon as the records are
            // copied.
            RecordsDatabase db = new RecordsDatabase(getActivity().getApplicationContext());
            recordings.clear();
            recordings.addAll(db.getAllRecords());
            db.close();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.fragment_main_list, container, false);

        //load service status
        settings = AppPreferences.getInstance();
        settings.init(v.getContext());
        boolean serviceStarted = settings.isServiceRunning();
        AppCompatActivity ownerActivity = (AppCompatActivity) getActivity();
        android.support.v7.app.ActionBar toolbar = ownerActivity.getSupportActionBar();

        if (toolbar != null) {
            View mView = toolbar.getCustomView();
            CheckBox checkBox = (CheckBox) mView.findViewById(R.id.ch_status);
            // The box is checked before the listener is attached, so the first state is not
            // written back to the preferences.
            checkBox.setChecked(serviceStarted);
            // Unlike the empty screen, this listener only stores the status and refreshes the
            // notification; the list itself does not change.
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    settings.setServiceStatus(isChecked);
                    NotificationHelper notificationHelper = NotificationHelper.getInstance();
                    notificationHelper.setContext(getContext());
                    notificationHelper.update();
                }
            });
        }

        final FrameLayout hintFrame = (FrameLayout) v.findViewById(R.id.frame_layout_hint_tap_on_photo);
        // The hint stays visible on every new view until its close button turns isShowHints off in
        // the preferences.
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
                getActivity().onSearchRequested();
            }
        });

        // getArguments() must not be null here. A missing "query" key gives null, which is not
        // equal to "" and so is treated as a search query rather than as the full list, both here
        // and in onResume().
        query = getArguments().getString("query");
        if (!"".equals(query)) {
            loadSearchResults(query);
        } else {
            loadRecordings();
            // Only the full-list view runs the storage cleaner, which reports back through
            // onCleaned(). v.getContext() is cast to Activity, so the inflater must carry the
            // activity as its context.
            StorageCleaner cleaner = new StorageCleaner(v.getContext(), (Activity)v.getContext(), this);
            cleaner.clean(true);
        }

        recordList = (RecyclerView) v.findViewById(R.id.recordList);
        // The adapter gets the same recordings and pendingDeletes lists and the search button, so
        // it sees every reload and can queue deletions for onStop().
        adapter = new RecordingAdapter(getActivity(), recordings, pendingDeletes, searchButton);
        LinearLayoutManager llm = new LinearLayoutManager(v.getContext());
        recordList.setLayoutManager(llm);
        recordList.setAdapter(adapter);
        recordList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Positive dy means the list scrolled toward later items. The visibility check
                // keeps a new slide-down animation from starting on every scroll event once the
                // button is gone.
                if (dy > 0 && searchButton.getVisibility() != View.GONE) {
                    Animation anim = AnimationUtils.loadAnimation(v.getContext(), R.anim.move_down);
                    anim.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // Clearing the finished animation detaches it from the button so it
                            // does not affect later drawing.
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
        // This always reloads the full list. adapter is assigned only after clean() is started in
        // onCreateView, so it must be set by the time this callback arrives.
        loadRecordings();
        adapter.notifyDataSetChanged();
    }

    /**
     * Unlike loadRecordings, this has no isAdded() check and always queries the database.
     */
    public void loadSearchResults(String query) {
        RecordsDatabase db = new RecordsDatabase(getActivity().getApplicationContext());
        recordings.clear();
        // The query string is passed to the database as given, with no trimming or checks.
        recordings.addAll(db.searchRecords(query));
        db.close();
    }

    @Override
    public void onActivityCreated (Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onResume () {
        super.onResume();
        // Each onResume() reloads from the database so that changes made elsewhere appear. The query
        // decides between the full list and search results.
        if ("".equals(query)) {
            loadRecordings();
        } else {
            loadSearchResults(query);
        }
        // Notifying after every reload is needed because the list the adapter holds was changed in
        // place.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onStop () {
        super.onStop();
        RecordsDatabase db = new RecordsDatabase(getActivity().getApplicationContext());
        // Each selected record loses its file and its row. The list is then emptied so a later onStop()
        // does not delete them again.
        for (CallRecord r : pendingDeletes) {
            File file = new File(r.getFileName());
            // The database row is removed whether or not the file deletion succeeded.
            file.delete();
            db.deleteRecord(r);
        }
        if (!pendingDeletes.isEmpty()) {
            pendingDeletes.clear();
        }
        db.close();
    }
}
