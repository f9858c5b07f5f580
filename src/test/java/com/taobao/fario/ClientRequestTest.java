package com.taobao.fario;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.taobao.fario.beans.UserInfo;
import com.taobao.fario.connection.action.ClientRequest;
import com.taobao.fario.db.BenchmarkUrlDao;
import com.taobao.fario.db.BenchmarkUrlDaoImpl;
import com.taobao.fario.thread.BenchmarkUrlUpload;
import com.taobao.fario.utils.ParseJson;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The transport: ClientRequest and Connector post a form to the host, ParseJson reads the reply into a bean. */
@RunWith(RobolectricTestRunner.class)
public class ClientRequestTest {

	/** A server at the host's address that answers one path with a fixed reply, after looking at each request. */
	private static HttpServer serve(String path, String reply, HttpHandler look) throws IOException {
		// The port is fixed, so every test stops its server in finally to free it for the next
		// one.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 18765), 0);
		server.createContext(path, exchange -> {
			// look runs before the reply is written, so whatever it captures is set before the
			// client reads the answer.
			look.handle(exchange);
			byte[] body = reply.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		return server;
	}

	@Test
	public void postsFormAndParsesReply() throws Exception {
		AtomicReference<String> form = new AtomicReference<String>();
		AtomicReference<String> token = new AtomicReference<String>();
		HttpServer server = serve("/user_info_url", "{\"code\":200,\"msg\":\"ok\",\"result\":{\"id\":7,\"nickname\":\"Ann\",\"lastRegIn\":1000}}", exchange -> {
			// The body is captured as one string and compared whole below.
			form.set(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			token.set(exchange.getRequestHeaders().getFirst("token"));
		});
		try {
			Application app = RuntimeEnvironment.getApplication();
			AtomicReference<Intent> reply = new AtomicReference<Intent>();
			// The success action's broadcast is the reply; the receiver stores it for waitFor to
			// notice.
			app.registerReceiver(new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					reply.set(intent);
				}
			}, new IntentFilter("test.OK"));
			// Name/value pairs follow the two actions; the pair with a null value is absent from
			// the form, leaving only "userId=7".
			ClientRequest.httpPost(app, null, R.string.user_info_url, "test.OK", "test.FAIL", "userId", 7, "skipped", null);
			// waitFor runs the main looper, which is where the broadcast is delivered.
			TestUtils.waitFor(() -> reply.get() != null);

			assertEquals("userId=7", form.get());
			assertEquals(MyApp.APP_TOKEN, token.get());
			ParseJson json = new ParseJson(reply.get());
			assertTrue(json.isRequestSucceed());
			UserInfo user = json.readValue(UserInfo.class);
			assertEquals(7, user.getId().intValue());
			assertEquals("Ann", user.getNickname());
			// lastRegIn 1000 arrives as a Date 1000 ms after the epoch.
			assertEquals(1000L, user.getLastRegIn().getTime());

			// A name left without its value is dropped and the pairs before it are still sent.
			reply.set(null);
			ClientRequest.httpPost(app, null, R.string.user_info_url, "test.OK", "test.FAIL", "userId", 8, "dangling");
			TestUtils.waitFor(() -> reply.get() != null);
			assertEquals("userId=8", form.get());
		} finally {
			server.stop(0);
		}
	}

	/** A bean with boxed number fields, as a reply may fill. */
	public static class Stamp {
		Long at;
		Double rate;
	}

	@Test
	public void readsNumbersIntoBoxedFieldsAndListsOfDates() {
		// The whole-number JSON values 1000 and 2 must land as Long and Double, matching the field
		// types.
		Stamp stamp = new ParseJson("{\"code\":200,\"result\":{\"at\":1000,\"rate\":2}}").readValue(Stamp.class);
		assertEquals(Long.valueOf(1000), stamp.at);
		assertEquals(Double.valueOf(2), stamp.rate);
		// The element class given to the constructor turns each number in the array into a Date.
		List<?> dates = new ParseJson("{\"code\":200,\"result\":[1000,2000]}", Date.class).readValue(List.class);
		assertEquals(Arrays.asList(new Date(1000), new Date(2000)), dates);
	}

	@Test
	public void benchmarkUploadWaitsAfterARefusedBatch() throws Exception {
		AtomicInteger posts = new AtomicInteger();
		// Code 500 refuses every batch; the counter records each request.
		HttpServer server = serve("/upload_benchmark_url", "{\"code\":500,\"msg\":\"busy\"}", exchange -> posts.incrementAndGet());
		try {
			Application app = RuntimeEnvironment.getApplication();
			BenchmarkUrlDao dao = BenchmarkUrlDaoImpl.getBenchmarkUrlDao(app);
			dao.insert("1", "/group_list", new Date());
			// Completes the stored record, which gives the uploader one batch to send.
			dao.updateCompleteTime(1, new Date(), "ok", 200);
			BenchmarkUrlUpload upload = new BenchmarkUrlUpload(app);
			// Daemon, so the still-running thread cannot hold the JVM open after the test.
			upload.setDaemon(true);
			upload.start();
			TestUtils.waitFor(() -> posts.get() > 0);
			// A further second without another request shows that the uploader waits instead of
			// retrying at once.
			Thread.sleep(1000);
			// The refused batch stays stored for the next pass, five minutes on.
			assertEquals(1, posts.get());
			assertEquals(1, dao.getBenchmarkUrls().size());
		} finally {
			server.stop(0);
		}
	}
}
