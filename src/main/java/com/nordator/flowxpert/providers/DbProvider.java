/*
 * Serves five SQLite tables (fxfunction, fxfunction_input, fxfunction_output, fxcomposition,
 * fxcomponent) through content URIs, plus a search-suggestion path whose rows come from
 * FXLibrary's function list rather than from the database. Every call first runs its URI through
 * the static UriMatcher; the match code picks the table, and the numeric-id variant adds an _id
 * constraint ahead of the caller's selection. onCreate must run before any other method, because
 * it builds the Db helper that all table operations ask for a writable database. Insert, update
 * and delete notify observers of the URI they were given, and table queries register that URI for
 * notifications, so cursors hear about later writes.
 */
package com.nordator.flowxpert.providers;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.nordator.flowxpert.db.Db;
import com.nordator.flowxpert.db.DbComponent;
import com.nordator.flowxpert.db.DbComposition;
import com.nordator.flowxpert.db.DbFunction;
import com.nordator.flowxpert.db.DbFunctionInput;
import com.nordator.flowxpert.db.DbFunctionOutput;
import com.nordator.flowxpert.dto.FXFunction;
import com.nordator.flowxpert.dto.FXFunctions;
import com.nordator.flowxpert.jni.FXLibrary;
import com.nordator.flowxpert.utils.Constants;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

/**
 * All public methods except the static URI builders are synchronized on this instance, so
 * concurrent callers reach the shared Db helper one at a time.
 */
public class DbProvider extends ContentProvider {

    // Used for the UriMatcher
    private static final int SEARCH = 1;

    /**
     * The authority is the host of every URI built below and the one the matcher checks, so
     * changing it changes all public URIs at once.
     */
    private static final String AUTHORITY = "com.nordator.flowxpert.contentprovider";

    private static final String BASE_PATH = "flowxpert";
    /**
     * This is the path segment the Android search framework uses for suggestion queries; the typed
     * query follows it as one more segment.
     */
    private static final String SEARCH_PATH = "search_suggest_query";
    private static final String FUNCTION_PATH = "functions";
    private static final String FUNCTION_INPUT_PATH = "function_inputs";
    private static final String FUNCTION_OUTPUT_PATH = "function_outputs";
    private static final String COMPOSITION_PATH = "compositions";
    private static final String COMPONENT_PATH = "components";

    /**
     * Public table URIs; callers that need a single row append an id with the generateUriFor...
     * helpers below.
     */
    public static final Uri FUNCTION_URI = Uri.parse("content://" + AUTHORITY + "/" + BASE_PATH + "/"+FUNCTION_PATH);
    public static final Uri FUNCTION_INPUT_URI = Uri.parse("content://" + AUTHORITY + "/" + BASE_PATH + "/"+FUNCTION_INPUT_PATH);
    public static final Uri FUNCTION_OUTPUT_URI = Uri.parse("content://" + AUTHORITY + "/" + BASE_PATH + "/"+FUNCTION_OUTPUT_PATH);
    public static final Uri COMPOSITION_URI = Uri.parse("content://" + AUTHORITY + "/" + BASE_PATH + "/"+COMPOSITION_PATH);
    public static final Uri COMPONENT_URI = Uri.parse("content://" + AUTHORITY + "/" + BASE_PATH + "/"+COMPONENT_PATH);

    /**
     * Null until onCreate runs.
     */
    private Db database;

    /**
     * Each table has one match code for the whole table and the next number for a single row; only
     * distinctness matters to the matcher.
     */
    private static final int FUNCTION = 10;
    private static final int FUNCTION_ID = 11;

    private static final int FUNCTION_INPUT = 20;
    private static final int FUNCTION_INPUT_ID = 21;

    private static final int FUNCTION_OUTPUT = 30;
    private static final int FUNCTION_OUTPUT_ID = 31;

    private static final int COMPOSITION = 40;
    private static final int COMPOSITION_ID = 41;

    private static final int COMPONENT = 50;
    private static final int COMPONENT_ID = 51;

