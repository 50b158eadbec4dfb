/*
 * Reports upload progress for a streamed request body: writeTo wraps the destination in a
 * CountingOutputStream built from the length given to the constructor and from the listener, and
 * the inherited copy from the input stream then runs through that wrapper.
 */
package com.samsung.android.scloud.backup.core.network;

import org.apache.http.entity.InputStreamEntity;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * An InputStreamEntity that reports each write to the listener while it is sent, as
 * CountingOutputStream does for multipart bodies.
 */
public class CountingInputStreamEntity extends InputStreamEntity {

    private final NetworkUtil.PDMProgressListener listener;

    public CountingInputStreamEntity(InputStream inputStream, long length, NetworkUtil.PDMProgressListener listener) {
        super(inputStream, length);
        this.listener = listener;
    }

    @Override
    public void writeTo(OutputStream outstream) throws IOException {
        super.writeTo(new CountingOutputStream(getContentLength(), outstream, listener));
    }
}
