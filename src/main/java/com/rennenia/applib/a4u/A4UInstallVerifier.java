package com.rennenia.applib.a4u;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.rennenia.applib.logic.AppLibTracker;
import com.rennenia.applib.logic.Settings;
import com.rennenia.applib.recom.Action;
import com.rennenia.applib.recom.ActionReport;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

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

/**
 * Checks whether a recommended package got installed. checkInstalled schedules a first check after
 * CHECK_DELAY. If the package is still missing, that check schedules one more, and only a miss on
 * that second check is reported as not installed.
 */
public class A4UInstallVerifier extends BroadcastReceiver {
	private static final String METHOD_TAG = "AD_METHOD";
	private static final String APP_PACKAGE = "APP_PACKAGE";
	private static final String SENDING_PKG = "SND_PKG";
	private static final int CHECK_DELAY = 3 * 60 * 1000; // 3 minuty
	/**
	 * 3 + 4 = 7 minutes (420000 ms), counted from the first check, so the last check comes about
	 * 10 minutes after checkInstalled.
	 */
	private static final int SECOND_DELAY = CHECK_DELAY + 4 * 60 * 1000;
	private static final String FIRST_TIME = "FIRST_TIME";

	public static final String METHOD_A4U = "METHOD_A4U";
	public static final String METHOD_FA4U = "METHOD_FA4U";
	private static final String ANALITICS_A4U_CATHEGORY = "Apps4You";
	private final String report_link = "https://api.a4u.example/mobile/action_report.php";
	private static final String ANALITICS_FA4U_CATHEGORY = "FrontApps4You";
	private static final String ANALITICS_A4U_NOT_INSTALLED_ACTION = "not installed";
	private static final String ANALITICS_A4U_INSTALLED_ACTION = "installed";
	private static final String ANALITICS_A4U_ALREADY_INSTALLED_ACTION = "already installed";
	private static final String TAG = "A4UInstallVerifier";
	@SuppressWarnings("unused")
	private static final boolean debug = false;
	private static String USER_AGENT = "APPLIB/APPS 4 YOU";

	public A4UInstallVerifier() {
	}