    /**
     * Unregistered paths match as NO_MATCH, which reaches the default branch of each switch and
     * throws IllegalArgumentException.
     */
    private static final UriMatcher sURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        // The bare search path also maps to SEARCH; then getLastPathSegment returns
        // "search_suggest_query" itself, and query filters by that text.
        sURIMatcher.addURI(AUTHORITY, BASE_PATH + "/" + SEARCH_PATH, SEARCH);
        // "*" matches exactly one segment of any text, which is where the query text arrives.
        sURIMatcher.addURI(AUTHORITY, BASE_PATH + "/" + SEARCH_PATH + "/*", SEARCH);
        sURIMatcher.addURI(AUTHORITY, BASE_PATH + "/" + SEARCH_PATH+"/****", SEARCH);
        sURIMatcher.addURI(AUTHORITY, BASE_PATH + "/" + SEARCH_PATH+"/*?limit=#", SEARCH);

        sURIMatcher.addURI(AUTHORITY, BASE_PATH + "/" + FUNCTION_PATH, FUNCTION);
        // "#" matches only digits, so the id segment that query, delete and update splice into an
        // "_id=" clause is always numeric.
        sURIMatcher.addURI(AUTHORITY, BASE_PATH + "/" + FUNCTION_PATH + "/#", FUNCTION_ID);

        sURIMatcher.addURI(AUTHORITY, BASE_PATH + "/" + FUNCTION_INPUT_PATH, FUNCTION_INPUT);
        sURIMatcher.addURI(AUTHORITY, BASE_PATH + "/" + FUNCTION_INPUT_PATH + "/#", FUNCTION_INPUT_ID);

        sURIMatcher.addURI(AUTHORITY, BASE_PATH + "/" + FUNCTION_OUTPUT_PATH, FUNCTION_OUTPUT);
        sURIMatcher.addURI(AUTHORITY, BASE_PATH + "/" + FUNCTION_OUTPUT_PATH + "/#", FUNCTION_OUTPUT_ID);

        sURIMatcher.addURI(AUTHORITY, BASE_PATH + "/" + COMPOSITION_PATH, COMPOSITION);
        sURIMatcher.addURI(AUTHORITY, BASE_PATH + "/" + COMPOSITION_PATH + "/#", COMPOSITION_ID);

