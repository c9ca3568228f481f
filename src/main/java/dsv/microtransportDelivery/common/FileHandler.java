/*
 * Saves the body of an HTTP response to a file named by the id under the cache directory. This is
 * the same cacheDir/id path that FileHandlerFactory.getFile and delete look up.
 */
package dsv.microtransportDelivery.common;

import android.net.Uri;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;

public class FileHandler implements ResponseHandler {

    private String mCacheDir;
    private String mId;

    public FileHandler(String cacheDir, String id) {
        mCacheDir = cacheDir;
        mId = id;
    }

    public String getFileName(String id) {
        return mCacheDir + "/" + id;
    }

    public void handleResponse(HttpResponse response, Uri contentUri) throws IOException {
        InputStream is = null;
        FileOutputStream fileWriter = null;
        String location = getFileName(mId);
        try {
            is = response.getEntity().getContent();
            fileWriter = new FileOutputStream(location);
            byte[] b = new byte[256];
            int read;
            // Copies in 256-byte chunks until read returns -1 at the end of the stream, replacing
            // any existing file at that location.
            do {
                read = is.read(b);
                if (read >= 0) {
                    fileWriter.write(b, 0, read);
                }
            } while (read >= 0);
        } finally {
            // Closing happens in finally, so a failed read or write still releases the input
            // stream and the file.
            if (is != null) is.close();
            if (fileWriter != null) fileWriter.close();
        }
    }

    @Override
    public void handleResponse(HttpResponse response, Uri contentUri, int uriMatcherCode) throws IOException {

    }
}
