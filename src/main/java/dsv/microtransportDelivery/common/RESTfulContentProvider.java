/*
 * Base for content providers that fetch data over HTTP on background threads, keyed by a request
 * tag. asyncNewQueryRequest records the tag in a shared set and starts one thread for each new
 * tag. A repeated tag is silently dropped until requestComplete removes it, so each request must
 * end with that call or its tag stays blocked.
 */
package dsv.microtransportDelivery.common;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;

public abstract class RESTfulContentProvider extends ContentProvider {

    protected FileHandlerFactory mFileHandlerFactory;
    private final Set<String> mRequestsInProgress = new HashSet<>();

    public RESTfulContentProvider(FileHandlerFactory fileHandlerFactory) {
        mFileHandlerFactory = fileHandlerFactory;
    }

    public abstract SQLiteDatabase getDatabase();

    public abstract Uri insert(Uri uri, ContentValues values, SQLiteDatabase database);

    protected abstract ResponseHandler newResponseHandler(String requestTag);

    protected abstract NewResponseHandler newResponseHandlerNew(String requestTag);

    public abstract int getUriMatcher(Uri uri);

    protected void asyncNewQueryRequest(String requestTag, String url, int uriMatcherCode) throws MalformedURLException {
        // Parsing the URL first means a malformed URL throws before the tag is recorded, so it
        // cannot block later requests.
        URL requestUrl = new URL(url);
        // Both methods lock the set, so adding and removing tags from different threads stays
        // consistent.
        synchronized (mRequestsInProgress) {
            if (!mRequestsInProgress.add(requestTag)) {
                return;
            }
        }
        new Thread(new NewUriRequestTask(requestTag, this, requestUrl,
                newResponseHandlerNew(requestTag), getContext(), uriMatcherCode)).start();
    }

    public void requestComplete(String requestTag) {
        synchronized (mRequestsInProgress) {
            mRequestsInProgress.remove(requestTag);
        }
    }
}
