package com.rennenia.applib.a4u;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.util.Log;

import com.rennenia.applib.R;
import com.rennenia.applib.logic.AppLibConfig;
import com.rennenia.applib.logic.AppLibTracker;
import com.rennenia.applib.logic.Settings;
import com.rennenia.applib.recom.RecomUpdater;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * IntentService do pobierania konfiguracji oraz wszystkich rekomendowanych
 * aplikacji.<br/>
 * Ten sam sercive wykonuje pobieranie zdefiniowane w nastepujacych stalych:
 * {@link A4UDownloader#url}, {@link A4UDownloader#imgs},
 * {@link A4UDownloader#fa4upic}.
 */
public class A4UDownloader extends IntentService {
	public static final String HOST_APP_ID = "hostAppId";
	public static final String IMGS_STORAGE = "apps4u";
	public static final String TYPE_TAG = "type";
	public static final String RESULT_TAG = "result";
	public static final String A4U_CONFIG_UPDATED = "a4u_config_updated";
	public static final String url = "https://api.a4u.example/mobile/sync.php";
	public static final String imgs = "https://api.a4u.example/imgs/pic";
	public static final String fa4upic = "https://api.a4u.example/fa4u/pic";
	public static final String fa4upicMTime = "https://api.a4u.example/fa4u/mtime.php";
	public static final String imgMTime = "https://api.a4u.example/imgs/mtime.php";

	private SharedPreferences prefs;
	private boolean app_updated = false;

	public A4UDownloader() {
		super("A4UDownloader Service");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// W przypadku dostarczenia istnego obiectu {@link Intent}:
		if (intent != null) {
			// Pobranie typu aplikacji
			byte appType = intent.getByteExtra("APP_TYPE", (byte) 0);
			// Wykonywanie aktualizacji
			update(this, appType);

			Log.d("Starting Service", "Start");
		}
	}

	/**
	 * Metoda aktualizujaca dane dostepne dla aplikacji.<br/>
	 * Najpierw nastepuje aktualizacja danych {@link AppDescription} dla
	 * opisywanej aplikacji oraz dla aplikacji rekomendowanych przez nas. Pozniej
	 * aktualizowane sa aplikacje dostepne przez nasz mechanizm na opisywanej
	 * aplikacji.
	 * 
	 * @param ctx
	 *            kontekst aplikacji.
	 * @param type
	 *            typ installera.
	 */
	public void update(Context ctx, byte type) {
		// The host app is synced first. Its id is read again before the other steps because
		// updateApp may have deleted and re-inserted its Apps row. Any exception ends the whole
		// run at the catch below, so later steps are skipped and no broadcast is sent.
		try {
			// Pobranie Id aplikacji na podstawie nazwy pakietu.
			int id = AppDescription.getIdFromPackage(ctx);
			// Aktualizuj dane {@link AppDescription} naszej aplikacji.
			app_updated = updateApp(ctx, id, type, true);
			// Pobranie "wlasnego" Id dla aplikacji.
			id = AppDescription.getIdFromPackage(ctx);
			// Aktualizacja rekomendowanych aplikacji.
			updateOtherApps(ctx, id, type);
			// Synchronizacja z naszymi front aplikacjami.
			id += 4096;
			// Front apps are looked up under the host id plus 4096; for example, host id 7 gives
			// list id 4103.
			updateFrontA4U(ctx, id, type);
			// Pobierz rekomendacje.
			if (isAutoRecomEnabled() && Settings.isOnline(getApplicationContext()) && shouldGenerateRecom()) {
				generateRecom();
			}

			// Sent only when the server returned new data for the host app (type 1), not when it
			// reported nothing to update.
			if (app_updated) {
				// Aplikacja pobrala swoja konfiguracja poslij broadcacst zeby ja
				// zaktualizowac w UI.
				sendBroadcast(new Intent(A4UDownloader.A4U_CONFIG_UPDATED));
			}
		} catch (Exception e) {
			AppLibTracker.getInstance(ctx).send("Exception", "A4UD_update", e.getMessage(), 1);
		}

	}

	/**
	 * Metoda dokonujaca aktualizaji informacji o aplikacji identyfikowanej przez
	 * "appID".
	 * 
	 * @param ctx
	 *            kontekst aplikacji.
	 * @param appID
	 *            identyfikator aplikacji.
	 * @param jaki
	 *            typ platformy (sklepu) aplikacji.
	 * @return <tt>true</tt> jesli aplikacja zaktualizowac danych. w przeciwnym
	 *         przypadku <tt>false</tt>
	 */
	private boolean updateApp(Context ctx, int appID, byte jaki, boolean hostApp) {
		// Returns true only when the server answered with type 1 and every database step below
		// completed. Any failure, including a null response, is logged and gives false.
		boolean success = false;
		// Pobranie wersji aplikacji.
		int ver = A4UDatabase.getAppVersion(this, appID);
		JSONParser jParser = new JSONParser();

		int result_type = -1;
		JSONObject json;
		JSONObject j = null;
		// Okreslenie platformy (GP, SA, AM).
		String platform;
		// Any type other than Samsung or Amazon, including the default 0 from the intent, is sent
		// as "GP".
		switch (jaki) {
		case AppLibConfig.APP_TYPE_SAMSUNG:
			platform = "SA";
			break;
		case AppLibConfig.APP_TYPE_AMAZON:
			platform = "AM";
			break;
		default:
			platform = "GP";
		}
		// Przeslij zapytanie do serwera: adres URL, id lub pakiet aplikacji,
		// wersja danych, czy to aplikacja hosta, platforma.
		if (hostApp) {
			String packageName = ctx.getPackageName();
			int applibVersion = getResources().getInteger(R.integer.applib_version);
			int appVersion = getAppVersionCode();
			String appVersionName = getAppVersionName();
			json = jParser.getJSONFromUrl(url, new String[] { "Package", "ver", "myself", "Platform",
					"ApplibVersion", "versionCode", "versionName" }, new String[] { "" + packageName, "" + ver,
					"1", platform, applibVersion + "", appVersion + "", appVersionName });
		} else {
			json = jParser.getJSONFromUrl(url, new String[] { "appid", "ver", "myself", "Platform" }, new String[] {
					"" + appID, "" + ver, "0", platform });
		}

		// A null json throws on the next line, and the catch below turns that into a false result.
		try {
			j = json.getJSONObject("result");

			result_type = j.getInt(TYPE_TAG);
			// Czy serwer odpowiedzial ze mamy wyslac nowa wiadmosc do aktualizji?
			if (result_type == 1) {
				// Pobierz zaaktualizowana wersje aplikacji
				j = json.getJSONObject("app");

				// Komponent AppDescription, w zaleznosci od tego czy to nasza
				// aplikacja czy inna zostanie utworzony w sposob rozny.
				AppDescription app;
				if (hostApp) {
					app = AppDescription.myself(j);
				} else {
					app = AppDescription.otherApp(j);
				}

				// Dodaj dane o aplikacji.
				A4UDatabase.execSQL(ctx, app.getDeleteAppQuerry());
				// The row was deleted just above, so an exception in this insert leaves the app
				// with no Apps row.
				A4UDatabase.insert(ctx, "Apps", app.getContentValues());

				// Pobieraj szczegolne dane tylko jesli to za wersja hostApp.
				if (hostApp) {
					// Skopiuj wzrybla extendeFeatures.
					if (j != null) {
						// AutoRecomTimeout is written only when Feat is present. Without Feat, the
						// stored timeout stays as it was.
						if (j.has("Feat")) {
							int Feat = j.getInt("Feat");
							getPrefs().edit().putInt("Feat", Feat).commit();
							if (j.has("AutoRecomTimeout")) {
								long timeout = j.getLong("AutoRecomTimeout");
								// The server value is in seconds and the preference holds
								// milliseconds, so 3600 becomes 3600000. The fallback is 24 hours,
								// 86400000 ms.
								getPrefs().edit().putLong("AutoRecomTimeout", timeout * 1000).commit();
							} else {
								// Domyslny timeout.
								getPrefs().edit().putLong("AutoRecomTimeout", 24 * 60 * 60 * 1000).commit();
							}
						}

						if (j.has("UpdateDelay")) {
							long UpdateDelay = j.getLong("UpdateDelay");
							// Also converted from seconds to milliseconds, and left untouched when
							// the key is missing.
							getPrefs().edit().putLong("UpdateDelay", UpdateDelay * 1000).commit();
						}

					}

					if (json.has("ads")) {
						// All ads are dropped before the new list is inserted. An entry that fails
						// to parse is skipped and the rest are still stored.
						A4UDatabase.execSQL(ctx, "DELETE FROM Advertisments");
						JSONArray ads = json.getJSONArray("ads");
						for (int i = 0; i < ads.length(); i++) {
							try {
								A4UDatabase.insert(ctx, "Advertisments", new AdProvider(ads.getJSONObject(i))
										.getContentValues());
							} catch (JSONException e) {
								Log.e("Ads", "Error encoding ads: " + e.getLocalizedMessage());
							}
						}
					}
				}

				if (json.has("trans")) {
					// All translations are parsed before the old ones are deleted, so a parse
					// error leaves the stored translations intact. When no content values result,
					// the app ends up with no translations.
					JSONArray trans = json.getJSONArray("trans");
					for (int i = 0; i < trans.length(); i++) {
						app.addTranslations(trans.getJSONObject(i));
					}
					A4UDatabase.execSQL(ctx, app.getDeleteTranslationsQuerry());
					ContentValues[] cv = app.getTranslationcContentValues();
					if (cv != null) {
						A4UDatabase.insert(ctx, "Translations", cv);
					}
				}
				success = true;
			} else {
				Log.d("Downloader ", "Nothing to update");
			}

		} catch (Exception e) {
			Log.w("Downloader err", "Error durning download: " + e.getLocalizedMessage());
		}
		return success;
	}

	/**
	 * The language is the first two characters of the locale string, upper-cased; "pl_PL" gives
	 * "PL".
	 */
	private void updateOtherApps(Context ctx, int appID, byte cat) {
		// Pobranie jezyka telefonu.
		String PREF_LANG = ctx.getResources().getConfiguration().locale.toString().substring(0, 2).toUpperCase();
		// Next category list of apps:
		int[] appIDs = null;
		// Pobierz liste aplikacji z konfiguracji.
		if (isAutoRecomEnabled()) {
			String appslist = getPrefs().getString("APPSFORYOULIST", "");
			// A list of two characters or fewer is treated as empty.
			if (appslist.length() > 2) {
				appIDs = AppDescription.getIDs(appslist, appID);
			}
		}
		// Jezeli nie udalo sie aktualizowac listy na podstawie preferencji
		// spredy zrpbic to z bazy danych.
		if (appIDs == null || appIDs.length == 0) {
			// Used when auto recommendation is off or the preference list yields no ids.
			appIDs = A4UDatabase.getApps4Ulist(ctx, appID, PREF_LANG);
		}
		// Pobieraj rekomendowane aplikacje.
		if (appIDs != null) {
			for (int val : appIDs) {
				// Aktualizuj rekomendowane aplikacje.
				updateApp(ctx, val, cat, false);
				JSONParser jParser = new JSONParser();
				JSONObject mtimeJson = jParser.getJSONFromUrl(imgMTime, new String[] { "AppId" },
						new String[] { "" + val });
				// Long.MAX_VALUE forces a download whenever the server mtime is missing or fails
				// to parse, since localTime can never reach it.
				long mtime = Long.MAX_VALUE;

				long localTime = 0;
				if (mtimeJson != null && mtimeJson.has("mtime")) {

					// Pobranie wartoscu mtime.
					try {
						mtime = mtimeJson.getLong("mtime");
					} catch (JSONException e) {
						e.printStackTrace();
					}

					File mydir = ctx.getDir(IMGS_STORAGE, Context.MODE_PRIVATE);
					// This is the same name ImageDownloader writes. Its lastModified, in
					// milliseconds since the epoch, is compared directly with the server mtime.
					File fileWithinMyDir = new File(mydir, "pic" + val);

					if (fileWithinMyDir.exists()) {
						localTime = fileWithinMyDir.lastModified();

					}

				}

				// Aktualiuzuj obrazek zwiazany z pobieranai aplikacja.
				if (localTime < mtime) {
					Log.d("DownImg", "Downloadin");
					// The AsyncTask runs on its own, so the loop does not wait. A rewritten file
					// gets the current time, which skips later downloads until the server mtime is
					// newer.
					new ImageDownloader(ctx, imgs, CompressFormat.PNG, val).execute();
				} else {
					Log.d("DownImg", "NOT");
				}
			}
		}

	}

	private void updateFrontA4U(Context ctx, int appID, byte cat) {
		// Pobranie jezyka telefonu.
		String PREF_LANG = ctx.getResources().getConfiguration().locale.toString().substring(0, 2).toUpperCase();
		// Next category list of apps:
		int[] appIDs = A4UDatabase.getApps4Ulist(ctx, appID, PREF_LANG);
		// Pobierz front aplikacje.
		if (appIDs != null) {
			for (int val : appIDs) {
				// Aktualizuj aplikacje.
				updateApp(ctx, val, cat, false);

				// The image uses the offset id, so the front image is stored as "pic" plus id +
				// 4096 and doesn't overwrite the recommended-app image stored under the plain id.
				val += 4096;
				// A i tez obrazek zwiazany z ta aplikacja.
				JSONParser jParser = new JSONParser();
				JSONObject mtimeJson = jParser.getJSONFromUrl(fa4upicMTime, new String[] { "AppId" },
						new String[] { "" + val });
				long mtime = Long.MAX_VALUE;

				long localTime = 0;
				if (mtimeJson != null && mtimeJson.has("mtime")) {

					// Pobranie wartoscu mtime.
					try {
						mtime = mtimeJson.getLong("mtime");
					} catch (JSONException e) {
						e.printStackTrace();
					}

					File mydir = ctx.getDir(IMGS_STORAGE, Context.MODE_PRIVATE);
					File fileWithinMyDir = new File(mydir, "pic" + val);

					if (fileWithinMyDir.exists()) {
						localTime = fileWithinMyDir.lastModified();

					}

				}

				if (localTime < mtime) {
					// Aktualizuj obrazek.
					Log.d("DownImg", "FA4U Downloadin");
					// The extra flag makes ImageDownloader shrink the image to the screen height.
					new ImageDownloader(ctx, fa4upic, CompressFormat.JPEG, val, true).execute();
				} else {
					Log.d("DownImg", "NOT");
				}
			}
		}

	}

	/**
	 * A static factory method that constructs a new Bitmap instance from the
	 * given {@link InputStream}, which has been re-sized to be no bigger than the
	 * given size.
	 * 
	 * @param is
	 *            the {@link InputStream} that contains the compressed bitmap data
	 * @param minimumDesiredBitmapWidth
	 *            the minimum desired keyWidth, in pixels. The resulting
	 *            {@link Bitmap} <b>will</b> be at least as wide as requested
	 * @param minimumDesiredBitmapHeight
	 *            the minimum desired keyHeight, in pixels. The resulting
	 *            {@link Bitmap} <b>will</b> be at least as high as requested
	 */
	private static Bitmap createScaledBitmapFromStream(InputStream is, int minimumDesiredBitmapWidth,
			int minimumDesiredBitmapHeight) {

		// Buffered InputStream due to unknown length of supplied InputStream
		is = new BufferedInputStream(is, 32 * 1024); // Magic number to get a
														// 32k buffer

		try {
			final BitmapFactory.Options decodeBitmapOptions = new BitmapFactory.Options();
			if (minimumDesiredBitmapWidth > 0 && minimumDesiredBitmapHeight > 0) {
				/*
				 * If we have values for the desired keyWidth and keyHeight for the
				 * BitmapFactory, set the options to indicate that we are only
				 * decoding the bounds of the Bitmap into memory
				 */
				final BitmapFactory.Options decodeBoundsOptions = new BitmapFactory.Options();
				decodeBoundsOptions.inJustDecodeBounds = true;

				/*
				 * Because we have no idea how big the encoded Bitmap data from the
				 * InputStream is, we set a marker to know where to reset the
				 * InputStream back to before trying to decode it a second time
				 */
				is.mark(32 * 1024); // Magic number to set a buffer large enough
									// for the InputStream

				// Decode it into the bounds so we can calculate the sample size
				BitmapFactory.decodeStream(is, null, decodeBoundsOptions);
				// Reset the InputStream back to the marked position
				is.reset();

				/*
				 * Calculate the sample size to use so the decoded Bitmap is close
				 * to the desired keyWidth and keyHeight
				 */
				final int originalWidth = decodeBoundsOptions.outWidth;
				final int originalHeight = decodeBoundsOptions.outHeight;

				decodeBitmapOptions.inSampleSize = Math.max(1, Math.min(originalWidth / minimumDesiredBitmapWidth,
						originalHeight / minimumDesiredBitmapHeight));
			}

			return BitmapFactory.decodeStream(is, null, decodeBitmapOptions);
		} catch (IOException e) {
			throw new RuntimeException(e);
		} finally {
			try {
				is.close();
			} catch (IOException ignored) {
			}
		}
	}

	/**
	 * Fetches the base path with the app id appended, decodes it and stores it as "pic" plus the
	 * id in the apps4u directory. It always returns null, so onPostExecute receives nothing.
	 */
	private static class ImageDownloader extends AsyncTask<Void, Void, Bitmap> {
		private Context mContext;
		private int appId;
		/**
		 * Set only by the front-app constructor. Null means the image is saved at its downloaded
		 * size.
		 */
		DisplayMetrics metr = null;
		private String dirURL;
		private CompressFormat format;

		public ImageDownloader(Context ctx, String path, CompressFormat format, int appId) {
			this.mContext = ctx;
			this.appId = appId;
			this.dirURL = path;
			this.format = format;
		}

		public ImageDownloader(Context ctx, String path, CompressFormat format, int appId, boolean isFrontapp) {
			this.mContext = ctx;
			this.appId = appId;
			this.dirURL = path;
			this.format = format;
			// Obrazki front aplikacji sa skalowane do wysokosci ekranu.
			metr = this.mContext.getResources().getDisplayMetrics();
		}

		@Override
		protected Bitmap doInBackground(Void... arg0) {
			Bitmap imgBitmap = null;
			DefaultHttpClient httpClient = new DefaultHttpClient();
			try {

				// The id is appended with no separator.
				HttpGet httpGet = new HttpGet(dirURL + appId);

				HttpResponse httpResponse = httpClient.execute(httpGet);

				// On any status other than 200, or on any exception, imgBitmap stays null and the
				// existing file is left as it was.
				if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) { // Download
																						// OK
					HttpEntity httpEntity = httpResponse.getEntity();
					if (httpEntity != null) {

						InputStream inputStream = httpEntity.getContent();
						imgBitmap = BitmapFactory.decodeStream(inputStream);

						if (inputStream != null) {
							inputStream.close();
						}
						httpEntity.consumeContent();

						if (metr != null) {
							// Only images taller than the screen are scaled, and the aspect ratio
							// is kept. A 1000x2000 image on a 1280-pixel-high screen gives ratio
							// 0.5 and a 640x1280 result.
							if (imgBitmap != null && imgBitmap.getHeight() > metr.heightPixels) {
								float ratio = (float) imgBitmap.getWidth() / imgBitmap.getHeight();

								int height = metr.heightPixels;
								int width = (int) (height * ratio);

								imgBitmap = Bitmap.createScaledBitmap(imgBitmap, width, height, false);
							}
						}

					}
				}

			} catch (ClientProtocolException e) {

			} catch (IOException e) {

			} catch (Exception e) {

			} finally {
				// Runs on every path so the client's connections are released.
				httpClient.getConnectionManager().shutdown();
			}

			if (imgBitmap != null) {
				// Zapisz obrazek do pliku
				try {
					File mydir = mContext.getDir(IMGS_STORAGE, Context.MODE_PRIVATE);
					File fileWithinMyDir = new File(mydir, "pic" + appId);
					// The old file is removed before writing. If compress or close throws, the
					// error is ignored and the file may be missing or partial until the next
					// download.
					fileWithinMyDir.delete();

					fileWithinMyDir = new File(mydir, "pic" + appId);

					FileOutputStream out = new FileOutputStream(fileWithinMyDir);

					// PNG ignores the quality value.
					imgBitmap.compress(format, 100, out);
					out.close();

				} catch (Exception e) {
				}
			}

			return null;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			super.onPostExecute(result);

		}

	}

	// SharedPreferences ////////////////////////
	private SharedPreferences getPrefs() {
		if (prefs == null) {
			prefs = Settings.getPrefs(this);
		}
		return prefs;
	}

	private boolean isAutoRecomEnabled() {
		// The default 14 has bit 0 clear, so auto recommendation stays off until a Feat value with
		// bit 0 set is stored.
		return (getPrefs().getInt("Feat", 14) & FEATURE_AUTO_RECOM_ID) == FEATURE_AUTO_RECOM_ID;
	}

	private boolean shouldGenerateRecom() {
		if (isAutoRecomEnabled()) {
			long last_auto_recom = getPrefs().getLong("LAST_RECOM_GENERATION", 0);
			long current_time = System.currentTimeMillis();
			long delay = current_time - last_auto_recom;
			// With no stored time, the difference is the current time itself, so the first check
			// passes.
			if (delay > getAutoRecomTimeut()) {
				return true;
			}
		}
		return false;
	}

	private long getAutoRecomTimeut() {
		return getPrefs().getLong("AutoRecomTimeout", 24 * 60 * 60 * 1000);
	}

	private void generateRecom() {
		// The time is stored before the service starts, so even a failed start waits a full
		// timeout before the next attempt.
		getPrefs().edit().putLong("LAST_RECOM_GENERATION", System.currentTimeMillis()).commit();
		Intent i = new Intent(this, RecomUpdater.class);
		startService(i);
	}

	private int FEATURE_AUTO_RECOM_ID = 1;

	/**
	 * Metoda zwracajaca identyfikator wersji aplikacji.
	 * 
	 * @return wersaj aplikacji.
	 */
	private int getAppVersionCode() {
		// Returns 0 when the package lookup fails.
		int version = 0;
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			version = pInfo.versionCode;
		} catch (Exception e) {
		}
		return version;
	}

	/**
	 * Metoda zwracajaca nazwe wersji aplikacji.
	 * 
	 * @return nazwa wersji aplikacji.
	 */
	private String getAppVersionName() {
		// Returns "0" when the package lookup fails.
		String version = "0";
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			version = pInfo.versionName;
		} catch (Exception e) {
		}
		return version;
	}
}
