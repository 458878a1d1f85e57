/*
 * Posts the statistics of one recommendation run to a report server from a background AsyncTask
 * thread. The constructor stores the method number, match counts, duration, relevance range and
 * ranked apps. doInBackground serializes them as {"report":{…,"AppsRanks":[…]}} in the form field
 * "report". The server's response is read to the end but not inspected, so nothing here depends on
 * what the server returns.
 */
package com.rennenia.applib.recom;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.LinkedList;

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

public class RecomReport extends AsyncTask<Void, Void, Void> {

	private final String report_link = "https://reports.example/mobile/recom_report.php";

	private long duration;
	private float avgRelev, minRelev, maxRelev;
	private int method;
	private int found_to_rank;
	private int found_not_installed;
	private LinkedList<AppRank> appRank = new LinkedList<AppRank>();

	/**
	 * Replaces the default empty list, so appRank may end up null; doInBackground checks for that.
	 */
	public RecomReport(int method, int found_to_rank, int found_not_installed, long duration, float maxRelev, float avgRelev, float minRelev, LinkedList<AppRank> appRank) {
		this.method = method;
		this.found_to_rank = found_to_rank;
		this.found_not_installed = found_not_installed;
		this.duration = duration;
		this.maxRelev = maxRelev;
		this.avgRelev = avgRelev;
		this.minRelev = minRelev;
		this.appRank = appRank;
	}

	/**
	 * Runs the task unconditionally, unlike ActionReport. Like any AsyncTask, each instance can be
	 * sent only once.
	 */
	public void send() {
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
			// The JSON keys differ from the field names: found_to_rank becomes "Matching" and
			// found_not_installed becomes "NotInstalled". put throws JSONException for a NaN or
			// infinite relevance; that exception is swallowed and nothing is posted.
			json.put("Method", method);
			json.put("Matching", found_to_rank);
			json.put("NotInstalled", found_not_installed);
			json.put("MinRelev", minRelev);
			json.put("AvgRelev", avgRelev);
			json.put("MaxRelev", maxRelev);
			json.put("Duration", duration);

			// "AppsRanks" is left out entirely when there are no ranked apps.
			if (appRank != null && appRank.size() > 0) {
				for (AppRank app : appRank) {

					JSONObject appJson = new JSONObject();
					appJson.put("AppId", app.AppId);
					appJson.put("Rank", app.rank);
					// MatchCnt is the number of concept phrases stored for the app, e.g. 3 for a
					// map holding three phrases.
					appJson.put("MatchCnt", app.contepts.size());

					array.put(appJson);
				}
				json.put("AppsRanks", array);
			}
			report.put("report", json);

			HttpPost httpPost = new HttpPost(report_link);
			ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
			nameValuePairs.add(new BasicNameValuePair("report", report.toString()));

			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			InputStream is = null;
			httpclient.getParams().setParameter("http.useragent", USER_AGENT);

			// read response
			HttpResponse response = httpclient.execute(httpPost);

			HttpEntity entity = response.getEntity();
			is = entity.getContent();
			final String ENCODING = "iso-8859-1";
			BufferedReader reader = new BufferedReader(new InputStreamReader(is, ENCODING), 8);
			StringBuilder sb = new StringBuilder();
			String line = null;
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
			is.close();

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
			// Releases the client's connections whether the post succeeded or threw.
			httpclient.getConnectionManager().shutdown();
		}
		return null;
	}

}