        sURIMatcher.addURI(AUTHORITY, BASE_PATH + "/" + COMPONENT_PATH, COMPONENT);
        sURIMatcher.addURI(AUTHORITY, BASE_PATH + "/" + COMPONENT_PATH + "/#", COMPONENT_ID);
    }

    /**
     * No database is opened here; each operation asks the helper for a writable database when it
     * runs. Returning true reports that the provider loaded.
     */
    @Override
    public boolean onCreate() {
        database = new Db(getContext());
        return true;
    }


    /**
     * For example, generateUriForFunctionWithId(5) gives .../flowxpert/functions/5, which matches
     * FUNCTION_ID.
     */
    public static Uri generateUriForFunctionWithId(long id) {
        return ContentUris.withAppendedId(FUNCTION_URI, id);
    }
    public static Uri generateUriForFunctionInputWithId(long id) {
        return ContentUris.withAppendedId(FUNCTION_INPUT_URI, id);
    }
    public static Uri generateUriForFunctionOutputWithId(long id) {
        return ContentUris.withAppendedId(FUNCTION_OUTPUT_URI, id);
    }
    public static Uri generateUriForCompositionWithId(long id) {
        return ContentUris.withAppendedId(COMPOSITION_URI, id);
    }
    public static Uri generateUriForComponentWithId(long id) {
        return ContentUris.withAppendedId(COMPONENT_URI, id);
    }

    /**
     * Query data (retrieving)
     */
    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

        // Using SQLiteQueryBuilder instead of query() method
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();

        // The match code decides both the table and whether the last segment is an id.
        int uriType = sURIMatcher.match(uri);
        Cursor cursor = null;
        switch (uriType) {
            case SEARCH:

                // Search results are built in memory, not read from SQLite, so projection,
                // selection and sortOrder are ignored on this path.
                FXFunctions f = null;
                String searchquery = uri.getLastPathSegment().toLowerCase(Locale.ENGLISH);
                // Every function is loaded with Constants.UNIT_UNDEFINED and then narrowed by
                // filter on each call.
                f = FXLibrary.get().getAllFunctions(Constants.UNIT_UNDEFINED);
                List<FXFunction> results = f.filter(searchquery);

                // If nothing matches, cursor stays null and query returns null rather than an
                // empty cursor.
                if (!results.isEmpty()){
                    // The 1 is only the initial capacity; the cursor grows as rows are added.
                    MatrixCursor matrixCursor = new MatrixCursor(SEARCH_SUGGEST_COLUMNS,1);
                    // The counter supplies the _id column in result order, so three matches get
                    // _id values 1, 2 and 3. Each row's four values follow SEARCH_SUGGEST_COLUMNS:
                    // short name as text 1, description as text 2, and full name as intent extra
                    // data.
                    int counter = 1;
                    for(FXFunction r : results){
                        matrixCursor.addRow(new String[] {
                                counter+"",
                                r.getShortName(),
                                r.getDescription(),
                                r.getFullName()});
                        counter += 1;
                    }
                    matrixCursor.setNotificationUri(getContext().getContentResolver(),uri);
                    cursor = matrixCursor;
                }
                break;
            // No break here: after adding the _id constraint, control falls through to FUNCTION,
            // which sets the table and runs the query. SQLiteQueryBuilder ANDs this clause with
            // the caller's selection.
            case FUNCTION_ID:
                // Adding the ID to the original query
                queryBuilder.appendWhere("_id="+uri.getLastPathSegment());
            case FUNCTION:
                // Check if the caller has requested a column which does not exists
                checkColumns(projection, DbFunction.getProjection());
                // Set the table
                queryBuilder.setTables("fxfunction");

                // A writable database is used even for reads, the same as in every other table
                // branch.
                SQLiteDatabase functionDb = database.getWritableDatabase();
                cursor = queryBuilder.query(functionDb, projection,
                        selection, selectionArgs, null, null, sortOrder);
                // Registering the request URI lets observers receive the notifyChange calls that
                // insert, update and delete make on matching URIs.
                cursor.setNotificationUri(getContext().getContentResolver(),uri);
                break;
            // Same fall-through pattern as FUNCTION_ID, applied to fxfunction_input.
            case FUNCTION_INPUT_ID:
                // Adding the ID to the original query
                queryBuilder.appendWhere("_id="+uri.getLastPathSegment());
            case FUNCTION_INPUT:
                // Check if the caller has requested a column which does not exists
                checkColumns(projection, DbFunctionInput.getProjection());
                // Set the table
                queryBuilder.setTables("fxfunction_input");

                SQLiteDatabase functionInputDb = database.getWritableDatabase();
                cursor = queryBuilder.query(functionInputDb, projection,
                        selection, selectionArgs, null, null, sortOrder);
                cursor.setNotificationUri(getContext().getContentResolver(),uri);
                break;
            // Same fall-through pattern, applied to fxfunction_output.
            case FUNCTION_OUTPUT_ID:
                // Adding the ID to the original query
                queryBuilder.appendWhere("_id="+uri.getLastPathSegment());
            case FUNCTION_OUTPUT:
                // Check if the caller has requested a column which does not exists
                checkColumns(projection, DbFunctionOutput.getProjection());
                // Set the table
                queryBuilder.setTables("fxfunction_output");

                SQLiteDatabase functionOutputDb = database.getWritableDatabase();
                cursor = queryBuilder.query(functionOutputDb, projection,
                        selection, selectionArgs, null, null, sortOrder);
                cursor.setNotificationUri(getContext().getContentResolver(),uri);
                break;
            // Same fall-through pattern, applied to fxcomposition.
            case COMPOSITION_ID:
                // Adding the ID to the original query
                queryBuilder.appendWhere("_id="+uri.getLastPathSegment());
            case COMPOSITION:
                // Check if the caller has requested a column which does not exists
                checkColumns(projection, DbComposition.getProjection());
                // Set the table
                queryBuilder.setTables("fxcomposition");

                SQLiteDatabase compositionDb = database.getWritableDatabase();
                cursor = queryBuilder.query(compositionDb, projection,
                        selection, selectionArgs, null, null, sortOrder);
                cursor.setNotificationUri(getContext().getContentResolver(),uri);
                break;
            // Same fall-through pattern, applied to fxcomponent.
            case COMPONENT_ID:
                // Adding the ID to the original query
                queryBuilder.appendWhere("_id="+uri.getLastPathSegment());
            case COMPONENT:
                // Check if the caller has requested a column which does not exists
                checkColumns(projection, DbComponent.getProjection());
                // Set the table
                queryBuilder.setTables("fxcomponent");


                SQLiteDatabase componentDb = database.getWritableDatabase();
                cursor = queryBuilder.query(componentDb, projection,
                        selection, selectionArgs, null, null, sortOrder);
                cursor.setNotificationUri(getContext().getContentResolver(),uri);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        return cursor;
    }

    @Override
    public synchronized String getType(Uri uri) {
        // Returns null for every URI, so no MIME type is reported for any route.
        return null;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        // Only whole-table URIs are accepted; an id URI such as .../functions/5 reaches the
        // default branch and throws.
        int uriType = sURIMatcher.match(uri);
        SQLiteDatabase sqlDB = database.getWritableDatabase();
        long id = 0;
        switch (uriType) {
            case FUNCTION:
                // SQLiteDatabase.insert returns the new row id, or -1 if the row could not be
                // inserted; that value is appended unchanged below.
                id = sqlDB.insert("fxfunction", null, values);
                break;
            case FUNCTION_INPUT:
                id = sqlDB.insert("fxfunction_input", null, values);
                break;
            case FUNCTION_OUTPUT:
                id = sqlDB.insert("fxfunction_output", null, values);
                break;
            case COMPOSITION:
                id = sqlDB.insert("fxcomposition", null, values);
                break;
            case COMPONENT:
                id = sqlDB.insert("fxcomponent", null, values);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        // Observers of the table URI are told about the change before the new row's URI is
        // returned.
        getContext().getContentResolver().notifyChange(uri, null);
        // The returned Uri is the table's Uri with the new row's id appended.
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        int uriType = sURIMatcher.match(uri);
        SQLiteDatabase sqlDB = database.getWritableDatabase();
        int rowsDeleted = 0;
        // Both locals are set in every branch that does not throw, which Java requires before
        // their use after the switch.
        String idStr,table;

        switch (uriType) {
            case FUNCTION_ID:
                idStr = uri.getLastPathSegment();
                table = "fxfunction";
                // With no caller selection, the id alone limits the delete. Otherwise the two are
                // ANDed; for example, id 7 with "name=?" becomes "_id=7 and name=?", and
                // selectionArgs still fill the caller's placeholders.
                if (TextUtils.isEmpty(selection)) {
                    selection = "_id=" + idStr;
                } else {
                    selection = "_id=" + idStr + " and " + selection;
                }
                break;
            // A table URI passes the caller's selection unchanged; a null selection makes
            // SQLiteDatabase.delete remove every row in the table.
            case FUNCTION:
                table = "fxfunction";
                break;
            case FUNCTION_INPUT_ID:
                idStr = uri.getLastPathSegment();
                table = "fxfunction_input";
                if (TextUtils.isEmpty(selection)) {
                    selection = "_id=" + idStr;
                } else {
                    selection = "_id=" + idStr + " and " + selection;
                }
                break;
            case FUNCTION_INPUT:
                table = "fxfunction_input";
                break;
            case FUNCTION_OUTPUT_ID:
                idStr = uri.getLastPathSegment();
                table = "fxfunction_output";
                if (TextUtils.isEmpty(selection)) {
                    selection = "_id=" + idStr;
                } else {
                    selection = "_id=" + idStr + " and " + selection;
                }
                break;
            case FUNCTION_OUTPUT:
                table = "fxfunction_output";
                break;
            case COMPOSITION_ID:
                idStr = uri.getLastPathSegment();
                table = "fxcomposition";

                if (TextUtils.isEmpty(selection)) {
                    selection = "_id=" + idStr;
                } else {
                    selection = "_id=" + idStr + " and " + selection;
                }
                break;
            case COMPOSITION:
                table = "fxcomposition";
                break;
            case COMPONENT_ID:
                idStr = uri.getLastPathSegment();
                table = "fxcomponent";

                if (TextUtils.isEmpty(selection)) {
                    selection = "_id=" + idStr;
                } else {
                    selection = "_id=" + idStr + " and " + selection;
                }
                break;
            case COMPONENT:
                table = "fxcomponent";
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        // Returns the number of rows removed, which is 0 when the id or selection matches nothing.
        rowsDeleted = sqlDB.delete(table, selection, selectionArgs);
        // The notification goes to the URI as given, so an id URI notifies that single-row URI.
        getContext().getContentResolver().notifyChange(uri, null);
        return rowsDeleted;
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection,
                                   String[] selectionArgs) {

        int uriType = sURIMatcher.match(uri);
        SQLiteDatabase sqlDB = database.getWritableDatabase();
        int rowsUpdated = 0;
        // Routing mirrors delete: table URIs use the caller's selection as is, and id URIs add an
        // _id constraint.
        switch (uriType) {
            case FUNCTION:
                rowsUpdated = sqlDB.update("fxfunction", values, selection, selectionArgs);
                break;
            case FUNCTION_ID:
                String functionId = uri.getLastPathSegment();
                // When selection is empty, selectionArgs are dropped and null is passed, because
                // the plain "_id=" clause has no placeholders.
                if (TextUtils.isEmpty(selection)) {
                    rowsUpdated = sqlDB.update("fxfunction", values,
                            "_id=" + functionId, null);
                } else {
                    // The id clause comes first and the caller's selection follows after "and", so
                    // selectionArgs line up only with the caller's placeholders.
                    rowsUpdated = sqlDB.update("fxfunction", values,
                            "_id=" + functionId + " and " + selection, selectionArgs);
                }
                break;
            case FUNCTION_INPUT:
                rowsUpdated = sqlDB.update("fxfunction_input", values, selection, selectionArgs);
                break;
            case FUNCTION_INPUT_ID:
                String functionInputId = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)) {
                    rowsUpdated = sqlDB.update("fxfunction_input", values,
                            "_id=" + functionInputId, null);
                } else {
                    rowsUpdated = sqlDB.update("fxfunction_input", values,
                            "_id=" + functionInputId + " and " + selection, selectionArgs);
                }
                break;
            case FUNCTION_OUTPUT:
                rowsUpdated = sqlDB.update("fxfunction_output", values, selection, selectionArgs);
                break;
            case FUNCTION_OUTPUT_ID:
                String functionOutputId = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)) {
                    rowsUpdated = sqlDB.update("fxfunction_output", values,
                            "_id=" + functionOutputId, null);
                } else {
                    rowsUpdated = sqlDB.update("fxfunction_output", values,
                            "_id=" + functionOutputId + " and " + selection, selectionArgs);
                }
                break;
            case COMPOSITION:
                rowsUpdated = sqlDB.update("fxcomposition",
                        values,
                        selection,
                        selectionArgs);
                break;
            case COMPOSITION_ID:
                String compositionId = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)) {
                    rowsUpdated = sqlDB.update("fxcomposition", values,
                            "_id=" + compositionId, null);
                } else {
                    rowsUpdated = sqlDB.update("fxcomposition", values,
                            "_id=" + compositionId + " and "
                                    + selection, selectionArgs);
                }
                break;
            case COMPONENT:
                rowsUpdated = sqlDB.update("fxcomponent", values, selection, selectionArgs);
                break;
            case COMPONENT_ID:
                String componentId = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)) {
                    rowsUpdated = sqlDB.update("fxcomponent", values,
                            "_id=" + componentId, null);
                } else {
                    rowsUpdated = sqlDB.update("fxcomponent", values,
                            "_id=" + componentId + " and " + selection, selectionArgs);
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        // Observers are notified even when rowsUpdated is 0.
        getContext().getContentResolver().notifyChange(uri, null);
        return rowsUpdated;
    }

    /**
     * A null projection passes unchecked, meaning all columns. Otherwise every requested name must
     * appear in available; duplicate names collapse in the sets. For example, {"_id", "foo"}
     * against a list without "foo" throws IllegalArgumentException before any SQL runs.
     */
    private synchronized void checkColumns(String[] projection, String[] available) {
        if (projection != null) {
            HashSet<String> requestedColumns = new HashSet<String>(Arrays.asList(projection));
            HashSet<String> availableColumns = new HashSet<String>(Arrays.asList(available));
            // Check if all columns are available
            if (!availableColumns.containsAll(requestedColumns)) {
                throw new IllegalArgumentException("Unknown columns in projection");
            }
        }
    }

    // Used for returning something to
    // android.app.SearchManager
    private static final String[] SEARCH_SUGGEST_COLUMNS = { BaseColumns._ID,
            SearchManager.SUGGEST_COLUMN_TEXT_1, SearchManager.SUGGEST_COLUMN_TEXT_2,
            SearchManager.SUGGEST_COLUMN_INTENT_EXTRA_DATA };
}