	/**
	 * Metoda odbierajaca zgloszenie od serwisu dzialajacego w tle, zaplanowane
	 * wczesnie przez nas, lub przez AlarmManage. Odbieramy jej broadcast:
	 * {@link A4UInstallVerifier}. Sprawdza ona czy apkiacja zostala zainstalowana
	 * (na podstawie samej nzawy pkg danej aplikacji)
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		// Pobranie nazwy pkg aplkacji.
		String packa = intent.getStringExtra(APP_PACKAGE);
		String method = intent.getStringExtra(METHOD_TAG);

		String pkg = intent.getStringExtra(SENDING_PKG);
		String currPKG = context.getPackageName();
		// All three extras are required. The sender package must equal this app's own, which
		// checkInstalled stores there, and package names of one character are ignored.
		if (packa != null && method != null && pkg != null) {
			if (pkg.equals(currPKG) && packa.length() > 1) {
				// Okreslenie typu metody (od starej rekomendacji a potem
				// frontowie)
				String cat = (method.equals(METHOD_FA4U)) ? ANALITICS_FA4U_CATHEGORY : ANALITICS_A4U_CATHEGORY;
				// Instancja naszego A4UTrackera.
				AppLibTracker track = AppLibTracker.getInstance(context);
				// Sprawdzanie i wysylanie ogprazanie
				if (hasPackage(context, packa)) {
					// Raporty ida do serwera: poza watkiem glownym, broadcast trwa az zostana wyslane.
					final PendingResult pending = goAsync();
					new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								report(context, track, getRecomMethod(context), "INSTALLED", packa);
								logD(ANALITICS_A4U_INSTALLED_ACTION + packa);
								track.send(cat, ANALITICS_A4U_INSTALLED_ACTION, packa, 1);
								if (isAutoRecomEnabled(context) && Settings.isOnline(context)) {
									new ActionReport(context).send();
								}
							} finally {
								pending.finish();
							}
						}
					}).start();
				} else {
					// Przy pierwszym sprawdzeniu zaplanuj drugie po SECOND_DELAY
					String first = intent.getStringExtra(FIRST_TIME);
					// The first alarm carries FIRST_TIME and the rescheduled one carries "NOT", so
					// a package is checked at most twice.
					if (first != null && first.equals(FIRST_TIME)) {
						AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

						Intent i = new Intent(context, A4UInstallVerifier.class);
						i.putExtra(APP_PACKAGE, packa);
						i.putExtra(METHOD_TAG, method);
						i.putExtra(SENDING_PKG, pkg);

						i.putExtra(FIRST_TIME, "NOT");

						// The cast applies to the millisecond count before the division. A
						// different request code gives each alarm its own PendingIntent.
						int id = (int) System.currentTimeMillis() / 1000;
						PendingIntent pi = PendingIntent.getBroadcast(context, id, i,
								PendingIntent.FLAG_ONE_SHOT);
						// RTC_WAKEUP fires at the wall-clock time even while the device sleeps.
						am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + SECOND_DELAY, pi);

					} else {
						logD(ANALITICS_A4U_NOT_INSTALLED_ACTION + packa);
						track.send(cat, ANALITICS_A4U_NOT_INSTALLED_ACTION, packa, 1);
					}
				}
			}

		}

	}

	/**
	 * Sprawdzenie czy aplikacja zostala zainstalowana.
	 * 
	 * @param ctx
	 *            kontekst aplikacji.
	 * @param app
	 *            nazwa aplikacji (pkg).
	 * @param type
	 *            typ metody opiszemy nia akcje w Google Analitics.
	 */
	public static void checkInstalled(Context ctx, String app, String type) {
		// A package already present is reported as "already installed" and no alarm is set.
		if (hasPackage(ctx, app)) {
			String cat = (type.equals(METHOD_FA4U)) ? ANALITICS_FA4U_CATHEGORY : ANALITICS_A4U_CATHEGORY;
			logD(ANALITICS_A4U_INSTALLED_ACTION + app);
			AppLibTracker.getInstance(ctx).send(cat, ANALITICS_A4U_ALREADY_INSTALLED_ACTION, app, 1);
		} else {
			AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);

			Intent i = new Intent(ctx, A4UInstallVerifier.class);
			i.putExtra(APP_PACKAGE, app);
			i.putExtra(METHOD_TAG, type);
			i.putExtra(SENDING_PKG, ctx.getPackageName());
			i.putExtra(FIRST_TIME, FIRST_TIME);

			int id = (int) System.currentTimeMillis() / 1000;
			PendingIntent pi = PendingIntent.getBroadcast(ctx, id, i, PendingIntent.FLAG_ONE_SHOT);
			am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + CHECK_DELAY, pi);
		}

	}

	// /////////////////SharedPreferences ////////////////////////
	private SharedPreferences prefs;

	private SharedPreferences getPrefs(Context ctx) {
		if (prefs == null) {
			prefs = Settings.getPrefs(ctx);
		}
		return prefs;
	}

	private int FEATURE_AUTO_RECOM_ID = 1;

	private boolean isAutoRecomEnabled(Context ctx) {
		return (getPrefs(ctx).getInt("Feat", 14) & FEATURE_AUTO_RECOM_ID) == FEATURE_AUTO_RECOM_ID;
	}

	/**
	 * -5 marks a value not yet read. The stored default of -1 makes report() do nothing.
	 */
	private int recomendation_method = -5;

	/**
	 * Metoda zwracajaca identyfikator pobieranej rekomendacji.
	 * 
	 * @param ctx
	 *            kontekst aplikacji.
	 * @return identyfikator rekomendacji.
	 */
	private int getRecomMethod(Context ctx) {
		if (recomendation_method == -5) {
			recomendation_method = getPrefs(ctx).getInt("APPSFORYOUMETHOD", -1);
		}

		return recomendation_method;
	}

	/**
	 * Metoda wysylajaca analitik do GoogleAnalitics oraz dodajaca wpisy do bazy
	 * danych o zainstalowanej lub nie aplikacji.
	 * 
	 * @param ctx
	 *            kontekst aplikacji.
	 * @param track
	 *            instancja trackera analitycznego
	 * @param method
	 *            metoda uzyta do wygenerowania rekomendacji.
	 * @param action
	 *            akcja opisywana.
	 * @param packa
	 *            nazwa pkg aplikacji na ktora zakonczona jest akcja.
	 */
	private void report(Context ctx, AppLibTracker track, int method, String action, String packa) {
		// Nothing is tracked or stored unless auto recommendation is on and the method is
		// non-negative.
		if (isAutoRecomEnabled(ctx) && getRecomMethod(ctx) >= 0) {
			// Report information to GOOGLE ANALITICS
			if (track != null) {
				track.sendRecom(method, action, packa, 1);
			}
			// Store the report in the local database
			A4UDatabase.report(ctx, method, action, packa);
			// Send all reports to our server
			if (Settings.isOnline(ctx)) {
				// The report was stored locally first, so when offline or when sending fails it
				// stays queued for a later send.
				sendReports(ctx);
			}
		}
	}

	/**
	 * Metoda wysylajaca do naszego serwera dane o tym czy aplikacja zostala
	 * wlasnie zainstalowana przez nas.
	 * 
	 * @param ctx
	 *            kontekst aplikacji.
	 */
	private void sendReports(Context ctx) {
		// Pobierz z bazy danych informacje o aplikacjach ktore zostaly oglosene.
		Action[] actions = A4UDatabase.getActionReport(ctx);
		HttpClient httpclient = new DefaultHttpClient();
		try {
			JSONObject json = new JSONObject();
			JSONObject report = new JSONObject();
			JSONArray tab = new JSONArray();
			// With no stored actions, an empty "report" object is still posted.
			if (actions != null && actions.length > 0) {
				for (Action app : actions) {
					JSONObject j = new JSONObject();
					j.put("Method", app.method);
					j.put("Action", app.action);
					j.put("Package", app.packa);
					tab.put(j);
				}
				report.put("actions", tab);
			}

			json.put("report", report);

			HttpPost httppost = new HttpPost(report_link);
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
			nameValuePairs.add(new BasicNameValuePair("report", json.toString()));

			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

			// Execute HTTP Post Request
			httpclient.getParams().setParameter("http.useragent", USER_AGENT);
			HttpResponse response = httpclient.execute(httppost);

			String json_string = null;
			InputStream is = response.getEntity().getContent();

			// The response is read as ISO-8859-1. Stored reports are cleared only when it parses
			// and "result" is 1; any exception leaves them for the next send.
			BufferedReader reader = new BufferedReader(new InputStreamReader(is, "iso-8859-1"), 8);
			StringBuilder sb = new StringBuilder();
			String line = null;
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
			is.close();
			json_string = sb.toString();

			JSONObject resp = new JSONObject(json_string);
			if (resp != null) {
				if (resp.has("result") && resp.getInt("result") == 1) {
					A4UDatabase.clearReports(ctx);
				}

			}

		} catch (JSONException e) {
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			httpclient.getConnectionManager().shutdown();
		}
	}

	/**
	 * Metoda sprawdza czy w systemie zostala zainstalowana aplikacja o nazwie
	 * &quot;pkg&quot;.
	 * 
	 * @param ctx
	 *            kontekst aplikacji.
	 * @param pkg
	 *            nazwa pkg aplikacji.
	 * @return <tt>true</tt> jesli aplikacja jest zainstalowana, w przeciwnym
	 *         przypadku <tt>false</tt>
	 */
	private static boolean hasPackage(Context ctx, String pkg) {
		boolean good_instalation = false;
		List<ApplicationInfo> list = Settings.getInstalledPackages(ctx,
				PackageManager.GET_META_DATA);
		outfor: for (ApplicationInfo inf : list) {
			// System apps and updated system apps never count as installed, even when the name
			// matches.
			if ((inf.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
				if ((inf.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == 0) {
					if (inf.packageName.equals(pkg)) {
						good_instalation = true;
						break outfor;
					}
				}
			}
		}
		return good_instalation;
	}

	private static void logD(String string) {
	}

}
