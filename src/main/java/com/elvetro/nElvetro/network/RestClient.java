/*
 * Wraps the OkHttp transport used by Retrofit so that every response passes through one place
 * before parsing. A body-less POST, PUT or PATCH is first given an empty JSON body. A
 * Flash-Message header is shown as a coloured toast on the main thread. A 401 clears the CSRF
 * token and signs the user out. Any other status copies non-empty X-Csrf-Token and Cs-Api-Session
 * values into the static fields of ElvetroApi and saves the session through the app. Header errors
 * are logged, and the response is still returned.
 */
package com.elvetro.nElvetro.network;

import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.elvetro.nElvetro.R;
import com.elvetro.nElvetro.app.Elvetro;

import java.io.IOException;
import java.util.List;

import retrofit.client.Header;
import retrofit.client.OkClient;
import retrofit.client.Request;
import retrofit.client.Response;
import retrofit.mime.TypedByteArray;

public class RestClient extends OkClient {

	@Override
	public Response execute(Request request) throws IOException {
		// OkHttp refuses a POST, PUT or PATCH without a body, so a body-less call sends an empty one.
		if (request.getBody() == null && request.getMethod().matches("POST|PUT|PATCH")) {
			request = new Request(request.getMethod(), request.getUrl(), request.getHeaders(), new TypedByteArray("application/json", new byte[0]));
		}
		Response response = super.execute(request);
		
		try {
			List<Header> headers = response.getHeaders();
			for (Header h : headers) {
				if (h.getName() != null) {
					// Only Flash-Message is matched regardless of case; every other name must
					// match exactly.
					switch (h.getName().equalsIgnoreCase("Flash-Message") ? "Flash-Message" : h.getName()) {
					case "Flash-Message": {
						final Header header = h;
						Handler mainHandler = new Handler(Elvetro.getApp().getMainLooper());
						mainHandler.post(new Runnable() {
							public void run() {
								String msg = header.getValue();
								// For content="Saved"; severity=warn this yields Saved, and the
								// severity pattern yields warn. A value that doesn't match a
								// pattern is used whole.
								msg = msg.replaceFirst("content=\"([^\"]*)\".*", "$1");
								String severity = header.getValue();
								severity = severity.replaceFirst(".*?; severity=(.*)$", "$1");
								showToast(msg, severity);
							}
						});
						break;
					}

					case "OkHttp-Sent-Millis":
						Long.parseLong(h.getValue());
						break;

					case "OkHttp-Received-Millis":
						Long.parseLong(h.getValue());
						break;
					}
				}
			}

			// On 401, session and token headers in this reply are not read at all.
			if (response.getStatus() == 401) {
				ElvetroApi.xCsrfToken = "";
				if (Elvetro.getApp().currentUser().isSignedIn()) {
					Elvetro.getApp().currentUser().signOut();
				}
			} else synchronized (ElvetroApi.class) {
				// Replies that arrive together (the first run's requests each open a session) keep
				// each one's session and token together.
				for (Header h : headers) {
					if (h.getName().equalsIgnoreCase("X-Csrf-Token")) {
						String token = h.getValue();
						// A missing or empty value keeps the token from an earlier reply.
						if (token == null || token.isEmpty()) {
							// nothing happens
						} else {
							ElvetroApi.xCsrfToken = token;
						}
					}
					if (h.getName().equalsIgnoreCase("Cs-Api-Session")) {
						String token = h.getValue();
						if (token == null || token.isEmpty()) {
							// nothing happens
						} else {
							ElvetroApi.xCsApiSession = token;
							Elvetro.getApp().saveSession(token);
						}
					}
				}
			}

		} catch (Exception e) {
			Log.e("RestClient", "flash message error", e);
		}

		return response;
	}

	private void showToast(String message, String level) {
		int color = R.color.toast_info;
		int length = Toast.LENGTH_SHORT;
		// Any other level, including a whole unparsed header value, keeps the info colour and
		// short length.
		switch (level) {
		case "info":
			color = R.color.toast_info;
			length = Toast.LENGTH_SHORT;
			break;

		case "warn":
			color = R.color.toast_warn;
			length = Toast.LENGTH_LONG;
			break;

		case "error":
			color = R.color.toast_error;
			length = Toast.LENGTH_LONG;
			break;
		}
		View layout = LayoutInflater.from(Elvetro.getApp()).inflate(R.layout.toast, null);
		((TextView) layout.findViewById(R.id.text)).setText(message);
		layout.setBackgroundColor(Elvetro.getApp().getResources().getColor(color));

		Toast toast = new Toast(Elvetro.getApp());
		toast.setGravity(Gravity.FILL_HORIZONTAL | Gravity.BOTTOM, 0, 0);
		toast.setDuration(length);
		toast.setView(layout);
		toast.show();
	}
}
