/*
 * Builds and sends one HTTP GET or POST request with Apache HttpClient, then keeps the status
 * code, reason phrase and body text of the response for the caller to read. Callers set the URL,
 * headers, parameters and optional body, call execute, then read getResponseCode, getErrorMessage
 * and getResponse. Headers and parameters accumulate until cleared, so reusing an instance resends
 * earlier values. Each request uses a fresh client whose connections are shut down when it
 * finishes.
 */
package com.talrerio.apps.android.util;

import android.os.Bundle;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;

public class RestClient {

	private static final String TAG = "SendMe-RestClient";

	public enum RequestMethod {
		POST, GET
	};

	/**
	 * Pairs are kept in insertion order, and duplicate names are kept and sent repeatedly.
	 */
	private ArrayList<NameValuePair> mHeaders;
	private ArrayList<NameValuePair> mParams;

	private String mUrl;
	private String mBody;

	/**
	 * The response fields are written only by executeRequest. They keep earlier values (0 and null
	 * at first) if a request throws before a response arrives.
	 */
	private int mResponseCode;
	private String mMessage;

	/**
	 * This field is left unchanged when a response has no entity, so it can still hold text from
	 * an earlier request.
	 */
	private String mResponse;

	public String getUrl() {
		return mUrl;
	}

	public void setUrl(String mUrl) {
		this.mUrl = mUrl;
	}

	public String getBody() {
		return mBody;
	}

	public void setBody(String mBody) {
		this.mBody = mBody;
	}

	public RestClient() {
		mHeaders = new ArrayList<NameValuePair>();
		mParams = new ArrayList<NameValuePair>();
		// The body starts empty, so a POST sends an empty UTF-8 entity unless a body or parameters
		// are set.
		mBody = "";
	}

	public RestClient(String url) {
		this();
		mUrl = url;
	}

	public RestClient(String url, Bundle headers, Bundle params) {
		this(url);
		if (headers != null) {
			addHeaders(headers);
		}

		if (params != null) {
			addParams(params);
		}
	}

	public void clearParams() {
		mParams.clear();

	}

	/**
	 * Only empties the header list; it adds nothing.
	 */
	public void addHeaders() {
		mHeaders.clear();
	}

	/**
	 * Keys are read with getString, so a non-string Bundle value becomes a pair with a null value.
	 */
	public void addParams(Bundle b) {
		for (String key : b.keySet()) {
			mParams.add(new BasicNameValuePair(key, b.getString(key)));
		}
	}

	public void addParam(String name, String value) {
		mParams.add(new BasicNameValuePair(name, value));
	}

	public void addHeader(String name, String value) {
		mHeaders.add(new BasicNameValuePair(name, value));
	}

	public void addHeaders(Bundle b) {
		for (String key : b.keySet()) {
			mHeaders.add(new BasicNameValuePair(key, b.getString(key)));
		}
	}

	public void execute(RequestMethod method) throws IOException {
		Log.d(TAG, "method: " + method);
		Log.d(TAG, "url: " + mUrl);
		switch (method) {
		case GET: {
			// add parameters
			String combinedParams = "";
			if (!mParams.isEmpty()) {
				// Parameters become a URL-encoded query, e.g. a=1 and b=x y give ?a=1&b=x+y.
				// Nothing is appended when the list is empty.
				combinedParams += "?" + URLEncodedUtils.format(mParams, "UTF-8");
			}
			HttpGet request = new HttpGet(mUrl + combinedParams);

			// add headers
			for (NameValuePair h : mHeaders) {
				request.addHeader(h.getName(), h.getValue());
			}

			executeRequest(request, mUrl);
			break;
		}
		case POST: {
			HttpPost request = new HttpPost(mUrl);

			if (mBody != null) {
				try {
					// The body is sent as a UTF-8 string entity. The log line prints the
					// form-encoded parameters, not the body.
					StringEntity entity = new StringEntity(mBody, HTTP.UTF_8);
					request.setEntity(entity);
					Log.d(TAG, "entity: " + this.getEntity());
				} catch (Exception e) {
					Log.e(TAG, "entity could not be created.");
				}
			}

			// add headers
			for (NameValuePair h : mHeaders) {
				request.addHeader(h.getName(), h.getValue());
			}

			// When parameters exist, their form entity replaces the body entity set above, so body
			// and parameters are never sent together.
			if (!mParams.isEmpty()) {
				request.setEntity(new UrlEncodedFormEntity(mParams,
						HTTP.UTF_8));
			}

			executeRequest(request, mUrl);
			break;
		}
		}
	}

	/**
	 * Form-encodes the current parameters into text such as a=1&b=2.
	 */
	public String getEntity() throws IOException {
		String entityString = streamToString(new UrlEncodedFormEntity(mParams,
				HTTP.UTF_8).getContent());
		return entityString;
	}

	public String getResponse() {
		return mResponse;
	}

	public String getErrorMessage() {
		return mMessage;
	}

	public int getResponseCode() {
		return mResponseCode;
	}

	/**
	 * Fills the response fields from the status line and the entity. The outer finally shuts the
	 * connection manager down even when execute or reading throws, and the IOException still
	 * reaches the caller.
	 */
	private void executeRequest(HttpUriRequest request, String url)
			throws IOException {
		HttpClient client = new DefaultHttpClient();

		HttpResponse httpResponse;

		try {
			httpResponse = client.execute(request);
			Log.d(TAG, "RESPONSE STRING: " + httpResponse.toString());
			mResponseCode = httpResponse.getStatusLine().getStatusCode();
			Log.d(TAG, "ResponseCode: " + mResponseCode);
			mMessage = httpResponse.getStatusLine().getReasonPhrase();
			Log.d(TAG, "Message: " + mMessage);

			HttpEntity entity = httpResponse.getEntity();

			if (entity != null) {

				InputStream instream = entity.getContent();
				try {
					mResponse = streamToString(instream);
					Log.d(TAG, "Response: " + mResponse);
				} finally {
					// Closing the input stream will trigger connection release
					instream.close();
				}
			}
		} finally {
			client.getConnectionManager().shutdown();
		}

	}

	/**
	 * Reads with the platform default charset and appends lines without separators, so a body with
	 * the lines a and b returns ab. The stream is not closed here.
	 */
	public static String streamToString(InputStream is) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
		String line;

		while ((line = reader.readLine()) != null) {
			sb.append(line);
		}

		return sb.toString();
	}

	public static Bundle listToBundle(List<NameValuePair> items) {
		Bundle retValue = new Bundle();

		// Bundle keeps one value per key, so a later pair with a repeated name overwrites an
		// earlier one.
		for (NameValuePair item : items) {
			retValue.putString(item.getName(), item.getValue());
		}
		return retValue;
	}

}
