package com.rennenia.applib.a4u;

import android.util.Log;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

/**
 * Asks a server and reads its JSON answer.
 */
public class JSONParser {

	private static final String TAG = "JSONParser";

	/**
	 * GET request
	 * @return the answer, or null when there is none or it is not a JSON object
	 */
	public JSONObject getJSONFromUrl(String url) {
		return request(new HttpGet(url));
	}

	/**
	 * POST request with the given form fields
	 * @return the answer, or null when there is none or it is not a JSON object
	 */
	public JSONObject getJSONFromUrl(String url, String[] names, String[] values) {
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>(names.length);
		for (int i = 0; i < names.length; i++) {
			params.add(new BasicNameValuePair(names[i], values[i]));
		}
		HttpPost httpPost = new HttpPost(url);
		try {
			httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			return null;
		}
		return request(httpPost);
	}

	private JSONObject request(HttpUriRequest request) {
		DefaultHttpClient httpclient = new DefaultHttpClient();
		try {
			HttpResponse response = httpclient.execute(request);
			return new JSONObject(EntityUtils.toString(response.getEntity(), "UTF-8"));
		} catch (Exception e) {
			Log.w(TAG, "No JSON from " + request.getURI() + ": " + e);
			return null;
		} finally {
			httpclient.getConnectionManager().shutdown();
		}
	}
}
