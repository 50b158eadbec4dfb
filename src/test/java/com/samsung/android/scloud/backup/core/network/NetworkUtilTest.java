package com.samsung.android.scloud.backup.core.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.samsung.android.scloud.backup.common.BNRException;
import com.samsung.android.scloud.backup.server.KVSResponseHandler;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** How server answers are judged: NetworkUtil.extractResponse with a KVSResponseHandler. */
@RunWith(RobolectricTestRunner.class)
public class NetworkUtilTest {
    private HttpServer server;
    private int status;
    private String body;
    private final JSONObject[] gotObject = new JSONObject[1];
    private final JSONArray[] gotList = new JSONArray[1];

    @Before
    public void start() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private void ask(int status, String body) {
        this.status = status;
        this.body = body;
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/bnr/?action=test";
        NetworkUtil.extractResponse(NetworkUtil.get("test", url, null), new KVSResponseHandler() {
            @Override
            public void handleKVSResponse(int rCode, JSONObject json, JSONArray arr) {
                gotObject[0] = json;
                gotList[0] = arr;
            }
        });
    }

    private void assertCode(int expected, int status, String body) {
        try {
            ask(status, body);
            fail("no BNRException for " + status + " " + body);
        } catch (BNRException e) {
            assertEquals(expected, e.getExceptionCode());
        }
    }

    @Test
    public void errorAnswersGiveTheirCodes() {
        assertCode(311, 200, "{\"rcode\":20003}");
        assertCode(303, 500, "{\"rcode\":0}");
        assertCode(303, 400, "{\"rcode\":0}");
        assertCode(304, 200, "not json");
    }

    @Test
    public void aFileAnswerWithoutAContentTypeIsStillReleased() throws Exception {
        status = 200;
        body = "abc";
        org.apache.http.HttpResponse response = NetworkUtil.get("test", "http://127.0.0.1:" + server.getAddress().getPort() + "/f", null);
        NetworkUtil.extractResponse(response, "file", (name, length, in) -> fail("no content type, no file"));
        try {
            response.getEntity().getContent().read();
            fail("the answer was left unread, holding its pooled connection");
        } catch (java.io.IOException released) {
            // read to its end and closed: the connection is back in the pool
        }
    }

    @Test
    public void listReachesTheHandlerApartFromTheObject() {
        ask(200, "{\"rcode\":0,\"nextKey\":\"k\",\"list\":[{\"key\":\"a\"},{\"key\":\"b\"}]}");
        assertEquals(2, gotList[0].length());
        assertEquals("a", gotList[0].optJSONObject(0).optString("key"));
        assertEquals("k", gotObject[0].optString("nextKey"));
        assertFalse(gotObject[0].has("list"));
    }
}
