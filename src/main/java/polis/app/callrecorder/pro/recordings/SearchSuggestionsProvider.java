package polis.app.callrecorder.pro.recordings;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import polis.app.callrecorder.pro.util.RecordsDatabase;

/**
 * Hands the search dialog its suggestions (res/xml/searchable.xml): the typed text is the last
 * path segment of the uri, matched against contact names and numbers by RecordsDatabase.
 */
public class SearchSuggestionsProvider extends ContentProvider {
    private RecordsDatabase db;

    @Override
    public boolean onCreate() {
        db = new RecordsDatabase(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return db.searchSuggestions(uri);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
