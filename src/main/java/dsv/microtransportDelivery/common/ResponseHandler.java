/*
 * Interface for handling an Apache HTTP response; it receives the response, the request Uri and a
 * matcher code.
 */
package dsv.microtransportDelivery.common;

import android.net.Uri;

import java.io.IOException;

import org.apache.http.HttpResponse;

public interface ResponseHandler 
{
	public void handleResponse(HttpResponse response, Uri requestUri,int uriMatcherCode) throws IOException;
}
