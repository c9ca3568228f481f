/*
 * Builds a multipart/form-data request body in memory for an Apache HttpClient request. Text
 * fields and streamed files are added as parts to one byte buffer, and each part opens with the
 * instance's boundary line. The closing boundary is never stored in that buffer. Every call that
 * reads the body (content length, content stream, writeTo) builds a fresh copy with the closing
 * boundary appended, so parts can still be added afterwards and the body can be read more than
 * once, as isRepeatable promises.
 */
package dsv.microtransportDelivery.common;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.message.BasicHeader;

public class MultipartEntity implements HttpEntity {

    /**
     * A new random UUID for each instance; the same value must appear in the Content-Type header
     * and in every delimiter.
     */
    private final String mBoundary = UUID.randomUUID().toString();
    private final ByteArrayOutputStream mParts = new ByteArrayOutputStream();

    public void addPart(String name, String value) {
        write("--" + mBoundary + "\r\nContent-Disposition: form-data; name=\"" + name + "\"\r\n\r\n"
                + value + "\r\n");
    }

    /**
     * Copies the stream to its end in 4 KB chunks; the stream is not closed here, so the caller
     * still owns it.
     */
    public void addPart(String name, String fileName, InputStream in) throws IOException {
        write("--" + mBoundary + "\r\nContent-Disposition: form-data; name=\"" + name + "\"; filename=\""
                + fileName + "\"\r\nContent-Type: application/octet-stream\r\n\r\n");
        byte[] buffer = new byte[4096];
        int read;
        while ((read = in.read(buffer)) != -1) {
            mParts.write(buffer, 0, read);
        }
        write("\r\n");
    }

    private void write(String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        mParts.write(bytes, 0, bytes.length);
    }

    private byte[] getBody() {
        // Example: 100 bytes of parts plus a 36-character UUID gives a 42-byte terminator, so both
        // the body and the reported content length are 142 bytes.
        byte[] end = ("--" + mBoundary + "--\r\n").getBytes(StandardCharsets.UTF_8);
        byte[] body = Arrays.copyOf(mParts.toByteArray(), mParts.size() + end.length);
        System.arraycopy(end, 0, body, mParts.size(), end.length);
        return body;
    }

    @Override
    public boolean isRepeatable() {
        return true;
    }

    @Override
    public boolean isChunked() {
        return false;
    }

    @Override
    public long getContentLength() {
        return getBody().length;
    }

    @Override
    public Header getContentType() {
        return new BasicHeader("Content-Type", "multipart/form-data; boundary=" + mBoundary);
    }

    @Override
    public Header getContentEncoding() {
        return null;
    }

    @Override
    public InputStream getContent() {
        return new ByteArrayInputStream(getBody());
    }

    @Override
    public void writeTo(OutputStream out) throws IOException {
        out.write(getBody());
    }

    @Override
    public boolean isStreaming() {
        return false;
    }

    @Override
    public void consumeContent() {
    }
}
