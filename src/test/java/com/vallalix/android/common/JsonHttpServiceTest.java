/*
 * Tests the file-based HTTP queue. Each JSON file written to files/JsonHttpService/Requests
 * describes one request; the service sends it, writes a JSON file to
 * files/JsonHttpService/Responses and deletes the request. A local HttpServer on a free port
 * records each request it sees and answers with echo plus the body: status 201 for POST, 200
 * otherwise, and 204 with no body for /none. The tests cover response fields, error codes for
 * faulty requests, delayed delivery through an alarm, and the order of sending by priority and
 * sequence.
 */
package com.vallalix.android.common;

import static com.drarovex.TestSupport.engine;
import static com.drarovex.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.util.Base64;

import com.drarovex.TestSupport;
import com.sun.net.httpserver.HttpServer;
import com.vallalix.android.pgcommon.PGDJavaUtility;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class JsonHttpServiceTest {
	private final Context app = RuntimeEnvironment.getApplication();
	/**
	 * Synchronized because the server's handler threads add to it while the test thread reads it.
	 */
	private final List<String> received = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * In whole seconds, matching the requests' requestTime field; the alarm test multiplies it
	 * back by 1000.
	 */
	private final long now = System.currentTimeMillis() / 1000;
	private HttpServer server;
	private String base;
	private File requests;
	private File responses;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system pick a free port, which is read back into base after start;
		// backlog 0 takes the default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String body = IOUtils.toString(exchange.getRequestBody(), "UTF-8");
			received.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " " + body);
			if ("/none".equals(exchange.getRequestURI().getPath())) {
				// A length of -1 means no body is sent, so the response's data comes out empty.
				exchange.sendResponseHeaders(204, -1);
				exchange.close();
				return;
			}
			byte[] answer = ("echo " + body).getBytes("UTF-8");
			exchange.getResponseHeaders().add("X-Server", "test");
			// A GET without a body echoes just "echo ", 5 bytes.
			exchange.sendResponseHeaders("POST".equals(exchange.getRequestMethod()) ? 201 : 200, answer.length);
			exchange.getResponseBody().write(answer);
			exchange.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		// Started first because onCreate hands its context to PGDJavaUtility, which the trigger
		// goes through.
		TestSupport.start();
		requests = new File(app.getFilesDir(), "JsonHttpService/Requests");
		responses = new File(app.getFilesDir(), "JsonHttpService/Responses");
		// mkdirs also makes the parent JsonHttpService folder.
		requests.mkdirs();
		responses.mkdirs();
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	private void request(String name, String json) throws Exception {
		FileUtils.writeStringToFile(new File(requests, name), json, "UTF-8");
	}

	/**
	 * Builds a GET request file body with the given requestTime and options object, for example
	 * options {"priority":1}.
	 */
	private String get(String path, long requestTime, String options) {
		return "{\"requestTime\":" + requestTime + ",\"options\":" + options
				+ ",\"request\":{\"method\":\"GET\",\"url\":\"" + base + path + "\"}}";
	}

	/** Triggers the service, again while work is left, as its dead man's switch would. */
	private void runUntil(int responseCount) throws Exception {
		// Each round idles the main looper first and triggers again only while fewer responses
		// than expected exist. The wait ends when the count matches exactly, or fails after 200
		// rounds of 25 ms, about 5 s.
		waitFor(() -> {
			if (responses.list().length < responseCount) {
				PGDJavaUtility.triggerHttpService();
			}
			return responses.list().length == responseCount;
		});
	}

	private JSONObject response(String requestName) throws Exception {
		for (File file : responses.listFiles()) {
			// Response file names end in an underscore and the request's name, so matching that
			// suffix finds the answer whatever comes before it.
			if (file.getName().endsWith("_" + requestName)) {
				return new JSONObject(FileUtils.readFileToString(file, "UTF-8"));
			}
		}
		throw new AssertionError("no response for " + requestName);
	}

	@Test
	public void requestFilesAreSentAndAnsweredInResponseFiles() throws Exception {
		request("get.json", "{\"requestTime\":" + now + ",\"request\":{\"method\":\"GET\",\"url\":\"" + base
				+ "/hello\",\"headers\":{\"X-Game\":\"verde\"}}}");
		request("post.jhs", "{\"requestTime\":" + now + ",\"request\":{\"method\":\"POST\",\"url\":\"" + base
				+ "/scores\",\"body\":\"" + Base64.encodeToString("score=7".getBytes(), Base64.NO_WRAP)
				+ "\"},\"response\":{\"user_info\":{\"slot\":3}}}");
		request("none.json", get("/none", now, "{}"));
		PGDJavaUtility.triggerHttpService();
		runUntil(3);

		JSONObject get = response("get.json");
		assertEquals(200, get.getInt("statusCode"));
		// The GET sent no body, so the echo is just the prefix; data holds the Base64 of the raw
		// response body.
		assertEquals("echo ", new String(Base64.decode(get.getString("data"), Base64.DEFAULT)));
		// The JDK server's Headers store names with a capital first letter and the rest in
		// lowercase, so X-Server arrives as X-server.
		assertEquals("test", get.getJSONObject("headers").getString("X-server"));
		assertEquals("GET", get.getJSONObject("request").getString("method"));
		assertEquals("verde", get.getJSONObject("request").getJSONObject("headers").getString("X-Game"));
		// The service adds its own User-Agent, starting with JsonHttpService and the package name.
		assertTrue(get.getJSONObject("request").getJSONObject("headers").getString("User-Agent").startsWith("JsonHttpService; com.drarovex/"));
		assertEquals(now, get.getLong("requestTime"));

		JSONObject post = response("post.jhs");
		assertEquals(201, post.getInt("statusCode"));
		assertEquals("echo score=7", new String(Base64.decode(post.getString("data"), Base64.DEFAULT)));
		assertEquals(base + "/scores", post.getJSONObject("request").getString("url"));
		// The request's response.user_info object is copied into the response file.
		assertEquals(3, post.getJSONObject("user_info").getInt("slot"));
		assertTrue(received.contains("POST /scores score=7"));
		// /none answers 204 with no body, so data is an empty string.
		assertEquals(204, response("none.json").getInt("statusCode"));
		assertEquals("", response("none.json").getString("data"));

		// Each request file is removed once answered, and the engine is told through
		// notifyResponsesAvailable.
		assertEquals(0, requests.list().length);
		assertTrue(engine().contains("notifyResponsesAvailable()"));
	}

	@Test
	public void faultyRequestsAreAnsweredWithTheirErrorCodes() throws Exception {
		// Binding port 0 and then closing the socket leaves a port with nothing listening, so the
		// refused request fails to connect.
		ServerSocket closed = new ServerSocket(0);
		int closedPort = closed.getLocalPort();
		closed.close();
		String r = "{\"requestTime\":" + now + ",\"request\":";
		request("malformed.json", "{not json");
		request("nourl.json", r + "{\"method\":\"GET\"}}");
		request("nomethod.json", r + "{\"url\":\"" + base + "/x\"}}");
		request("unknown.json", r + "{\"method\":\"PUT\",\"url\":\"" + base + "/x\"}}");
		request("getbody.json", r + "{\"method\":\"GET\",\"url\":\"" + base + "/x\",\"body\":\"eA==\"}}");
		request("postnobody.json", r + "{\"method\":\"POST\",\"url\":\"" + base + "/x\"}}");
		request("refused.json", r + "{\"method\":\"GET\",\"url\":\"http://127.0.0.1:" + closedPort + "/x\"}}");
		// With requestTime 100 s in the past and timeToLive 10, the request is past its time, so
		// it is answered as expired without being sent.
		request("expired.json", get("/late", now - 100, "{\"timeToLive\":10}"));
		PGDJavaUtility.triggerHttpService();
		runUntil(8);

		assertEquals(JsonHttpService.ERROR_MALFORMED_REQUEST_FILE, response("malformed.json").getInt("statusCode"));
		assertEquals(JsonHttpService.ERROR_MISSING_URL, response("nourl.json").getInt("statusCode"));
		assertEquals(JsonHttpService.ERROR_MISSING_METHOD, response("nomethod.json").getInt("statusCode"));
		assertEquals(JsonHttpService.ERROR_INVALID_METHOD, response("unknown.json").getInt("statusCode"));
		assertEquals(JsonHttpService.ERROR_POST_BODY_UNEXPECTED, response("getbody.json").getInt("statusCode"));
		assertEquals(JsonHttpService.ERROR_POST_BODY_MISSING, response("postnobody.json").getInt("statusCode"));
		assertEquals(JsonHttpService.ERROR_HTTP_FAILURE, response("refused.json").getInt("statusCode"));
		assertEquals(JsonHttpService.ERROR_REQUEST_EXPIRED, response("expired.json").getInt("statusCode"));
		// The HTTP failure still echoes the request object in its response.
		assertFalse(response("refused.json").isNull("request"));
		// None of the eight requests reached the server: the refused one targets a closed port and
		// the rest fail before sending.
		assertTrue(received.isEmpty());
		assertEquals(0, requests.list().length);
	}

	/**
	 * Returns the first RTC alarm, or null while none is set.
	 */
	private static ShadowAlarmManager.ScheduledAlarm rtcAlarm(ShadowAlarmManager alarms) {
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			if (alarm.type == AlarmManager.RTC) {
				return alarm;
			}
		}
		return null;
	}

	@Test
	public void aDelayedRequestSetsAnAlarmInsteadOfBeingSent() throws Exception {
		request("later.json", get("/later", now, "{\"deliveryDelay\":3600}"));
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		PGDJavaUtility.triggerHttpService();
		// The request stays queued; an RTC alarm is set for its due time instead.
		waitFor(() -> rtcAlarm(alarms) != null);

		// The due time is requestTime plus deliveryDelay, in milliseconds: (now + 3600) * 1000.
		assertEquals((now + 3600) * 1000, rtcAlarm(alarms).triggerAtTime);
		assertTrue(received.isEmpty());
		assertTrue(new File(requests, "later.json").exists());
	}

	@Test
	public void higherPriorityGoesFirstAndAGroupSendsItsOldestFirst() throws Exception {
		// q and p share a requestTime, but p has priority 5 against q's 1. g1 and g2 share
		// sequence g, and g1, 10 s older, must go first even though g2 has priority 9.
		request("q.json", get("/q", now - 5, "{\"priority\":1}"));
		request("p.json", get("/p", now - 5, "{\"priority\":5}"));
		request("g2.json", get("/g2", now - 10, "{\"sequenceName\":\"g\",\"priority\":9}"));
		request("g1.json", get("/g1", now - 20, "{\"sequenceName\":\"g\"}"));
		PGDJavaUtility.triggerHttpService();
		runUntil(4);

		// Expected order is p, q, g1, g2; each record ends with a space because a GET sends an
		// empty body.
		assertEquals(List.of("GET /p ", "GET /q ", "GET /g1 ", "GET /g2 "), received);
	}
}
