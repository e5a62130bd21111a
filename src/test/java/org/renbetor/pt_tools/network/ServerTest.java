/*
 * Tests Server against TrainingServer and local stubs. Each listener callback appends a line to
 * heard, and next(n) waits for the n-th line because answers come asynchronously. The protocol
 * test walks through bind, a refused login, an authorized login, a count and a login with empty
 * ids. Other tests feed ServerInfo JSON directly, capture the posted count date, cover a missing
 * page and a closed port, and run the cookie interceptors against a fake chain.
 */
package org.renbetor.pt_tools.network;

import static org.junit.Assert.*;

import com.google.gson.Gson;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import ptserver.TrainingServer;

@RunWith(RobolectricTestRunner.class)
public class ServerTest {
    static final String BASE_URL = System.getProperty("pt_tools.base_url");
    /**
     * A thread-safe list, because callbacks append from another thread while the test thread
     * reads.
     */
    final List<String> heard = new CopyOnWriteArrayList<>();

    final ServerListener listener = new ServerListener() {
        public void updatecount(int days, int number, int target, int today_count, int rank) {
            heard.add("updatecount " + days + " " + number + " " + target + " " + today_count + " " + rank);
        }
        public void loginfail() { heard.add("loginfail"); }
        public void authfail(String name) { heard.add("authfail " + name); }
        // The name argument is dropped, so bindcomplete lines carry only the device and open ids.
        public void bindcomplete(String device, String open, String name) { heard.add("bindcomplete " + device + " " + open); }
        public void networkerror() { heard.add("networkerror"); }
    };

    @Before
    public void start() throws IOException {
        TrainingServer.start(BASE_URL);
        // The kept cookies are static and shared by every Server in the process, so each test
        // starts with none.
        SaveCookiesInterceptor.cookies_data.clear();
    }

    String next(int count) throws InterruptedException {
        // 100 polls of 50 ms is about 5 s. On timeout, heard.get throws IndexOutOfBoundsException
        // rather than an assertion error.
        for (int i = 0; i < 100 && heard.size() < count; i++) Thread.sleep(50);
        return heard.get(count - 1);
    }

    @Test
    public void protocolWithTrainingServer() throws Exception {
        Server server = new Server(BASE_URL);
        server.setListener(listener);
        server.bindwxuser("protocol");
        // bound holds [bindcomplete, device, open]; setDevice is given open first, then device,
        // and authorize takes the open id.
        String[] bound = next(1).split(" ");
        assertEquals("bindcomplete", bound[0]);
        server.setDevice(bound[2], bound[1]);
        server.login();
        assertEquals("authfail " + TrainingServer.SERVICE_WECHAT, next(2));
        // A refused login leaves no cookie kept.
        assertTrue(SaveCookiesInterceptor.cookies_data.isEmpty());
        TrainingServer.authorize(bound[2]);
        server.login();
        // The rank is left unchecked: 0 days, 0 count, target 100 and 0 done today.
        assertTrue(next(3).startsWith("updatecount 0 0 100 0 "));
        assertTrue(SaveCookiesInterceptor.cookies_data.iterator().next().startsWith("PHPSESSID="));
        server.count(5, 30);
        // After count(5, 30), days is 1, and both the total and today's count are 5.
        assertTrue(next(4).startsWith("updatecount 1 5 100 5 "));
        server.setDevice("", "");
        // With the ids cleared, the next login answers loginfail.
        server.login();
        assertEquals("loginfail", next(5));
    }

    @Test
    public void answersDispatchOnCodeAndOpt() {
        // 500 and 501 both map to loginfail, and 502 maps to authfail with its name. Code 200
        // branches on opt: count goes to updatecount and bind to bindcomplete. Gson's lenient
        // default accepts the unquoted keys.
        for (String json : new String[]{"{code:500}", "{code:501}", "{code:502,name:kf}",
                "{code:200,opt:count,times:2,number:30,target:100,today_count:10,rank:4}",
                "{code:200,opt:bind,device:d1,open:o1}"}) {
            new Gson().fromJson(json, ServerInfo.class).checkresult(listener);
        }
        assertEquals(List.of("loginfail", "loginfail", "authfail kf", "updatecount 2 30 100 10 4",
                "bindcomplete d1 o1"), heard);
    }

    @Test
    public void countIsDatedOnTheTwentyFourHourClock() throws Exception {
        // The zone makes it 15:00 or a little later here, whatever the hour.
        TimeZone zone = TimeZone.getDefault();
        // Example: at 09:xx UTC the offset is +6, making local time 15:xx; at 23:xx UTC it is -8,
        // still 15:xx.
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours(15 - LocalTime.now(ZoneOffset.UTC).getHour())));
        String[] posted = new String[1];
        // Port 0 picks a free port. The handler stores the body and answers 500 with no body
        // (length -1), which still makes the listener hear something, so next(1) marks the post as
        // done.
        HttpServer capture = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        capture.createContext("/", exchange -> {
            posted[0] = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        capture.start();
        try {
            Server server = new Server("http://127.0.0.1:" + capture.getAddress().getPort() + "/");
            server.setListener(listener);
            server.count(1, 1);
            next(1);
            String date = JsonParser.parseString(posted[0]).getAsJsonObject().get("date").getAsString();
            // Characters 11-12 are the hour, so an hour of 15 or later proves the 24-hour clock,
            // where a 12-hour clock would give 03.
            assertTrue(date, date.substring(11, 13).compareTo("15") >= 0);
        } finally {
            capture.stop(0);
            // Restored in finally because the default zone is shared by the whole JVM.
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void noBodyOrNoConnectionIsNetworkError() throws Exception {
        // A path the server doesn't serve gives no usable body, and port 1 refuses the connection;
        // both report networkerror.
        Server missing = new Server(BASE_URL + "missing/");
        missing.setListener(listener);
        missing.login();
        assertEquals("networkerror", next(1));
        Server closed = new Server("http://127.0.0.1:1/");
        closed.setListener(listener);
        closed.login();
        assertEquals("networkerror", next(2));
    }

    @Test
    public void cookiesAreKeptOnePerNameAndSentBack() throws Exception {
        String[] sent = new String[1];
        // Interceptors run in the order added. Read sets Cookie and Save records the answer's
        // Set-Cookie. The last one plays the server: it notes the Cookie header it received and
        // answers with sid set to heard's size.
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(new ReadCookiesInterceptor())
                .addInterceptor(new SaveCookiesInterceptor())
                .addInterceptor(chain -> {
                    sent[0] = chain.request().header("Cookie");
                    return new Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1)
                            .code(200).message("OK").header("Set-Cookie", "sid=" + heard.size() + "; path=/")
                            .body(ResponseBody.create(null, "")).build();
                }).build();
        Request request = new Request.Builder().url(BASE_URL).build();
        client.newCall(request).execute();
        // On the first call nothing is kept, so no Cookie header is sent, and the answer sets
        // sid=0.
        assertNull(sent[0]);
        // heard grows to one line, so the second answer sets sid=1.
        heard.add("answered");
        client.newCall(request).execute();
        // The kept sid=0 is sent trimmed to name=value. Its answer replaces it, one cookie per
        // name, leaving only sid=1 with its attributes.
        assertEquals("sid=0", sent[0]);
        assertEquals(List.of("sid=1; path=/"), List.copyOf(SaveCookiesInterceptor.cookies_data));
    }
}
