/*
 * Shows a full-screen, see-through dialog that lists recommended apps and records analytics events
 * for what the user sees and taps. show() starts an AsyncAppsLoader, which on a background thread
 * picks app IDs (a stored auto-recommendation list, then the local database, then the configured
 * fallback list) and drops apps that are already installed. It posts each chosen entry through
 * AddAppRunnable into the shared AsyncAppsAdapter. onPostExecute then reports each shown app,
 * hides the progress view, attaches the adapter and lets the dialog be cancelled. The keyClicked
 * flag, set by buttons, keys and item clicks, stops onStop from logging the exit as a home press,
 * and clear() drops adapter and config so the next show() loads again.
 */
package com.rennenia.applib.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.rennenia.applib.R;
import com.rennenia.applib.a4u.A4UDatabase;
import com.rennenia.applib.a4u.A4UInstallVerifier;
import com.rennenia.applib.a4u.App4You;
import com.rennenia.applib.a4u.AppDescription;
import com.rennenia.applib.logic.AppLibConfig;
import com.rennenia.applib.logic.AppLibTracker;
import com.rennenia.applib.logic.AppsForYouConfig;
import com.rennenia.applib.logic.Settings;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class A4UDialog extends Dialog {
	
	private AppLibTracker tracker;
	private final String ANALITICS_A4U_CATHEGORY = "Apps4You";
	private final String ANALITICS_A4U_CLICK_OTHER_ACTION = "click_other";
	private final String ANALITICS_A4U_CLICK_APP_OFFLINE_ACTION = "click_app_offline";
	private final String ANALITICS_A4U_CLICK_APP_ONLINE_ACTION = "click_app_online";
	private final String ANALITICS_A4U_DISPLAY_ACTION = "display";
	private Handler handler;
	private Activity mActivity;
	/**
	 * Set by every close, key or item action so that onStop can tell a home-button exit apart from
	 * one the code already logged.
	 */
	private boolean keyClicked;
	private int FEATURE_AUTO_RECOM_ID = 1;
	/**
	 * -5 means "not read yet"; getRecomMethod replaces it on first use with the stored value,
	 * which defaults to -1 when absent.
	 */
	private int recomendation_method = -5;
	private SharedPreferences prefs;
	
	/**
	 * Static, so it is shared by all dialog instances; true when the IDs came from the stored
	 * auto-recommendation list, and it decides which method number report() sends.
	 */
	private static boolean data_from_auto_recom;
	
	private static byte free_apps_app_type;
	private AsyncAppsAdapter adapter;
	private AppLibConfig config;
	
	public A4UDialog(Activity context){
		super(context, android.R.style.Theme_NoTitleBar_Fullscreen);
		mActivity = context;
		Window w = getWindow();
		w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		// FLAG_NOT_TOUCH_MODAL lets touches outside the dialog reach the window behind it, and
		// clearing FLAG_DIM_BEHIND leaves that window undimmed.
		w.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        w.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_a4u);
		// Stays non-cancelable until onPostExecute has filled the list and switches it to
		// cancelable.
		setCancelable(false);
		handler = new Handler();
		findViewById(R.id.applib_alert_close_button).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Marks the exit as handled before dismiss so onStop does not log it as "button
				// home"; clear() runs last so the next show() rebuilds the adapter and reloads
				// config.
				keyClicked = true;
				dismiss();
				onCloseButton();
				clear();
			}
		});
		
		findViewById(R.id.alert_applib_exa_label2).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (Settings.isOnline(getContext())){
					keyClicked = true;
					if (tracker != null){
						tracker.send(ANALITICS_A4U_CATHEGORY, ANALITICS_A4U_CLICK_OTHER_ACTION, "OtherApps", 1);
					}
					// The app type comes from config, which the loader sets; before the first load
					// finishes it still holds the static default or the value from an earlier
					// instance.
					if (free_apps_app_type == AppLibConfig.APP_TYPE_SAMSUNG){
						Intent webBrowserIntentSA = new Intent();
						webBrowserIntentSA.setData(Uri.parse("samsungapps://SellerDetail/SELLER_ID"));
						webBrowserIntentSA.addFlags(  Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK );
				        getContext().startActivity(webBrowserIntentSA);
					} else {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse("market://search?q=pub:Example+Publisher"));
				        getContext().startActivity(intent);
					}
				} else {
					Settings.showAlertOffline(mActivity);
				}
			}
		});
	}
	
	private void clear(){
		adapter = null;
		config = null;
	}
	
	@Override
	public void show(){
		super.show();
		// The loader starts before the tracker is fetched, so the tracker may still be null while
		// loading runs; onPostExecute checks for null before sending.
		new AsyncAppsLoader().execute();
		if (Settings.isAnalyticsOn(getContext(), true)){
			tracker = AppLibTracker.getInstance(getContext());
		}
	}
	
	public void onCloseButton(){}
	
	@Override
	protected void onStop() {
		if (!keyClicked && tracker != null) {
			tracker.send(ANALITICS_A4U_CATHEGORY,ANALITICS_A4U_CLICK_OTHER_ACTION, "button home", 1);
		}
		super.onStop();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_POWER) {
			if (tracker != null) {
				tracker.send(ANALITICS_A4U_CATHEGORY,ANALITICS_A4U_CLICK_OTHER_ACTION, "button power", 1);
			}
			keyClicked = true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onBackPressed() {
		if (tracker != null) {
			keyClicked = true;
			tracker.send(ANALITICS_A4U_CATHEGORY, ANALITICS_A4U_CLICK_OTHER_ACTION, "button back", 1);
		}
		super.onBackPressed();
	}
	
	private SharedPreferences getPrefs(){
		// Reads preferences once and caches them for all later calls.
		return prefs == null ? prefs = Settings.getPrefs(getContext()) : prefs;
	}
	
	private boolean isAutoRecomEnabled(){
		// Tests bit 1 of the "Feat" flags; the default 14 (binary 1110) leaves that bit clear, so
		// the feature is off unless stored flags set it, while 15 & 1 == 1 turns it on.
		return (getPrefs().getInt("Feat", 14) & FEATURE_AUTO_RECOM_ID) == FEATURE_AUTO_RECOM_ID;
	}
	
	private int getRecomMethod(){
		if (recomendation_method == -5){
			recomendation_method = getPrefs().getInt("APPSFORYOUMETHOD", -1);
		}
		return recomendation_method;
	}
	
	private void report(int method, String action, String packa){
		// Sends nothing unless the feature bit is set and a recommendation method (0 or more) is
		// stored, so the default -1 turns reporting off.
		if (isAutoRecomEnabled() && getRecomMethod() >= 0){
			if (tracker != null){
				tracker.sendRecom(data_from_auto_recom ? method : 11, action, packa, 1);
			}
			A4UDatabase.report(getContext(), data_from_auto_recom ? method : 11, action, packa);
		}
	}
	
	private class AsyncAppsLoader extends AsyncTask<Void, Void, Void> {

		String prefLang;
		private String[] free_apps_titls;
		private String[] free_apps_descr;
		private String[] free_apps_links;
		private int[] free_apps_icns;
		private int appID;
		
		@Override
		protected Void doInBackground(Void... p) {
			int[] ids;
			
			// Runs on the background thread; the adapter's items are changed only by runnables
			// posted to handler, which run on the thread that built the dialog.
			if (adapter == null){
				adapter = new AsyncAppsAdapter();
			}
			
			// All loading is skipped while config is still set, so showing the dialog again
			// without clear() adds no duplicate rows.
			if (config == null){
				config = AppLibConfig.getInstance(getContext());
				appID = AppDescription.getIdFromPackage(getContext());
				if (config != null){
					AppsForYouConfig a4u_config = config.getAppsForYouConfig();
					free_apps_app_type = config.getAppType();
					free_apps_icns = a4u_config.getAppsIconIDs();
					free_apps_titls = a4u_config.getAppsNames();
					free_apps_descr = a4u_config.getAppsDescriptions();
					free_apps_links = a4u_config.getAppsLinks();
				}
				
				// Takes the first two letters of the locale string in upper case, so "en_US"
				// becomes "EN".
				prefLang = getContext().getResources().getConfiguration().locale.toString().substring(0, 2).toUpperCase();
				
				ids = null;
				
				if (isAutoRecomEnabled()){
					data_from_auto_recom = true;
					String list = getPrefs().getString("APPSFORYOULIST", "");
					// A stored list of two characters or fewer counts as empty and falls through
					// to the database lookup.
					if (list.length() > 2){
						ids = AppDescription.getIDs(list, appID);
					}
				}
				
				if (ids == null || ids.length == 0){
					data_from_auto_recom = false;
					ids = A4UDatabase.getApps4Ulist(getContext(), appID, prefLang);
				}

				boolean dataIsAvailable = false;
				// Availability is checked on the IDs before installed apps are removed;
				// checkAppsList may then return null when nothing remains.
				if (ids != null){
					dataIsAvailable = A4UDatabase.isAppsDataAvailable(getContext(), ids);
					ids = checkAppsList(ids);
				}
				
				// Two or more usable IDs show the first two database apps; exactly one shows it
				// next to the first configured app, but only when all config arrays exist and the
				// title array is not empty, and otherwise nothing is added. Missing or unavailable
				// data shows every configured app.
				if (dataIsAvailable && ids != null && ids.length > 0){
					if (ids.length > 1){
						App4You a1 = A4UDatabase.getApp(getContext(), ids[0], free_apps_app_type, prefLang);
						App4You a2 = A4UDatabase.getApp(getContext(), ids[1], free_apps_app_type, prefLang);
						
						handler.post(new AddAppRunnable(a1, adapter));
						handler.post(new AddAppRunnable(a2, adapter));
					} else if (ids.length == 1 && free_apps_titls != null && free_apps_descr != null && free_apps_links != null && free_apps_icns != null && free_apps_titls.length > 0){
						App4You a1 = A4UDatabase.getApp(getContext(), ids[0], free_apps_app_type, prefLang);
						handler.post(new AddAppRunnable(a1, adapter));
						handler.post(new AddAppRunnable(free_apps_titls[0], free_apps_descr[0], free_apps_links[0], free_apps_icns[0], adapter));
					}
				} else {
					if (free_apps_titls != null && free_apps_descr != null && free_apps_links != null && free_apps_icns != null){
						for(int i =0; i < free_apps_titls.length; i++){
							handler.post(new AddAppRunnable(free_apps_titls[i], free_apps_descr[i], free_apps_links[i], free_apps_icns[i], adapter));
						}
					}
				}
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
		
			// Only entries whose progress flag is false are reported, each as a recommendation
			// DISPLAY and as an analytics display event.
			if (A4UDialog.this.tracker != null && adapter != null){
				for(App4You app : adapter.items){
					if (!app.progress){
						report(getRecomMethod(), "DISPLAY", "" + app.getPackageFromLink());
						tracker.send(ANALITICS_A4U_CATHEGORY, ANALITICS_A4U_DISPLAY_ACTION, "" + app.getPackageFromLink(), 1);
					}
		        }
			}
			
			findViewById(R.id.applib_free_apps_progres).setVisibility(View.GONE);
			super.onPostExecute(result);
			((ListView)findViewById(R.id.applib_free_apps_list_view)).setAdapter(adapter);
			A4UDialog.this.setCancelable(true);
		}

		// Drops apps that are already installed; on failure keeps the original list
		private int[] checkAppsList(int[] ids) {
			
			int[] result = null;
			ArrayList<String> packages = A4UDatabase.getAppsPackages(getContext(), ids);
			
			if (!packages.isEmpty()){
				try {
					List<ApplicationInfo> installedPackages = Settings.getInstalledPackages(getContext(), PackageManager.GET_META_DATA);
					for (ApplicationInfo packageInfo : installedPackages) {
						for(int i = 0; i < packages.size(); i ++){
							if (packages.get(i).equals(packageInfo.packageName)){
								packages.remove(i);
							}
						}
				    }
					
					if (!packages.isEmpty()){
						result = new int[packages.size()];
						for(int i = 0; i < packages.size(); i++){
							// IDs are looked up again from package names rather than copied from
							// the input array.
							result[i] = A4UDatabase.getAppIdFromPackage(getContext(), packages.get(i));
						}
					}
				} catch (Exception e) {
					result = ids;
				}
				
			}
			return result;
		}
	}
	
	/**
	 * Adds one row on the handler thread: a database App4You when one is given, otherwise a row
	 * built from config title, description, link and icon. A null adapter makes it do nothing.
	 */
	class AddAppRunnable implements Runnable{
		App4You app;
		String appName;
		String appDescr;
		String appLink;
		int icon;
		AsyncAppsAdapter op;
		
		public AddAppRunnable(App4You app, AsyncAppsAdapter op) {
			this.app = app;
			this.op = op;
		}
		
		public AddAppRunnable(String appName, String appDescr, String appLink, int icon, AsyncAppsAdapter op) {
			this.appName = appName;
			this.appDescr = appDescr;
			this.appLink = appLink;
			this.icon = icon;
			this.op = op;
		}
		
		public void run() {
			if (op != null){
				if (app != null){
					op.addItem(app);
				} else {
					op.addItem(appName, appDescr, appLink, icon);
				}
			}
		}		
	}
	
	private class AsyncAppsAdapter extends BaseAdapter {

		private LinkedList<App4You> items;
		
		public AsyncAppsAdapter() {
			items = new LinkedList<App4You>();
		}
		
		@Override
		public int getCount() {
			return items != null ? items.size() : 0;
		}

		@Override
		public App4You getItem(int position) {
			return items != null ? items.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return items != null ? position : -1;
		}

		@Override
		public View getView(int position, View v, ViewGroup vp) {
			ViewHolder vh;
			// A new row stores its ViewHolder as the view tag below, so recycled rows reuse it
			// without calling findViewById again.
			if (v == null) {
				v = getLayoutInflater().inflate(R.layout.applib_free_apps_list_element, vp, false);
				vh = new ViewHolder();
				vh.title = (TextView)v.findViewById(R.id.applib_free_apps_appname1);
				vh.desc  = (TextView)v.findViewById(R.id.applib_free_apps_desc1);
				vh.img   = (ImageView)v.findViewById(R.id.applib_free_apps_img1);
			}else{
				vh = (ViewHolder)v.getTag();
			}
			
			App4You item = getItem(position);
			
			// A loaded bitmap icon takes priority; otherwise the bundled resource ID is used.
			if (item.icon != null){
				vh.img.setImageBitmap(item.icon);
			}else{
				vh.img.setImageResource(item.imageID);
			}
			vh.title.setText(item.appName);
			vh.desc.setText(item.appDescr);
			v.setTag(vh);
			
			// The listener is replaced on every bind, so a recycled row always opens the app it
			// now shows.
			v.setOnClickListener(new ItemClick(item));
			return v;
		}
		
		void addItem(App4You item){
			items.add(item);
			notifyDataSetChanged();
		}
		
		void addItem(String name, String descr, String link, int img){
			items.add(new App4You(name, descr, link, img));
			notifyDataSetChanged();
		}
	}
	
	private class ViewHolder{
		TextView title;
		TextView desc;
		ImageView img;
	}
	
	private class ItemClick implements android.view.View.OnClickListener{
		private App4You app;
		
		ItemClick(App4You app){
			this.app = app;
		}
		
		@Override
		public void onClick(View arg0) {
			// Marks the exit as handled before the store activity starts, since that stops the
			// dialog and would otherwise log "button home".
			keyClicked = true;
			if (Settings.isOnline(getContext())){
				//report
				if (tracker != null){
					report(getRecomMethod(), "CLICK_WHEN_ONLINE", "" + app.getPackageFromLink());
					tracker.send(ANALITICS_A4U_CATHEGORY, ANALITICS_A4U_CLICK_APP_ONLINE_ACTION, "" + app.getPackageFromLink(), 1);
				}
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(app.appLink));
		        getContext().startActivity(intent);
		        // After the store link opens, starts a check that the package gets installed,
		        // tagged with this dialog's method name.
		        A4UInstallVerifier.checkInstalled(getContext(), app.getPackageFromLink(), "METHOD_A4U");
			}else{
				//report
				if (tracker != null){
					report(getRecomMethod(), "CLICK_WHEN_OFFLINE", "" + app.getPackageFromLink());
					tracker.send(ANALITICS_A4U_CATHEGORY, ANALITICS_A4U_CLICK_APP_OFFLINE_ACTION, "" + app.getPackageFromLink(), 1);
				}
				Settings.showAlertOffline(mActivity);
			}
		}
		
	}
}
