/*
 * Uploads the stored Action records to a report server from a background AsyncTask thread. The
 * constructor snapshots the records from A4UDatabase. send() starts the task only when there is
 * something to report. doInBackground builds {"report":{"actions":[{Method,Action,Package},…]}}
 * and posts it as the form field "report". The response is read as text and parsed as JSON, and
 * the stored reports are cleared only when the server answers with result 1.
 */
package com.rennenia.applib.recom;

import android.content.Context;
import android.os.AsyncTask;

import com.rennenia.applib.a4u.A4UDatabase;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActionReport extends AsyncTask<Void, Void, Void> {

	private final String report_link = "https://reports.example/mobile/action_report.php";
	private Context mContext;
	private Action[] actions;

	public ActionReport(Context c) {
		mContext = c;
		// The records are read once, on the constructing thread; any recorded after this point are
		// not part of this upload.
		actions = A4UDatabase.getActionReport(c);
	}

	/**
	 * Skips the network round trip when there is nothing to report. An AsyncTask can run only
	 * once, so each upload needs a new ActionReport.
	 */
	public void send() {
		if(actions!=null && actions.length > 0)
			execute();
	}

	private static String USER_AGENT = "APPLIB/APPS 4 YOU";

	@Override
	protected Void doInBackground(Void... params) {
		HttpClient httpclient = new DefaultHttpClient();
		try {
			JSONObject report = new JSONObject();

			JSONObject json = new JSONObject();
			JSONArray array = new JSONArray();

			// If there are no actions, no "actions" key is written and the report is just
			// {"report":{}}.
			if (actions != null && actions.length>0) {
				for (Action action : actions) {

					JSONObject appJson = new JSONObject();
					appJson.put("Method", action.method);
					appJson.put("Action", action.action);
					appJson.put("Package", action.packa);

					array.put(appJson);
				}
				json.put("actions", array);
			}
			report.put("report", json);

			HttpPost httpPost = new HttpPost(report_link);
			ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
			nameValuePairs.add(new BasicNameValuePair("report", report.toString()));

			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			InputStream is = null;
			String result = "";
			httpclient.getParams().setParameter("http.useragent", USER_AGENT);

			// read response
			HttpResponse response = httpclient.execute(httpPost);

			HttpEntity entity = response.getEntity();
			is = entity.getContent();
			// The response bytes are decoded as ISO-8859-1, so every byte maps to one character
			// before the JSON is parsed.
			final String ENCODING = "iso-8859-1";
			BufferedReader reader = new BufferedReader(new InputStreamReader(is, ENCODING), 8);
			StringBuilder sb = new StringBuilder();
			String line = null;
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
			is.close();
			result = sb.toString();

			// convert response to JSON

			JSONObject resp = new JSONObject(result);
			// The stored reports are kept for a later upload whenever the response is not valid
			// JSON, lacks "result", or has a value other than 1. A JSON parse failure lands in the
			// silent catch below.
			if (resp != null
					&& resp.has("result")
					&& resp.getInt("result") == 1) {
				A4UDatabase.clearReports(mContext);
			}

		} catch (JSONException e) {

		} catch (UnsupportedEncodingException e) {
			// log exception
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			// log exception
			e.printStackTrace();
		} catch (IOException e) {
			// log exception
			e.printStackTrace();
		} finally {
			// Runs on every path, including after exceptions, so the client's connections are
			// always released.
			httpclient.getConnectionManager().shutdown();
		}
		return null;
	}

}
