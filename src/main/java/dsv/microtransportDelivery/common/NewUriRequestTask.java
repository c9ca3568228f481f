/*
 * Runs one authenticated GET and passes the response body, with its URI matcher code, to a
 * NewResponseHandler. Afterwards it tells the RESTfulContentProvider that the request with this
 * tag is finished.
 */
package dsv.microtransportDelivery.common;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Runnable task that fetches a given URL, passing the response to a handler for processing and then returning the
 * lookup value of the request to the {@link RESTfulContentProvider}
 */
public class NewUriRequestTask implements Runnable {

	private URL mURL;
	protected Context mAppContext;
	private String mRequestTag;
	private RESTfulContentProvider mSiteProvider;
	private NewResponseHandler mNewHandler;
	private int mContentProviderUriMatcher;


	public NewUriRequestTask(String requestTag, RESTfulContentProvider provider, URL url, NewResponseHandler newHandler, Context appContext, int contentProviderUriMatcher) {
		mRequestTag = requestTag;
		mSiteProvider = provider;
		mURL = url;
		mNewHandler = newHandler;
		mAppContext = appContext;
		mContentProviderUriMatcher = contentProviderUriMatcher;
	}

	/**
	 * <p>
	 * Open a HTTP connection to the URL and pass the response to the registered {@link NewResponseHandler}
	 * </p>
	 * <p>
	 * Notify the {@link RESTfulContentProvider} once the processing has finished
	 * </p>
	 */
	@Override
	public void run() {
		try {
			String jsonString = execute(mURL);
			// execute returns null for an empty body or any failure, so the handler must accept a
			// null string.
			mNewHandler.handleResponseNew(jsonString, mContentProviderUriMatcher);
		} catch (IOException e) {
			// Reached when openConnection fails, since that call sits outside execute's catch-all,
			// or when the handler throws an IOException.
			Log.w("", "exception processing asynch request",  e);
		} finally {
			// This runs in finally so the provider clears the tag even when fetching or handling
			// fails.
			if (mSiteProvider != null) {
				mSiteProvider.requestComplete(mRequestTag);
			}
		}
	}

	private String execute(URL url) throws IOException {
		HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
		BufferedReader br = null;
		try {
			urlConnection.setRequestMethod("GET");
			// A usable token goes in a Token header. An empty, null or literal "null" token falls
			// back to an Authorization header of the user id, a colon and the Base64 password; for
			// example, UserId u1 with Password abc gives u1:YWJj.
			if (Global.Token != null && !Global.Token.isEmpty() && !Global.Token.equals("null"))
				urlConnection.setRequestProperty("Token", Global.Token);
			else {
				byte[] bytes = Global.Password.getBytes("UTF-8");
				urlConnection.setRequestProperty("Authorization", Global.UserId + ":" + Base64.encodeToString(bytes, Base64.NO_WRAP));
			}
			urlConnection.setRequestProperty("Accept", "application/json");
			urlConnection.setRequestProperty("Content-type", "application/json");
			urlConnection.setUseCaches(false);
			// Statuses 100 to 399 read the normal stream and all others read the error stream, so
			// server error bodies also reach the handler.
			if (100 <= urlConnection.getResponseCode() && urlConnection.getResponseCode() <= 399) {
				br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(),"utf-8"));
			} else {
				br = new BufferedReader(new InputStreamReader(urlConnection.getErrorStream(),"utf-8"));
			}
			StringBuilder sb = new StringBuilder();
			String output;
			// Each line is trimmed and the lines are joined without separators, so a body of "{"
			// and "  \"a\":1 }" becomes {"a":1}. A body with no lines yields null.
			if((output = br.readLine()) != null) {
				do {
					sb.append(output.trim());
				} while ((output = br.readLine()) != null);
			} else {
				return null;
			}
			return sb.toString();

		} catch (Exception e) {
			return null;
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (urlConnection != null) {
				try {
					urlConnection.disconnect();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

	}
}
