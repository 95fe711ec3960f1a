package com.vallalix.android.common;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Base64;

import com.vallalix.android.pgcommon.ContextHolder;
import com.vallalix.android.pgcommon.Identifiers;
import com.vallalix.android.pgcommon.PGDHttpServiceBridge;
import com.vallalix.android.pgcommon.PGLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonHttpService extends BroadcastReceiver {
	public static final String LOG_TAG = "JsonHttpService";
	public static final String ACTION_TRIGGER = "com.vallalix.android.TriggerHttpService";
	
	// For handling errors in the request file.
	public static final int ERROR_REQUEST_EXPIRED = -1;
	public static final int ERROR_MALFORMED_REQUEST_FILE = -10;
	public static final int ERROR_REREADING_REQUEST_FILE = -11;
	public static final int ERROR_MALFORMED_HEADERS = -12;
	public static final int ERROR_MISSING_METHOD = -16;
	public static final int ERROR_MISSING_URL = -15;
	public static final int ERROR_INVALID_METHOD = -20;
	public static final int ERROR_POST_BODY_MISSING = -21;
	public static final int ERROR_POST_BODY_MALFORMED = -22;
	public static final int ERROR_POST_BODY_UNEXPECTED = -23;
	public static final int ERROR_HTTP_FAILURE = -30;
	
	public static final int ERROR_RESPONSE_TOO_LARGE = -40;
	private static final long MAX_RESPONSE_LENGTH = 4194304;
	
	private static final Lock runLock = new ReentrantLock();
	
	private static Map<String, PendingRequest> pendingRequestCache = new HashMap<String, PendingRequest>();
	
	private static void refreshPendingRequestCache() {
		Map<String, PendingRequest> newCache = new HashMap<String, PendingRequest>();
		
		// listFiles() returns null if the directory does not exist or cannot be read, and then
		// this loop throws. handleTrigger catches that and retries in five minutes.
		for( File file : getRequestsDir().listFiles() ) {
			if( file.isFile() ) {
				String fileName = file.getName();
				if( fileName.endsWith(".json") || fileName.endsWith(".jhs") ) {
					PendingRequest request = pendingRequestCache.get(fileName);
					// A cached request is parsed again only when the file's modification time
					// changes. Otherwise the earlier parse is reused.
					if( request == null || request.lastModified != file.lastModified() ) {
						request = PendingRequest.fromFile(file);
					}
					// unreadable request files are skipped
					if( request != null ) {
						newCache.put(fileName, request);
					}
				}
			}
		}
		
		// The map is rebuilt on every refresh, so entries for deleted files drop out.
		pendingRequestCache = newCache;
	}
	
	private static PendingRequest getNextPendingRequest() {
		Map<String, PendingRequest> lastInGroups = new HashMap<String, PendingRequest>();
		List<PendingRequest> expiredRequests = new ArrayList<PendingRequest>();
		List<PendingRequest> requests = new ArrayList<PendingRequest>(pendingRequestCache.size());
		long currentTime = System.currentTimeMillis();

		// get the earliest request in every sequence group
		for(PendingRequest request : pendingRequestCache.values()) {
			// requestTime and timeToLive are in seconds, so the sum is scaled by 1000 to compare
			// with currentTime in milliseconds. For example, requestTime 1000 with timeToLive 60
			// expires once the clock passes 1,060,000 ms. A timeToLive of 0 means the request
			// never expires.
			if( request.timeToLive != 0 && (request.requestTime + request.timeToLive)*1000 < currentTime ) {
				expiredRequests.add(request);
			} else if( request.sequenceName == null ) {
				requests.add(request);
			} else if( !lastInGroups.containsKey(request.sequenceName) || request.requestTime < lastInGroups.get(request.sequenceName).requestTime ) {
				lastInGroups.put(request.sequenceName, request);
			}
		}
		
		requests.addAll(lastInGroups.values());
		
		// mark the expired requests for deletion
		for(PendingRequest request : expiredRequests) {
			// this will error unless the request specified retry functionality, which does not exist yet
			writeErrorResponse(request, new HttpRequestException(ERROR_REQUEST_EXPIRED, "Request Expired"));
		}
		
		PendingRequest retval = null;
		long timeStamp = 0;
		
		// find a request to send, or determine what time to wait until
		for(PendingRequest request : requests) {
			// goodTo is in seconds, like requestTime and deliveryDelay, and it is scaled to
			// milliseconds only for the comparison.
			long goodTo = request.requestTime + request.deliveryDelay;
			if( goodTo*1000 > currentTime ) {
				// if the delivery delay isn't over, try to wake up from disk as soon as you are ready.
				if( timeStamp == 0 || goodTo < timeStamp ) {
					timeStamp = goodTo;
				}
			} else if( retval == null ) {
				retval = request;
			} else if( request.priority > retval.priority ) {
				retval = request;
			} else if( retval.priority == request.priority && request.requestTime < retval.requestTime ) {
				retval = request;
			}
		}
		
		if( retval == null && timeStamp != 0 ) {
			// This placeholder has a null file and carries the earliest wake time, in seconds, in
			// requestTime. handleTrigger tells it apart from a real request by the null file.
			retval = new PendingRequest(timeStamp);
		}
		
		return retval;
	}
	
	private static class PendingRequest {
		public static final String LOG_TAG = JsonHttpService.LOG_TAG + ".PendingRequest";
		
		public final File file;
		public final long lastModified;
		public final long requestTime;
		
		// possible options
		private final int deliveryDelay; // wait at least this long after requestTime to send, in seconds
		private final int timeToLive; // allow up to this many seconds to elapse between requestTime and delivery
		private final boolean retryOnExpire; // start a new request on expiration (must use sequenceName) (@TODO write this functionality)
		private final int maxRetries; // maximum number of times that this request will retry on expiry (@TODO write this functionality)
		private final int retryDelay; // delay betwen retries of this request, in seconds (@TODO write this functionality)
		private final String sequenceName; // groups requests by name and only sends the oldest at a time
		private final boolean shouldBlockStartup; // wait for this request to complete before starting up
		private final int priority; // the higher the number, the more important it is. (if priorities are equal, the one requested sooner goes first)
		
		// create a dummy PendingRequest object, only used when delaying until a future time is required.
		private PendingRequest(long wakeTime) {
			this.file = null;
			this.lastModified = 0;
			this.requestTime = wakeTime;
			
			this.deliveryDelay = 0;
			this.timeToLive = 0;
			this.retryOnExpire = false;
			this.maxRetries = 0;
			this.retryDelay = 300;
			this.sequenceName = null;
			this.shouldBlockStartup = false;
			this.priority = 0;
		}
		
		private PendingRequest(File file) throws IOException, JSONException {
			this.file = file;
			this.lastModified = file.lastModified();
			
			JSONObject json = new JSONObject(FileUtils.readFileToString(file));
			
			this.requestTime = json.getLong("requestTime");
			JSONObject options = json.optJSONObject("options");
			if( options == null ) {
				options = new JSONObject();
			}
			
			this.deliveryDelay = options.optInt("deliveryDelay", 0);
			
			this.timeToLive = options.optInt("timeToLive", 0);
			this.retryOnExpire = options.optBoolean("retryOnExpire", false);
			this.maxRetries = options.optInt("maxRetries", 0);
			this.retryDelay = options.optInt("retryDelay", 300);
			this.sequenceName = options.optString("sequenceName", null);
			
			this.shouldBlockStartup = options.optBoolean("shouldBlockStartup", false);
            this.priority = options.optInt("priority", 0);
			if( retryOnExpire || maxRetries != 0 ) {
				PGLog.logf(LOG_TAG, "attempting to use retry functionality which is not yet supported! Someone should write it!");
			}
		}
		
		public static PendingRequest fromFile(File file) {
			PendingRequest retval = null;
			try {
				retval = new PendingRequest(file);
			} catch (IOException e) {
				PGLog.logx(LOG_TAG, "PendingRequest.fromFile()", e);
			} catch (JSONException e) {
				PGLog.logx(LOG_TAG, "PendingRequest.fromFile() got a jsonException", e);
				// A file that cannot be parsed gets an error response, and writeResponse deletes
				// it so it is not parsed again. Its requestTime is unknown, so -1 is written. An
				// IOException writes nothing and leaves the file to be retried on a later refresh.
				writeResponse(file, -1, ERROR_MALFORMED_REQUEST_FILE, "Malformed request: " + e, null, null, null);
			}
			return retval;
		}
		
		public RequestData readRequestData() throws HttpRequestException {
			RequestData retval = null;
			try {
				retval = new RequestData(this);
			} catch (IOException e) {
				PGLog.logx(LOG_TAG, "PendingRequest.readRequestData()", e);
				throw new HttpRequestException(ERROR_REREADING_REQUEST_FILE, "IO Error when re-reading request", e);
			} catch (JSONException e) {
				// shouldn't happen - the first read parsed the JSON without error
				throw new HttpRequestException(ERROR_MALFORMED_REQUEST_FILE, "Malformed request: JSON Parse error", e);
			}
			return retval;
		}
	}

	/**
	 * A class that represents an actual HTTP request, as specified by a single .jhs file.
	 *   This class reads the .jhs file from disk, parses it, and provides access to its data.
	 */
	private static class RequestData {
		public static final String LOG_TAG = JsonHttpService.LOG_TAG + ".RequestData";
		
		public final PendingRequest pendingRequest;
		
		public final String method;
		public final String url;
		public final byte[] body;
		public final Map<String, String> headers;
		public final JSONObject response;
		
		// this function assumes that the JSON data is well-formed and throws an exception if it is not.
		private RequestData(PendingRequest pendingRequest) throws IOException, JSONException, HttpRequestException {
			this.pendingRequest = pendingRequest;
			
			// The file is read a second time here, so the method, url, body and headers are only
			// held in memory for the request being sent.
			JSONObject json = new JSONObject(FileUtils.readFileToString(pendingRequest.file));
			
			JSONObject request = json.getJSONObject("request");
			try {
				this.method = request.getString("method");
			} catch(JSONException e) {
				throw new HttpRequestException(ERROR_MISSING_METHOD, "Missing method", e);
			}
			
			try {
				this.url = request.getString("url");
			} catch(JSONException e) {
				throw new HttpRequestException(ERROR_MISSING_URL, "Missing url", e);
			}
			
			// parse the body
			if( "POST".equalsIgnoreCase(this.method) ) {
				if( !request.has("body") ) {
					throw new HttpRequestException(ERROR_POST_BODY_MISSING, "POST request must contain 'body'");
				}
				try {
					this.body = Base64.decode(request.getString("body"), Base64.DEFAULT); // may throw an IllegalArgumentException
				} catch(Throwable e) {
					throw new HttpRequestException(ERROR_POST_BODY_MALFORMED, "Malformed body: " + e);
				}
				if( this.body == null ) {
					throw new HttpRequestException(ERROR_POST_BODY_MALFORMED, "Malformed body resulted in null");
				}
			} else {
				this.body = null;
				if( "GET".equalsIgnoreCase(this.method) ) {
					if( request.has("body") ) {
						throw new HttpRequestException(ERROR_POST_BODY_UNEXPECTED, "GET request should not contain 'body'");
					}
				} else {
					throw new HttpRequestException(ERROR_INVALID_METHOD, "Unknown HTTP method: " + this.method);
				}
			}
			
			// parse the headers
			try {
				this.headers = parseHeaders(request.optJSONObject("headers"));
			} catch(HttpRequestException e) {
				throw e;
			} catch(Exception e) {
				throw new HttpRequestException(ERROR_MALFORMED_HEADERS, "Malformed headers", e);
			}
			
			// parse the response information
			this.response = parseResponse(json.optJSONObject("response"));
		}
		
		private JSONObject parseResponse(JSONObject json) {
			if( json == null ) {
				return new JSONObject();
			} else {
				return json;
			}
		}
		
		private Map<String, String> parseHeaders(JSONObject headerJson) throws HttpRequestException {
			Map<String, String> headerMap = null;
			if( headerJson == null ) {
				headerMap = new HashMap<String, String>(0);
			} else {
				Map<String, String> headers = new HashMap<String, String>(headerJson.length());
					
				for(Iterator<String> iter = headerJson.keys(); iter.hasNext();) {
					String key = iter.next();
					try {
						// getString fails with JSONException when a header value is not a string,
						// and that is reported as ERROR_MALFORMED_HEADERS.
						headers.put(key, headerJson.getString(key));
					} catch (JSONException e) {
						throw new HttpRequestException(ERROR_MALFORMED_HEADERS, "Invalid value for header key: " + key, e);
					}
				}
				headerMap = Collections.unmodifiableMap(headers);
			}
			return headerMap;
		}
	}
	
	private static class HttpRequestException extends Exception {
		private int errorCode;
		
		public HttpRequestException(int errorCode, String message, Throwable throwable) {
			super(errorCode + ": " + message, throwable);
			this.errorCode = errorCode;
		}

		public HttpRequestException(int errorCode, String message) {
			super(errorCode + ": " + message);
			this.errorCode = errorCode;
		}
		
		public int getErrorCode() {
			return errorCode;
		}
	}
	
	private static Context getContext() {
		return ContextHolder.getContext();
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		ContextHolder.setContext(context);
		PGLog.logf(LOG_TAG, "onReceive: %s", intent);
		if( ACTION_TRIGGER.equals(intent.getAction()) ) {
			// Run this in a separate thread, in case of heavy processing
			new Thread() {
				@Override
				public void run() {
					handleTrigger();
				}
			}.start();
		}
	}
	
	private static File getRequestsDir() {
		return new File(getContext().getFilesDir(), "JsonHttpService/Requests");
	}
	
	private static File getResponsesDir() {
		return new File(getContext().getFilesDir(), "JsonHttpService/Responses");
	}

	/**
	 * Handles all requests and responses that are currently on disk. When it is done processing, it sets a deadman_switch
	 *   to catch the case when the HTTP service crashed the app.
	 */
	private static void handleTrigger() {
		// tryLock lets only one thread process requests at a time. A broadcast that arrives while
		// a thread is running returns at once, and the running thread's own trigger() picks up any
		// new work.
		if( !runLock.tryLock() ) {
			// we already have a thread running
			return;
		}
		
		try {
			refreshPendingRequestCache();
			//If there is nothing in the directory, go away!
			PendingRequest request = getNextPendingRequest();
			if( request == null ) {
				PGLog.log(LOG_TAG, "No request to handle!");
				setDeadmanSwitch(-1);
			} else if( request.file == null ) {
				// we have a dummy request meaning that it is time for additional maintenance, but not at this time.
				PGLog.logf(LOG_TAG, "delay until %d", (request.requestTime * 1000));
				setDeadmanSwitch(-1);
				// The AlarmManager needs milliseconds, while requestTime holds seconds, hence the
				// scaling by 1000.
				requestTriggerAtTime(request.requestTime*1000);
			} else {
				PGLog.logf(LOG_TAG, "sendRequest(%s)", request.file.getName());
				sendRequest(request);
				// Only one request is sent per run. Broadcasting again schedules the next one and
				// also arms the five-second dead man's switch.
				trigger();
			}
		} catch (Throwable ex) {
			PGLog.logx(LOG_TAG, "handleTrigger() error", ex);
			//Let requestTriggerAtTime take care of this.
			requestTriggerAtTime(System.currentTimeMillis() + 1000*300);
		} finally {
			runLock.unlock();
		}
	}

	private static int tempId = 0;
	private static void sendRequest(PendingRequest pendingRequest) {
		RequestData requestData;
		try {
			requestData = pendingRequest.readRequestData();
		} catch (HttpRequestException e) {
			writeErrorResponse(pendingRequest, e);
			return;
		}
		Map<String, String> requestHeaders = null;
		Map<String, String> responseHeaders = null;
		
		HttpClient httpClient = new DefaultHttpClient();
		try {
			httpClient.getParams().setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
			
			HttpUriRequest httpUriRequest;
			// A null body means GET, because RequestData leaves the body null only for GET
			// requests.
			if( requestData.body == null ) {
				httpUriRequest = new HttpGet(requestData.url);
			} else {
				httpUriRequest = new HttpPost(requestData.url);
				((HttpPost)httpUriRequest).setEntity(new ByteArrayEntity(requestData.body));
			}
			httpUriRequest.setHeader("User-Agent", getDefaultUserAgent());
			for(Entry<String, String> entry : requestData.headers.entrySet()) {
				// Content-Length is skipped because the HTTP client sets it from the entity, and a
				// value given by the caller could contradict it.
				if( "Content-Length".equalsIgnoreCase(entry.getKey()) ) {
					PGLog.logf(LOG_TAG, "Ignoring header: %s: %s", entry.getKey(), entry.getValue());
				} else {
					httpUriRequest.setHeader(entry.getKey(), entry.getValue());
				}
			}
			// These are the headers actually sent, including User-Agent, and they are echoed back
			// in the response file.
			requestHeaders = convertHeaders(httpUriRequest.getAllHeaders());
			
			HttpResponse response;
			try {
				response = httpClient.execute(httpUriRequest);
				PGLog.logf(LOG_TAG, "RESPONSE: %s", response.getStatusLine());
			} catch (IOException e) {
				throw new HttpRequestException(ERROR_HTTP_FAILURE, "Failed when executing request: " + e, e);
			}
			try {
				responseHeaders = convertHeaders(response.getAllHeaders());
				
				int statusCode = response.getStatusLine().getStatusCode();
				// A response without a body, such as 204 No Content, is answered as an empty body.
				if( response.getEntity() == null ) {
					response.setEntity(new ByteArrayEntity(new byte[0]));
				}
				InputStream inputStream = response.getEntity().getContent();
				// we will need to get the length of the response to know how big to create the array
				// or we might not know, so we need a method of reading:
				long contentLength = response.getEntity().getContentLength();
				// A negative length means the server did not declare one, so the body is buffered
				// up to one byte past the limit and its size is checked after reading.
				if( contentLength < 0 ) {
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					long copyLength = IOUtils.copyLarge(inputStream, baos, 0, MAX_RESPONSE_LENGTH + 1);
					if( copyLength > MAX_RESPONSE_LENGTH ) {
						throw new HttpRequestException(ERROR_RESPONSE_TOO_LARGE, "Response was too large: " + copyLength);
					}
					writeSuccessResponse(requestData, statusCode, baos.toByteArray(), requestHeaders, responseHeaders);
				} else {
					// 4194304 bytes is 4 MiB. Checking the declared length first means the cast to
					// int below cannot overflow.
					if( contentLength > MAX_RESPONSE_LENGTH ) {
						throw new HttpRequestException(ERROR_RESPONSE_TOO_LARGE, "Response was too large: " + contentLength);
					}
					byte[] output = new byte[(int)contentLength];
					
					IOUtils.read(inputStream, output);
					writeSuccessResponse(requestData, statusCode, output, requestHeaders, responseHeaders);
				}
			} catch (IOException e) {
				throw new HttpRequestException(ERROR_HTTP_FAILURE, "Failed when executing request: " + e, e);
			}
		} catch(HttpRequestException e) {
			writeErrorResponse(requestData, e, requestHeaders, responseHeaders);
		} finally {
			// closes the connections, and with them the response stream
			httpClient.getConnectionManager().shutdown();
		}
	}
	
	private static String getDefaultUserAgent() {
		String retval = "JsonHttpService; gzip";
		try {
			String packageName = getContext().getPackageName();
			long packageVersion = 0;
			try {
				// If the version lookup fails, the version stays 0 and the User-Agent is still
				// built.
				packageVersion = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0).versionCode;
			} catch (Exception e) {
			}
			String androidId = new Identifiers(getContext()).getAndroidID();
			String androidSerial = new Identifiers(getContext()).getAndroidSerial();
			retval = String.format("JsonHttpService; %s/%s android_id=%s android_serial=%s; gzip", packageName, packageVersion, androidId, androidSerial);
		} catch (RuntimeException e) {
			// squelch
		}
		return retval;
	}
	
	private static Map<String, String> convertHeaders(Header[] allHeaders) {
		Map<String, String> headers = new HashMap<String, String>();
		for( Header header : allHeaders ) { 
			headers.put(header.getName(), header.getValue());
		}
		return headers;
	}
	
	private static void writeSuccessResponse(RequestData requestData,
			int statusCode, byte[] data, Map<String, String> requestHeaders, Map<String, String> responseHeaders) {
		JSONObject responseExtras = getResponseExtras(requestData, requestHeaders);
		
		PendingRequest req = requestData.pendingRequest;
		writeResponse(req.file, req.requestTime, statusCode, null, data, responseHeaders, responseExtras);
	}
	
	private static void writeErrorResponse(RequestData requestData, HttpRequestException e, Map<String, String> requestHeaders, Map<String, String> responseHeaders) {
		JSONObject responseExtras = getResponseExtras(requestData, requestHeaders);
		PGLog.logx(LOG_TAG, "writeErrorResponse", e);
		PendingRequest req = requestData.pendingRequest;
		writeResponse(req.file, req.requestTime, e.getErrorCode(), e.getMessage(), null, responseHeaders, responseExtras);
	}
	
	private static void writeErrorResponse(PendingRequest pendingRequest, HttpRequestException e) {
		PGLog.logx(LOG_TAG, "writeErrorResponse", e);
		writeResponse(pendingRequest.file, pendingRequest.requestTime, e.getErrorCode(), e.getMessage(), null, null, null);
	}

	private static JSONObject getResponseExtras(RequestData requestData, Map<String, String> requestHeaders) {
		JSONObject responseExtras = new JSONObject();
		try {
			// If sending failed before the request was built, the headers from the request file
			// are used instead.
			if( requestHeaders == null ) {
				requestHeaders = requestData.headers;
			}
			
			// add the request information
			JSONObject requestJson = new JSONObject();
			requestJson.put("headers", requestHeaders == null ? JSONObject.NULL : new JSONObject(requestHeaders));
			requestJson.put("method", requestData.method.toUpperCase());
			requestJson.put("url", requestData.url);
			
			responseExtras.put("request", requestJson);
		} catch(JSONException e) {
			PGLog.logx(LOG_TAG, "Failed adding request to extras", e);
		}
		try {
			// user_info from the request's "response" section is copied through unchanged so the
			// caller can match the response to its request.
			Object userInfoJson = requestData.response.opt("user_info");
			if( userInfoJson != null ) {
				responseExtras.put("user_info", userInfoJson);
			}
		} catch (JSONException e) {
			PGLog.logx(LOG_TAG, "Failed adding user_info to extras", e);
		}
		return responseExtras;
	}
	
	private static void writeResponse(File file, long requestTime, int statusCode, String errorMsg, byte[] data, Map<String, String> responseHeaders, JSONObject responseExtras) {
		long nowTime = System.currentTimeMillis();
		
		JSONObject responseJson;
		try {
			if( responseExtras == null ) {
				responseJson = new JSONObject();
			} else {
				// The extras are copied through a string round trip, so the fields added below
				// never change the caller's object.
				responseJson = new JSONObject(responseExtras.toString());
			}
			responseJson.put("version", 1);
			responseJson.put("requestTime", requestTime);
			responseJson.put("finishTime", nowTime/1000);
			responseJson.put("statusCode", statusCode);
			responseJson.put("error", errorMsg == null ? JSONObject.NULL : errorMsg);
			responseJson.put("data", data == null ? JSONObject.NULL : Base64.encodeToString(data, Base64.NO_WRAP));
			responseJson.put("headers", responseHeaders == null ? JSONObject.NULL : new JSONObject(responseHeaders));
			
			if( !responseJson.has("request") ) {
				responseJson.put("request", JSONObject.NULL);
			}
		} catch(JSONException e) {
			PGLog.log(LOG_TAG, "unexpected error repackaging extras");
			responseJson = new JSONObject();
			// squelch this error since something in the JSONObject class is wrong.
		}
		
		// The current time in milliseconds is put in front of the request's file name, so
		// responses sort in the order they were written.
		File outputFile = new File(getResponsesDir(), nowTime + "_" + file.getName());
		// The response is written to a temporary file first and then moved into place, so a reader
		// never sees a half-written file. tempId keeps temporary names distinct within this
		// process.
		File outputTempFile = new File(outputFile.getParentFile(), outputFile.getName() + ".jtemp" + (++tempId));
		
		try {
			FileUtils.writeStringToFile(outputTempFile, responseJson.toString());
			FileUtils.moveFile(outputTempFile, outputFile);
		} catch (IOException e) {
			PGLog.logf(LOG_TAG, "ERROR - Failed to write response to %s", outputFile.getAbsolutePath());
			FileUtils.deleteQuietly(outputTempFile);
		}
		
		// The request file is deleted whether or not the response could be written, so a request
		// is never sent twice.
		if( !file.delete() ) {
			PGLog.logf(LOG_TAG, "ERROR - Failed to delete request %s", file.getAbsolutePath());
		}
		
		// notify caller of a new response.
		PGDHttpServiceBridge.notifyResponsesAvailable();
	}

	/**
	 * Requests that an ACTION_TRIGGER Intent be sent at a specified time.
	 * If requested trigger time has already passed, the intent is sent almost immediately.
	 * @param triggerAtMillis wall-clock time in milliseconds
	 */
	private static void requestTriggerAtTime(long triggerAtMillis) {
		AlarmManager manager = (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);
		// RTC uses wall-clock time and does not wake the device. A PendingIntent with the same
		// target and action replaces any earlier alarm of the same kind.
		manager.set(AlarmManager.RTC, triggerAtMillis,
				PendingIntent.getBroadcast(getContext(), 0, new Intent(getContext(), JsonHttpService.class).setAction(ACTION_TRIGGER), 0));
	}
	
	/**
	 * Sets the dead man's switch. Dead man's switch will trigger this service to
	 * run, in case the handling of requests failed. We call this whenever we are done
	 * running, in case future data is added.
	 * @param timeMillis how long to wait before dead man's switch triggers. 
	 * If not positive, dead man's switch is only cancelled.
	 */
	public static void setDeadmanSwitch(long timeMillis){
		AlarmManager manager = (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);
		// The category makes this PendingIntent distinct from the one used in
		// requestTriggerAtTime, so cancelling it here leaves that alarm in place.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(getContext(), 0, new Intent(getContext(), JsonHttpService.class)
				.addCategory("trigger.category.DEADMAN_SWITCH")
				.setAction(ACTION_TRIGGER), 0);
		manager.cancel(pendingIntent); //Clear it, if it is already there
		
		if( timeMillis > 0 ) {
			// ELAPSED_REALTIME counts from boot, so changes to the wall clock do not move the dead
			// man's switch.
			manager.set(AlarmManager.ELAPSED_REALTIME,
					SystemClock.elapsedRealtime() + timeMillis,
					pendingIntent);
		}
	}

	/**
	 * Sends an ACTION_TRIGGER Intent to handle any pending requests and set dead man's switch
	 */
	public static void trigger() {
		getContext().sendBroadcast(new Intent(getContext(), JsonHttpService.class).setAction(ACTION_TRIGGER));		
		setDeadmanSwitch(5*1000); // this should be long enough for requests to come flying in
	}
}
