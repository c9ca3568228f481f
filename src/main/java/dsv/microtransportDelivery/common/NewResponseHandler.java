package dsv.microtransportDelivery.common;

import java.io.IOException;

/**
 * Interface for handling HTTP responses.
 *
 */
public interface NewResponseHandler {

	/**
	 * Handle the HTTP response.
	 * 
	 * @param json the response body
	 * @param uriMatcherCode the content provider URI matcher code
	 */
	void handleResponseNew(String json, int uriMatcherCode) throws IOException;

}
