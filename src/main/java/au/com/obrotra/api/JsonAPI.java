/*
 * Runs asynchronous JSON requests against a REST service on behalf of an Android activity. A
 * subclass sets baseUrl, then calls the get/auth* helpers, which turn alternating name/value
 * varargs into a map and pass everything to request. request disables the activity, shows progress
 * and performs the HTTP exchange on an AsyncTask. The background step reports response headers or
 * an error through publishProgress, and onPostExecute hands the parsed result plus any stored
 * error to the ResponseHandler on the UI thread. One Gson instance, with adapters for Date and
 * byte[], writes request bodies and reads both success and error replies.
 */
package au.com.obrotra.api;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Base64;

import au.com.obrotra.BaseActivity;
import au.com.obrotra.R;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.lang.reflect.Type;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.apache.commons.io.IOUtils;

public abstract class JsonAPI {

	/**
	 * Serves both as an Android Context (strings, system services) and as the UI and session owner
	 * that request disables, shows progress on and logs out.
	 */
	protected BaseActivity context;
	/**
	 * Left null here; getUrl resolves every suffix against it, so a subclass must set it before
	 * the first request.
	 */
	URL baseUrl;
	/**
	 * Dates travel as UTC "yyyy-MM-dd'T'HH:mm:ss" strings and byte arrays as unwrapped Base64,
	 * both in request bodies and in replies.
	 */
	private final Gson gson = new GsonBuilder()
			.registerTypeAdapter(Date.class, new DateSerializer())
			.registerTypeAdapter(byte[].class, new ByteArrayToBase64TypeAdapter())
			.create();

	public static final String HEADER_ACCESS_TOKEN = "YATESAPP-ACCESSTOKEN";

	final static String HEADER_DEVICE_ID = "YATESAPP-DEVICE-ID";

	/**
	 * Sent only by the auth* helpers; request skips any entry with a null value, so a null token
	 * just leaves that header out.
	 */
	private HashMap<String, String> authHeaders = new HashMap<String, String>();
	/**
	 * Holds only the latest GET task; it is cleared by onPostExecute and by cancel.
	 */
	private AsyncTask currentTask;

	public interface ResponseHandler<T> {
		/**
		 * On failure response is null and error holds the cause; on success error is null.
		 */
		void onResponse(BaseActivity context, T response, Throwable error);
	}

	public interface HeaderHandler<T> extends ResponseHandler<T> {
		/**
		 * Called on the UI thread, before onResponse, only for a 200 reply whose task was not
		 * cancelled.
		 */
		void onHeaders(Map<String, List<String>> headers);
	}

	public enum RequestMethod {GET, POST, PUT, DELETE}

	/**
	 * request reads only message and debugMessage from this envelope when it turns a 400 or 500
	 * reply into an error.
	 */
	public static class Response implements Serializable {
		Boolean error;
		Integer errorCode;
		String message;
		String debugMessage;

		@Override
		public String toString() {
			// Uses a plain Gson, so the Date and byte[] adapters do not apply here.
			return new Gson().toJson(this);
		}
	}

	public static class IdResponse extends Response {
		public int id;
	}

	/**
	 * These values become the auth headers for every auth* call made on this instance.
	 */
	public JsonAPI(BaseActivity context, String deviceId, String accessToken) {
		this.context = context;
		authHeaders.put(HEADER_DEVICE_ID, deviceId);
		authHeaders.put(HEADER_ACCESS_TOKEN, accessToken);
	}

	public static String getUserAgent(Context context) {
		return getUserAgentImpl(context);
	}

