/*
 * Builds a multipart request body whose serialisation reports progress. addPart records the length
 * of a FileBody added under the name "file", and writeTo wraps the target stream in a
 * CountingOutputStream that uses this length as its total. Parts must be added before writeTo, or
 * the total stays 0.
 */
package com.samsung.android.scloud.backup.core.network;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.FileBody;

public class CustomMultiPartEntity extends MultipartEntity {

    private final NetworkUtil.PDMProgressListener listener;
    private static final String FILE_MULTIPART = "file";
    private long size;

    public CustomMultiPartEntity(final NetworkUtil.PDMProgressListener listener) {
        super();
        this.listener = listener;
    }

    public CustomMultiPartEntity(final HttpMultipartMode mode,
            final NetworkUtil.PDMProgressListener listener) {
        super(mode);
        this.listener = listener;
    }

    public CustomMultiPartEntity(final HttpMultipartMode mode, final String boundary,
            final Charset charset, final NetworkUtil.PDMProgressListener listener) {
        super(mode, boundary, charset);
        this.listener = listener;
    }

    @Override
    public void writeTo(final OutputStream outstream) throws IOException {
        // A new counter is made for each call, so the count restarts at 0 on every write. It also
        // counts boundaries and any other parts, so it can end above the file-only total.
        super.writeTo(new CountingOutputStream(this.size, outstream, this.listener));
    }

    @Override
    public void addPart(String name, ContentBody contentBody) {
        super.addPart(name, contentBody);

        if (FILE_MULTIPART.equals(name)) {
            if (contentBody instanceof FileBody) {
                // If a second "file" FileBody is added, its length replaces the earlier one.
                this.size = contentBody.getContentLength();
            }
        }

    }
}
