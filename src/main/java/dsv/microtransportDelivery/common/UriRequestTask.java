/*
 * Runs one HTTP request as a Runnable, passes the result and a content-provider match code to a
 * handler, then tells the owning RESTfulContentProvider that the tagged request is finished. The
 * constructor used picks the path. A URL sends a GET through HttpURLConnection and gives the body
 * string to a NewResponseHandler. Otherwise the HttpUriRequest goes through DefaultHttpClient and
 * ResponseHandler. Both paths add JSON headers and credentials read from Global.
 */
package dsv.microtransportDelivery.common;

import android.content.Context;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;

public class UriRequestTask implements Runnable {
    private RESTfulContentProvider mSiteProvider;
    private String mRequestTag;
    private HttpUriRequest mRequest;
    /**
     * Set only by the URL constructor; run() checks it first, so when it is present the
     * HttpUriRequest path is skipped.
     */
    private URL mURL;
    private ResponseHandler mHandler;
    private NewResponseHandler mNewHandler;
    protected Context mAppContext;
    /**
     * Passed unchanged to whichever handler runs; this class never inspects it.
     */
    private int mContentProviderUriMatcher;

    /**
     * Passes no tag and no provider, so run() makes no requestComplete callback, and the match
     * code is 0.
     */
    public UriRequestTask(HttpUriRequest request, ResponseHandler handler, Context context) {
        this(null, null, request, handler, context,0);
    }
    public UriRequestTask(String requestTag, RESTfulContentProvider siteProvider,
                          HttpUriRequest request, ResponseHandler handler, Context context,int contentProviderUriMatcher) {
        this.mRequestTag = requestTag;
        this.mSiteProvider = siteProvider;
        this.mRequest = request;
        this.mHandler = handler;
        this.mAppContext = context;
        this.mContentProviderUriMatcher = contentProviderUriMatcher;
    }
    public UriRequestTask(String requestTag, RESTfulContentProvider siteProvider,
                          URL requestURL, NewResponseHandler handler, Context context,int contentProviderUriMatcher) {
        this.mRequestTag = requestTag;
        this.mSiteProvider = siteProvider;
        this.mURL = requestURL;
        this.mNewHandler = handler;
        this.mAppContext = context;
        this.mContentProviderUriMatcher = contentProviderUriMatcher;
    }
    @Override
    public void run() {
        try {
            if (this.mURL != null) {
                // The handler may get null here, either for an empty body or for any failure
                // inside execute(URL).
                mNewHandler.handleResponseNew(execute(this.mURL), mContentProviderUriMatcher);
                return;
            }
            HttpResponse response = execute(this.mRequest);
            mHandler.handleResponse(
                    response, getUri(),mContentProviderUriMatcher);
        }
        catch (IOException e) {
            // Only IOException is caught, but the finally block below reports completion on every
            // exit, including unchecked exceptions.
            Log.w("", "exception processing asynch request", e);
        }
        finally {
            if (this.mSiteProvider != null) {
                this.mSiteProvider.requestComplete(this.mRequestTag);
            }
        }
    }

    private HttpResponse execute(HttpUriRequest request) throws IOException {
        // setHeader replaces any Accept or Content-type already on the request, while the
        // credential header is appended with addHeader.
        request.setHeader("Accept", "application/json");
        request.setHeader("Content-type", "application/json");
        // When the user type equals AGILITY_USER_TYPE, Authorization is UserId, a colon, then
        // Base64 of the UTF-8 password; NO_WRAP keeps a newline out of the header. For example,
        // user u and password ab give u:YWI=. Any other type sends Global.Token in a Token header.
        if(Global.UserType == Global.AGILITY_USER_TYPE) {
            byte[] data = Global.Password.getBytes("UTF-8");
            String base64 = Base64.encodeToString(data, Base64.NO_WRAP);

            request.addHeader("Authorization", Global.UserId + ":" + base64);
        }
        else{
            request.addHeader("Token",Global.Token);
        }
        // A new client is built for every call.
        DefaultHttpClient httpClient = new DefaultHttpClient();
        return httpClient.execute(request);
    }
    /**
     * Returns the whole body as one string, or null when the body is empty or anything throws
     * after openConnection; the connection is disconnected on every path.
     */
    private String execute(URL  requestURL) throws IOException {
        StringBuilder responseBuffer = new StringBuilder();
        HttpURLConnection conn = (HttpURLConnection) requestURL.openConnection();
        String responseString = null;
        try {
            conn.setRequestMethod("GET");
            if(Global.UserType == Global.AGILITY_USER_TYPE) {
                byte[] data = Global.Password.getBytes("UTF-8");
                String base64 = Base64.encodeToString(data, Base64.NO_WRAP);
                conn.setRequestProperty("Authorization", Global.UserId + ":" + base64);
            }
            else{
                conn.setRequestProperty("Token", Global.Token);
            }
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("Content-type", "application/json");
            conn.setUseCaches(false);

            BufferedReader br;
            // Codes 100 to 399 read the normal stream and all others read the error stream, so a
            // 404 body still reaches the handler as text. A null error stream makes the reader
            // throw, and the catch then returns null.
            if (100 <= conn.getResponseCode() && conn.getResponseCode() <= 399) {
                br = new BufferedReader(new InputStreamReader(conn.getInputStream(), "utf-8"));
            } else {
                br = new BufferedReader(new InputStreamReader(conn.getErrorStream(), "utf-8"));
            }
            String responeLine = br.readLine();
            if (responeLine == null) {
                return null;
            }
            do {
                // Each line is trimmed and joined with no separator, so the lines {, "a": 1 and }
                // become {"a": 1}.
                responseBuffer.append(responeLine.trim());
            } while ((responeLine = br.readLine()) != null);
            responseString = responseBuffer.toString();

        }
        catch (Exception e) {
            return null;
        }
        finally {
            if ( conn != null ){
                try {
                    conn.disconnect();
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return responseString;
    }
    public Uri getUri()
    {
            // Valid only on the HttpUriRequest path; after the URL constructor mRequest is null.
            return Uri.parse(mRequest.getURI().toString());
    }
}