	/**
	 * Puts the installed version name into the user_agent string resource, and falls back to "1.0"
	 * if the package lookup fails.
	 */
	private static String getUserAgentImpl(Context context) {
		try {
			return context.getString(R.string.user_agent,
					context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return context.getString(R.string.user_agent, "1.0");
		}
	}

	/**
	 * Standard relative resolution: with a base ending in "/api/", "seeds/5?a=1" gives
	 * ".../api/seeds/5?a=1", while a suffix starting with "/" would replace the base path. Returns
	 * null if no URL can be formed.
	 */
	private URL getUrl(String suffix) {
		URL url = null;
		try {
			url = new URL(baseUrl, suffix);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		return url;
	}

	<T> void authGet(String suffix, Class<T> responseClass, ResponseHandler<T> responseHandler, Object... params) {
		// GET and DELETE put the varargs in the query string; POST and PUT send them as the JSON
		// body.
		request(suffix, RequestMethod.GET, authHeaders, toMap(params), null, responseClass, responseHandler);
	}

	protected <T> void get(String suffix, Class<T> responseClass, ResponseHandler<T> responseHandler, Object... params) {
		request(suffix, RequestMethod.GET, null, toMap(params), null, responseClass, responseHandler);
	}

	<T> void authPost(String suffix, Class<T> responseClass, ResponseHandler<T> responseHandler, Object... params) {
		// The pair map is serialized as a JSON object, so ("title", "Hi") is sent as
		// {"title":"Hi"}, not as form fields.
		request(suffix, RequestMethod.POST, authHeaders, null, toMap(params), responseClass, responseHandler);
	}

	<T> void authPost(String suffix, Class<T> responseClass, Object body, ResponseHandler<T> responseHandler) {
		request(suffix, RequestMethod.POST, authHeaders, null, body, responseClass, responseHandler);
	}

	<T> void authPut(String suffix, Class<T> responseClass, ResponseHandler<T> responseHandler, Object... params) {
		request(suffix, RequestMethod.PUT, authHeaders, null, toMap(params), responseClass, responseHandler);
	}

	<T> void authPut(String suffix, Class<T> responseClass, Object body, ResponseHandler<T> responseHandler) {
		request(suffix, RequestMethod.PUT, authHeaders, null, body, responseClass, responseHandler);
	}

	<T> void authDelete(String suffix, Class<T> responseClass, ResponseHandler<T> responseHandler, Object... params) {
		request(suffix, RequestMethod.DELETE, authHeaders, toMap(params), null, responseClass, responseHandler);
	}

	/**
	 * Reads the varargs as name/value pairs and drops a pair if either side is null. With an odd
	 * count the last element is ignored, and a repeated name keeps its later value. ("a", 1, "b",
	 * null, "c") gives {a=1}.
	 */
	private Map<String, Object> toMap(Object[] params) {
		Map<String, Object> map = new HashMap<String, Object>();
		for (int i = 0; i < params.length - 1; i += 2) {
			if (params[i] != null && params[i + 1] != null)
				map.put(params[i].toString(), params[i + 1]);
		}
		return map;
	}

	<T> void request(final String suffix, final RequestMethod method, final Map<String, String> headers, final Map<String, Object> params, final Object body,
	                 final Class<T> responseClass, final ResponseHandler<T> responseHandler) {
		// Nothing in this class re-enables the activity or hides the progress indicator
		// afterwards.
		this.context.setEnabled(false);
		this.context.showProgress(true);
		AsyncTask<Void, Object, T> task = new AsyncTask<Void, Object, T>() {
			private Throwable error;

			@Override
			protected T doInBackground(Void... voids) {
				HttpURLConnection con = null;
				try {
					String query;
					// An empty Uri.Builder with query parameters builds an encoded "?k=v&..."
					// string, or "" when there are none, so suffix + query yields the path plus
					// the query.
					Uri.Builder uriBuilder = new Uri.Builder();
					if (params != null) {
						for (Map.Entry<String, Object> entry : params.entrySet()) {
							uriBuilder.appendQueryParameter(entry.getKey(), entry.getValue().toString());
						}
					}
					query = uriBuilder.build().toString();
					con = (HttpURLConnection) getUrl(suffix + query).openConnection();
					con.setRequestMethod(method.toString());
					con.setRequestProperty("User-Agent", getUserAgent(context));
					if (headers != null)
						for (Map.Entry<String, String> header : headers.entrySet()) {
							if (header.getKey() != null && header.getValue() != null)
								con.setRequestProperty(header.getKey(), header.getValue());
						}
					// Only the body-taking helpers pass a body. Content-Type and doOutput have to
					// be set before the output stream is opened.
					if (body != null) {
						con.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
						con.setDoOutput(true);
						String bodyStr = gson.toJson(body);
						con.getOutputStream().write(bodyStr.getBytes());
					}

					// getResponseCode sends the request and waits for the status line.
					switch (con.getResponseCode()) {
						case 200:
							// The body is read in full before the headers are published, so
							// onHeaders only ever follows a completed read.
							String json = IOUtils.toString(con.getInputStream(), "utf-8");
							publishProgress(con.getHeaderFields());
							// With String as the response class the raw text is returned without
							// parsing.
							return responseClass != String.class ? gson.fromJson(json, responseClass) : (T) json;
						// A parsed envelope with message "Bad id" and debugMessage "x" gives the
						// error text "Bad id\n\nDebug message:\nx".
						case 400:
						case 500:
							try {
								// An error reply with no body gives a null stream or a null envelope.
								InputStream errorStream = con.getErrorStream();
								String errorJson = errorStream == null ? null : IOUtils.toString(errorStream, "utf-8");
								Response response = gson.fromJson(errorJson, Response.class);
								String message = response == null || TextUtils.isEmpty(response.message) ? "<no message>" : response.message;
								if (response != null && !TextUtils.isEmpty(response.debugMessage))
									message += "\n\nDebug message:\n"+response.debugMessage;
								throw new IOException(message);
							} catch (JsonParseException ignored) {
								// Reached when the error body is not valid JSON; the text is then
								// the status line, for example "500 Internal Server Error".
								throw new IOException(con.getResponseCode() + " " + con.getResponseMessage());
							}
						case 401:
							// A 401 logs out a signed-in user before reporting
							// NotSignedInException.
							if (context.isLoggedIn())
								context.logOut(true);
							throw new NotSignedInException();
						default:
							throw new IOException(con.getResponseCode() + " " + con.getResponseMessage());
					}
				} catch (IOException error) {
					try {
						if (con != null && con.getResponseCode() == 401) {
							if (context.isLoggedIn())
								context.logOut(true);
							error = new NotSignedInException(error);
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
					error.printStackTrace();
					// The progress message is posted before the result, so the error field is set
					// by the time onPostExecute reads it.
					publishProgress(error);
				} catch (JsonParseException error) {
					// A 200 reply whose body does not parse as the response class.
					error.printStackTrace();
					publishProgress(error);
				}
				// Every failure path returns null as the result.
				return null;
			}

			@Override
			protected void onPostExecute(T response) {
				currentTask = null;
				// A cancelled task does not call the handler.
				if (responseHandler != null && !isCancelled())
					responseHandler.onResponse(context, response, error);
			}

			@Override
			protected void onProgressUpdate(Object... values) {
				// values[0] is either a Throwable from a failure or the header map from a 200
				// reply.
				if (values[0] instanceof Throwable) {
					error = (Throwable) values[0];
					// Make offline exception more helpful
					NetworkInfo netInfo = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
					// Any error, NotSignedInException included, is replaced by this message when
					// no network is connected.
					if (netInfo == null || !netInfo.isConnected())
						error = new ConnectException("No internet connection. Please try again later.");
				} else if (values[0] instanceof Map && responseHandler instanceof HeaderHandler && !isCancelled()) {
					((HeaderHandler) responseHandler).onHeaders((Map<String, List<String>>) values[0]);
				}
			}
		}.execute();
		// Only GETs are tracked, so cancel can abort only the most recent GET; an earlier GET's
		// task is overwritten and can no longer be cancelled.
		if (method == RequestMethod.GET)
			currentTask = task;
	}

	public boolean cancel() {
		if (currentTask != null) {
			AsyncTask task = currentTask;
			currentTask = null;
			// cancel(true) can interrupt the background thread; the result is AsyncTask's, and
			// false is returned when no task is tracked.
			return task.cancel(true);
		}
		return false;
	}

	public static class DateSerializer implements JsonDeserializer<Date>, JsonSerializer<Date> {
		private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);

		DateSerializer() {
			dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		}

		@Override
		public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
			try {
				// Text that does not match the pattern produces null instead of a parse exception.
				return dateFormat.parse(json.getAsString());
			} catch (ParseException e) {
				e.printStackTrace();
				return null;
			}
		}

		@Override
		public JsonElement serialize(Date src, Type typeOfSrc, JsonSerializationContext context) {
			return new JsonPrimitive(dateFormat.format(src));
		}
	}

	private static class ByteArrayToBase64TypeAdapter implements JsonSerializer<byte[]>, JsonDeserializer<byte[]> {
		@Override
		public byte[] deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
			// NO_WRAP matches the encoding createQuestion uses for image bytes.
			return Base64.decode(json.getAsString(), Base64.NO_WRAP);
		}

		@Override
		public JsonElement serialize(byte[] src, Type typeOfSrc, JsonSerializationContext context) {
			return new JsonPrimitive(Base64.encodeToString(src, Base64.NO_WRAP));
		}
	}
}
