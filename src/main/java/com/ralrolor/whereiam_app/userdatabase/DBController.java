/*
 * Sends an id code to the server as a form POST and returns the HTTP status, passing the raw
 * response body back through the first cell of a caller's array. existUser and readPositions only
 * pick the URL from ConfigData and leave all work to post, which retries failed connections with a
 * doubling wait. read drains the answer into one string. Callers must pass an array of at least
 * one cell, and must check the status before trusting that cell, because an error status leaves
 * whatever the cell held before.
 */
package com.ralrolor.whereiam_app.userdatabase;

import android.app.Application;
import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * The application object of the app: it asks the server for an id code's user and positions.
 */
public class DBController extends Application implements ConfigData {

	/**
	 * Asks the server whether the id code belongs to a user. On 202 dbResult[0] holds
	 * ["id","name","figureNumber"].
	 */
	public int existUser(Context context, String idCode, String[] dbResult) {
		return post(SERVER_EXISTUSER, idCode, dbResult);
	}

	/**
	 * Reads the last four positions of the id code. On 202 dbResult[0] holds
	 * ["newestSlot","lon0","lon1","lon2","lon3","lat0","lat1","lat2","lat3"].
	 */
	public int readPositions(Context context, String idCode, String[] dbResult) {
		return post(SERVER_READPOSITIONS, idCode, dbResult);
	}

	/**
	 * POSTs idcode form-encoded to the url and returns the HTTP status. The body of a successful
	 * answer goes into dbResult[0]; an error status leaves dbResult[0] as it was. A failed
	 * connection is tried again, MAX_ATTEMPTS times in all, the wait doubling from
	 * BACKOFF_MILLI_SECONDS; when all fail the result is -1.
	 */
	int post(String url, String idCode, String[] dbResult) {
		// The waits grow as backoff, 2×backoff, 4×backoff and so on. Only the attempts before the
		// last one sleep, so MAX_ATTEMPTS tries give MAX_ATTEMPTS - 1 waits.
		long backoff = BACKOFF_MILLI_SECONDS;
		for (int attempt = 1; attempt <= MAX_ATTEMPTS; attempt++) {
			HttpURLConnection conn = null;
			try {
				// URL-encoding keeps a code holding &, = or spaces as a single parameter; for
				// example "a b" is sent as "idcode=a+b".
				byte[] body = ("idcode=" + URLEncoder.encode(idCode, "UTF-8")).getBytes("UTF-8");
				conn = (HttpURLConnection) new URL(url).openConnection();
				conn.setDoOutput(true);
				conn.setUseCaches(false);
				conn.setRequestMethod("POST");
				conn.setRequestProperty("Content-Type",
						"application/x-www-form-urlencoded;charset=UTF-8");
				// The exact byte count is declared up front, so the body is streamed with a
				// Content-Length of body.length rather than buffered.
				conn.setFixedLengthStreamingMode(body.length);
				OutputStream out = conn.getOutputStream();
				out.write(body);
				out.close();
				int status = conn.getResponseCode();
				// Any status under 400, 202 included, has its body read. For 4xx and 5xx
				// getInputStream would throw, so they return at once without touching dbResult.
				if (status < HttpURLConnection.HTTP_BAD_REQUEST) {
					dbResult[0] = read(conn.getInputStream());
				}
				// The finally block still runs on this return, so the connection is always
				// disconnected.
				return status;
			} catch (IOException e) {
				if (attempt == MAX_ATTEMPTS) {
					break;
				}
				try {
					Thread.sleep(backoff);
				} catch (InterruptedException ie) {
					// Restoring the interrupt flag lets the caller see the interruption; no
					// further attempts are made and the result is -1.
					Thread.currentThread().interrupt();
					break;
				}
				backoff *= 2;
			} finally {
				if (conn != null) {
					conn.disconnect();
				}
			}
		}
		return -1;
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		// read with a non-empty buffer blocks until at least one byte arrives, so the loop ends
		// only at end of stream (-1).
		for (int n; (n = in.read(buffer)) > 0; ) {
			bytes.write(buffer, 0, n);
		}
		in.close();
		// The whole body is decoded at once, so a multi-byte character split across two 1024-byte
		// chunks still comes out whole.
		return bytes.toString("UTF-8");
	}
}
