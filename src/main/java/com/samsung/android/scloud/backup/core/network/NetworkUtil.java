/*
 * Static HTTP helper built on Apache HttpClient that sends GET, DELETE, POST, PUT and multipart
 * requests over one shared thread-safe connection pool. Every request gets the app-id header and,
 * while it runs, is registered under a caller-chosen key, so cancelRequestes can abort all
 * in-flight requests for that key from another thread. Callers pass the returned HttpResponse to
 * one of the extractResponse overloads. That call checks the status, hands the body to a string,
 * JSON or stream handler, and then releases the entity. Failures surface as BNRException with a
 * result code.
 */
package com.samsung.android.scloud.backup.core.network;

import android.os.Build;

import com.samsung.android.scloud.backup.common.BNRException;
import com.samsung.android.scloud.backup.common.BackupConstants;
import com.samsung.android.scloud.backup.util.LOG;
import com.samsung.android.scloud.backup.util.UriTool;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentMap;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class NetworkUtil {
    private static final String TAG = "NetworkUtil";

    /**
     * Maps each caller key to the requests currently executing under it. executeRequest adds an
     * entry before execute and removes it afterwards, and cancelRequestes drains it.
     */
    private static final ConcurrentMap<String, ConcurrentLinkedQueue<HttpUriRequest>> REQUEST_MAP =
            new ConcurrentHashMap<String, ConcurrentLinkedQueue<HttpUriRequest>>();
    /**
     * Built once at class load from the device model and build display string, and sent as the
     * User-Agent on every request through HTTP_PARAMS.
     */
    private static final String USER_AGENT = Build.MODEL + "; " + Build.DISPLAY + "; " + "DataBackup=3.4.6.KK_APP";
    private static final String APP_ID = "YOUR_APP_ID";
    /**
     * Added to each request in executeRequest together with APP_ID.
     */
    private static final String APP_ID_HEADER = "x-sc-appid";
    /**
     * In milliseconds, used both as the connect timeout and as the socket read timeout.
     */
    private static final int CONNECTION_TIMEOUT = 60000;
    /**
     * 524288 bytes is 512 × 1024, that is 512 KiB per socket buffer.
     */
    private static final int SOCKET_BUFFER_SIZE = 524288;
    public static final HttpParams HTTP_PARAMS;
    /**
     * Shared by all calls. executeRequest creates a new DefaultHttpClient for each request over
     * this manager, so connections are pooled across requests and threads.
     */
    public static final ThreadSafeClientConnManager HTTP_CONNECTION_MANAGER;
    public static final String CONTENT_OCTET_STREAM = "application/octet-stream";
    public static final String CONTENT_TYPE_JSON = "application/json;Charset=utf-8";

    /**
     * Only called with status 200 or 400 and the whole body read as a string.
     */
    public interface StringResponseHandler {
        void handleResponse(final int statusCode, final String response);
    }

    /**
     * The stream is valid only until handleResponse returns, because extractResponse consumes the
     * entity afterwards. The handler must read everything it needs synchronously. The length comes
     * from HttpEntity and is negative when the server sends none.
     */
    public interface FileResponseHandler {
        void handleResponse(final String name, final long contentLength, final InputStream contentStream);
    }

    /**
     * bytes is the size of the current write, transferred is the running sum and total is the
     * value fixed when counting began.
     */
    public interface PDMProgressListener {
        void transferred(long bytes, long transferred, long total);
    }

    static {
        HttpParams httpParams = new BasicHttpParams();

        HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(httpParams, "UTF-8");
        HttpProtocolParams.setUserAgent(httpParams, USER_AGENT);

        HttpConnectionParams.setConnectionTimeout(httpParams, CONNECTION_TIMEOUT);
        HttpConnectionParams.setSoTimeout(httpParams, CONNECTION_TIMEOUT);
        HttpConnectionParams.setSocketBufferSize(httpParams, SOCKET_BUFFER_SIZE);

        HttpConnectionParams.setStaleCheckingEnabled(httpParams, false);
        // The later call wins, so stale checking ends enabled and a pooled connection is probed
        // before it is reused.
        HttpConnectionParams.setStaleCheckingEnabled(httpParams, true);

        // Don't handle redirects -- return them to the caller
        HttpClientParams.setRedirecting(httpParams, false);

        // Turns off Expect: 100-continue, so request bodies are sent at once without waiting for
        // an interim response.
        httpParams.setParameter("http.protocol.expect-continue", false);

        HTTP_PARAMS = httpParams;

        // Set params and schemes
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

        // Must run after HTTP_PARAMS is assigned, since the manager takes those params.
        HTTP_CONNECTION_MANAGER = new ThreadSafeClientConnManager(HTTP_PARAMS, schemeRegistry);
    }

    /**
     * Unlike the post overloads, parameters is always passed to UriTool, even when null.
     */
    public static HttpResponse delete(final String key, final String requestUrl,
                                      final Map<String, String> parameters) {
        String url = UriTool.addUrlParameters(requestUrl, parameters);
        HttpDelete httpDeleteRequest = new HttpDelete(url);
        return executeRequest(key, httpDeleteRequest);
    }

    public static HttpResponse get(final String key, final String requestUrl,
            final Map<String, String> parameters) {
        String url = UriTool.addUrlParameters(requestUrl, parameters);
        HttpGet httpGetRequest = new HttpGet(url);

        return executeRequest(key, httpGetRequest);
    }

    /**
     * A null payload sends a POST with no body, and null parameters leave the URL unchanged. The
     * payload is encoded as UTF-8, and contentType becomes the entity's Content-Type.
     */
    public static HttpResponse post(final String key, final String requestUrl, final String payload,
            final Map<String, String> parameters, final String contentType) {
        LOG.i(TAG, "post - " + requestUrl + "\nPayload : " + payload);

        String url = requestUrl;
        if (parameters != null) {
            url = UriTool.addUrlParameters(requestUrl, parameters);
        }
        HttpPost httpPostRequest = new HttpPost(url);

        if (payload != null) {
            try {
                StringEntity postEntity = new StringEntity(payload, "UTF-8");
                postEntity.setContentType(contentType);
                httpPostRequest.setEntity(postEntity);
            } catch (java.nio.charset.UnsupportedCharsetException unsupportedEncodingException) {
                LOG.d(TAG, "post err url : " + url);
                LOG.e(TAG, "post err url", unsupportedEncodingException);
                // Wrapped as FAIL_HTTP, so callers see the same result code as for a network
                // failure.
                throw new BNRException(BackupConstants.ResultCode.FAIL_HTTP, unsupportedEncodingException);
            }
        }

        return executeRequest(key, httpPostRequest);
    }

    /**
     * payloadSize is only logged. The length that goes on the wire is whatever the
     * InputStreamEntity reports.
     */
    public static HttpResponse post(final String key, final String requestUrl,
            final InputStreamEntity payload, final long payloadSize, final Map<String, String> parameters) {
        LOG.i(TAG, "post - " + requestUrl + "\nPayload : Stream - " + payload + ", Size - " + payloadSize);
        String URLWithParam = requestUrl;
        if (parameters != null) {
            URLWithParam = UriTool.addUrlParameters(requestUrl, parameters);
        }
        HttpPost httpPostRequest = new HttpPost(URLWithParam);
        if (payload != null) {
            httpPostRequest.setEntity(payload);
        }

        return executeRequest(key, httpPostRequest);
    }

    /**
     * Same as the stream POST above, but it sends an HTTP PUT.
     */
    public static HttpResponse put(final String key, final String requestUrl,
            final InputStreamEntity payload, final long payloadSize, final Map<String, String> parameters) {
        LOG.i(TAG, "post - " + requestUrl + "\nPayload : Stream - " + payload + ", Size - " + payloadSize);
        String URLWithParam = requestUrl;

        if (parameters != null) {
            URLWithParam = UriTool.addUrlParameters(requestUrl, parameters);
        }

        HttpPut httpPutRequest = new HttpPut(URLWithParam);
        if (payload != null) {
            httpPutRequest.setEntity(payload);
        }

        return executeRequest(key, httpPutRequest);
    }

    /**
     * payload must not be null, because its length is read for the log line. When it is a
     * CustomMultiPartEntity, its body is written through a CountingOutputStream during execute, so
     * the listener sees upload progress.
     */
    public static HttpResponse postMultiPart(final String key, final String requestUrl,
            final MultipartEntity payload, final Map<String, String> parameters) {
        LOG.i(TAG, "postMultiPart - " + requestUrl + "\nPayload : MultipartEntity, Size - " + payload.getContentLength());

        String URLWithParam = requestUrl;

        if (parameters != null) {
            URLWithParam = UriTool.addUrlParameters(requestUrl, parameters);
        }

        HttpPost httpPostRequest = new HttpPost(URLWithParam);
        httpPostRequest.setEntity(payload);
        return executeRequest(key, httpPostRequest);
    }

    public static HttpResponse postMultiPart(final String key, final String requestUrl, final MultipartEntity payload) {
        return postMultiPart(key, requestUrl, payload, null);
    }

    /**
     * Resolves to the four-argument String overload, so it sends a POST with no body and no query
     * parameters.
     */
    public static HttpResponse post(final String key, final String requestUrl) {
        return post(key, requestUrl, null, null);
    }

    public static HttpResponse post(final String key, final String requestUrl, final String payload, final String contentType) {
        return post(key, requestUrl, payload, null, contentType);
    }

    /**
     * Tags the request, registers it under key, runs it on a new client over the shared pool and
     * returns the response unread. The caller must release the entity, which the extractResponse
     * methods do.
     */
    private static HttpResponse executeRequest(final String key, final HttpUriRequest request) {
        HttpResponse response = null;
        try {
            request.addHeader(APP_ID_HEADER, APP_ID);
            LOG.d(TAG, request.hashCode() + " : " + request.getURI());

            DefaultHttpClient httpClient = new DefaultHttpClient(HTTP_CONNECTION_MANAGER, HTTP_PARAMS);
            // putIfAbsent followed by get makes threads that share a key use one queue, whichever
            // thread creates it first.
            REQUEST_MAP.putIfAbsent(key, new ConcurrentLinkedQueue<HttpUriRequest>());
            REQUEST_MAP.get(key).add(request);
            response = httpClient.execute(request);
            LOG.d(TAG, request.hashCode() + " : " + response.getStatusLine());
        } catch (Exception e) {
            LOG.d(TAG, request.hashCode() + " : " + request.getURI());
            LOG.e(TAG, "executeRequest err", e);
            throw new BNRException(BackupConstants.ResultCode.FAIL_HTTP, e);
        } finally {
            // Runs on success and failure alike. After a cancel has drained the queue, the remove
            // simply finds nothing.
            REQUEST_MAP.get(key).remove(request);
            // Closes pooled connections whose keep-alive has run out, so idle sockets do not build
            // up between calls.
            HTTP_CONNECTION_MANAGER.closeExpiredConnections();
        }

        return response;
    }

    /**
     * Aborts every request registered under key and leaves the key's queue empty for later use. An
     * unknown key does nothing. The lock only serialises cancel calls with each other.
     */
    public static void cancelRequestes(final String key) {
        synchronized (REQUEST_MAP) {
            LOG.i(TAG, "cancelRequestes - start : " + REQUEST_MAP.size());
            try {
                ConcurrentLinkedQueue<HttpUriRequest> requestes = REQUEST_MAP.get(key);
                if (requestes != null) {
                    HttpUriRequest request = null;
                    // poll removes each request as it is aborted, so a request is aborted at most
                    // once per cancel.
                    while ((request = requestes.poll()) != null) {
                        request.abort();
                        LOG.d(TAG, request.hashCode() + " : aborted, remains - " + REQUEST_MAP.size());
                    }
                }
            } catch (Exception e) {
                LOG.e(TAG, "cancelRequestes err ", e);
                throw new BNRException(BackupConstants.ResultCode.FAIL_HTTP, e);
            }
            LOG.i(TAG, "cancelRequestes - end : " + REQUEST_MAP.size());
        }
    }

    /**
     * A null response is ignored. Otherwise the body is read in full and passed to handler for 200
     * and 400, and any other status throws a BNRException that carries the body text.
     */
    public static void extractResponse(final HttpResponse response, final StringResponseHandler handler) {

        if (response != null) {
            final int status = response.getStatusLine().getStatusCode();
            LOG.i(TAG, "status =" + status);

            HttpEntity entity = response.getEntity();
            try {
                // Reads the whole body into memory, which is why an OutOfMemoryError is caught
                // below and turned into a BNRException.
                final String responseStr = EntityUtils.toString(entity);

                LOG.d(TAG, "response =" + responseStr);

                switch (status) {
                    case HttpStatus.SC_OK:
                    // A 400 is handed to the handler like a 200, so handlers must check
                    // statusCode.
                    case HttpStatus.SC_BAD_REQUEST:
                        handler.handleResponse(status, responseStr);
                        break;
                    default:
                        throw new BNRException(BackupConstants.ResultCode.FAIL_HTTP, "status error : " + status
                                + ", response =" + responseStr);
                }
            } catch (IOException ioException) {
                LOG.e(TAG, "extractResponse err", ioException);
                throw new BNRException(BackupConstants.ResultCode.FAIL_HTTP, "extractResponse err", ioException);
            } catch (OutOfMemoryError memoryError) {
                LOG.e(TAG, "extractResponse err - Converting HTTPEntity to String returns out of Memory", memoryError);
                throw new BNRException(BackupConstants.ResultCode.FAIL_HTTP, "extractResponse OutOfMemoryError", memoryError);
            } finally {
                if (entity != null) {
                    try {
                        // Consuming the entity returns its connection to the pool. This runs after
                        // the handler, or after the status exception has been thrown.
                        entity.consumeContent();
                    } catch (IOException e) {
                        LOG.e(TAG, "consumeContent err", e);
                        throw new BNRException(BackupConstants.ResultCode.FAIL_HTTP, e);
                    }
                }
            }
        }
    }

    /**
     * Accepts only status 200 and gives the body stream to handler when the Content-Type contains
     * application/octet-stream. For any other type the body is discarded without calling the
     * handler.
     */
    public static void extractResponse(final HttpResponse response, final String key,
                                       final FileResponseHandler handler) {

        if (response != null) {
            final int status = response.getStatusLine().getStatusCode();

            LOG.i(TAG, "status =" + status);

            switch (status) {
                case HttpStatus.SC_OK:
                    break;
                default:
                    String responseStr = null;
                    try {
                        // The body is read only to build the error message. If reading fails, the
                        // message shows a null response instead of hiding the status error.
                        responseStr = EntityUtils.toString(response.getEntity());
                    } catch (Exception e) {
                        // ignore
                        LOG.e(TAG, "handleResponse err", e);
                    }
                    throw new BNRException(BackupConstants.ResultCode.FAIL_HTTP, "status error : " + status + ", response ="
                            + responseStr);
            }

            HttpEntity entity = response.getEntity();

            Header header = response.getFirstHeader(HTTP.CONTENT_TYPE);

            if (header != null) {
                try {
                    try {
                        // Header.toString yields "Content-Type: value", which is lowercased and
                        // matched with contains. For example, "Content-Type:
                        // application/octet-stream; charset=x" still matches, while "text/plain"
                        // skips the handler.
                        String contentType = header.toString().toLowerCase(Locale.getDefault());
                        entity = response.getEntity();
                        LOG.f(TAG, "Header : " + contentType);

                        if (contentType.contains(NetworkUtil.CONTENT_OCTET_STREAM)) {
                            handler.handleResponse(key, entity.getContentLength(), entity.getContent());
                        }
                    } catch (Exception e) {
                        LOG.e(TAG, "handleResponse err", e);
                        // Any handler failure becomes BNRException FAIL_HTTP before reaching the
                        // outer catch.
                        throw new BNRException(BackupConstants.ResultCode.FAIL_HTTP, e);
                    }
                } catch (Throwable t) {
                    // On failure release the entity here; on success it is released below
                    if (entity != null) {
                        try {
                            entity.consumeContent();
                        } catch (IOException e) {
                            LOG.e(TAG, "consumeContent err", e);
                            throw new BNRException(BackupConstants.ResultCode.FAIL_HTTP, e);
                        }
                    }
                    throw t;
                }
            }
            // Also covers responses with no Content-Type header, whose body is released unread.
            if (entity != null) {
                try {
                    entity.consumeContent();
                } catch (IOException e) {
                    LOG.e(TAG, "consumeContent err", e);
                    throw new BNRException(BackupConstants.ResultCode.FAIL_HTTP, e);
                }
            }
        }
    }

    /**
     * Adapts the string handler to JSON. Subclasses get the parsed object, but not the status
     * code, so they cannot tell a 400 body from a 200 body.
     */
    public static abstract class JSONResponseHandler implements StringResponseHandler {

        @Override
        public void handleResponse(final int statusCode, final String response) {
            JSONObject responseJson = null;
            try {
                responseJson = new JSONObject(response);
                handleJSONResponse(responseJson);
            } catch (Exception e) {
                LOG.e(TAG, "handleJSONResponse err ", e);
                throw new BNRException(BackupConstants.ResultCode.FAIL_JSON, e);
            }
        }

        abstract public void handleJSONResponse(final JSONObject jsonObject) throws JSONException;

    }

    /**
     * Reads the whole downloaded stream as text and hands it to the subclass as one string.
     */
    public static abstract class FileStringResponseHandler implements FileResponseHandler {

        @Override
        public void handleResponse(String key, long contentLength, InputStream contentStream) {
            try {
                // No charset is given, so the bytes are decoded with the platform default.
                BufferedReader reader = new BufferedReader(new InputStreamReader(contentStream));
                StringBuilder sb = new StringBuilder();
                String line = null;
                while ((line = reader.readLine()) != null) {
                    // readLine strips line terminators and none are added back, so "a\nb\n"
                    // becomes "ab".
                    sb.append(line);
                }
                handleFileStringResponse(sb.toString());
            } catch (Exception e) {
                LOG.e(TAG, "handleFileStringResponse err ", e);
                // Read errors and subclass errors alike become FAIL_FILE_IO, which extractResponse
                // then wraps again as FAIL_HTTP.
                throw new BNRException(BackupConstants.ResultCode.FAIL_FILE_IO, e);
            }
        }

        abstract public void handleFileStringResponse(String data);

    }

}
