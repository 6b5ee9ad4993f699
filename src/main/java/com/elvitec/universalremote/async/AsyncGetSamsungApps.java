/*
 * Builds the list of Tizen apps installed on one Samsung TV and delivers it in stages. The
 * constructor starts a Task on the thread pool. doInBackground takes the app catalog from the
 * Preferences cache or from ApiSamsung and orders it: a fixed set of app IDs first, then apps for
 * the TV's country, then apps with no country. It turns each into a str_app_data_item, then
 * resolves each entry from the per-TV existence cache or a live check against the TV. Partial
 * results go to onPostHot through a Handler, and the final list goes to onPostExecute.
 */
package com.elvitec.universalremote.async;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import com.connectsdk.samsung.UtilsTv;
import com.connectsdk.samsung.struct.str_app_data_item;
import com.connectsdk.samsung.struct.str_country;
import com.connectsdk.str_tv;
import com.elvitec.universalremote.struct.samsung.str_api_app;
import com.elvitec.universalremote.struct.samsung.str_api_apps;
import com.elvitec.universalremote.util.ApiSamsung;
import com.elvitec.universalremote.util.Preferences;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public abstract class AsyncGetSamsungApps {
	private static final String TAG = "AsyncGetApps";

	/**
	 * The constructor starts the task, so creating a subclass instance is enough to run the
	 * lookup.
	 */
	public AsyncGetSamsungApps(Context context, long tvId, String ipTv, String modelTv, String country, boolean forceUpdate) {
		Task task = new Task(context, tvId, ipTv, modelTv, country, forceUpdate, this);
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Receives the final installed list on the main thread once every catalog entry has been
	 * handled.
	 */
	public abstract void onPostExecute(List<str_app_data_item> apps);
	/**
	 * Receives snapshots of the installed list while the scan runs and may be called several
	 * times; each call gets its own copy, and the underlying list only grows between calls.
	 */
	public abstract void onPostHot(List<str_app_data_item> apps);

	private static class Task extends AsyncTask<Void, Void, List<str_app_data_item>> {
		private final AsyncGetSamsungApps parent;
		/**
		 * The context is held weakly so a running task does not keep an activity alive; it is read
		 * once, at the start of doInBackground.
		 */
		private final WeakReference<Context> activityReference;
		/**
		 * The Handler is created in the thread that builds the parent object, so posted onPostHot
		 * calls run on that thread's looper rather than on the worker.
		 */
		private final Handler handler = new Handler();
		private final long tvId;
		private final String ipTv, modelTv, country;
		private final boolean forceUpdate;

		Task(Context context, long tvId, String ipTv, String modelTv, String country, boolean forceUpdate, AsyncGetSamsungApps parent) {
			this.activityReference = new WeakReference<>(context);
			this.parent = parent;
			this.tvId = tvId;
			this.ipTv = ipTv;
			this.modelTv = modelTv;
			this.country = country;
			this.forceUpdate = forceUpdate;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected List<str_app_data_item> doInBackground(Void... voids) {
			Preferences preferences = new Preferences(activityReference.get());
			// The cached catalog is used when present; otherwise it is fetched, and it is cached
			// only when it has entries, so an empty or failed fetch is tried again on the next
			// run.
			str_api_apps apps = preferences.getServerApps(str_tv.DeviceType.TYPE_TIZEN_NEW);
			if(apps == null) {
				Log.i(TAG, "apps from server");
				apps = ApiSamsung.getApps();
				if(apps != null && apps.getData().size() != 0)
					preferences.setServerApps(apps, str_tv.DeviceType.TYPE_TIZEN_NEW);
			} else Log.i(TAG, "apps from cache");
			// Collects the countries whose TV code occurs inside the model string; these are only
			// used for matching when no explicit country code was passed.
			List<str_country> countryList = UtilsTv.getCountryList();
			List<str_country> countries = new ArrayList<>();
			if(modelTv != null) {
				for (int i = 0; i < countryList.size(); i++) {
					if (modelTv.contains(countryList.get(i).getTvcode()))
						countries.add(countryList.get(i));
				}
			}

			// predefined apps go first
			List<str_api_app> sortCol = new ArrayList<>();
			for (int i = 0; apps != null && i < apps.getData().size(); i++) {
				if(apps.getData().get(i).getAppId().equals("11101200001")
						|| apps.getData().get(i).getAppId().equals("3201907018807")
						|| apps.getData().get(i).getAppId().equals("3201807016597")
						|| apps.getData().get(i).getAppId().equals("3201512006785")
						|| apps.getData().get(i).getAppId().equals("3201910019365")
						|| apps.getData().get(i).getAppId().equals("org.tizen.browser")
						|| apps.getData().get(i).getAppId().equals("3201710015037")
						|| apps.getData().get(i).getAppId().equals("3201710015016")
						|| apps.getData().get(i).getAppId().equals("3201910019378")
						|| apps.getData().get(i).getAppId().equals("111299001912")
						|| apps.getData().get(i).getAppId().equals("3201901017640")
						|| apps.getData().get(i).getAppId().equals("3201511006428")
						|| apps.getData().get(i).getAppId().equals("3201606009684")
						|| apps.getData().get(i).getAppId().equals("3201908019041")) {
						sortCol.add(apps.getData().get(i));
				}
			}

			// Second group: apps with a non-null country whose country list contains the given
			// country code or, when none is given, the code of any country derived from the model.
			// The contains checks stop fixed-set apps from being placed twice.
			for (int i = 0; apps != null && i < apps.getData().size(); i++) {
				if(apps.getData().get(i).getCountry() != null) {
					List<String> appCountries = apps.getData().get(i).getCountryList();
					if (country != null) {
						for (int k = 0; k < appCountries.size(); k++) {
							if (country.equals(appCountries.get(k))) {
								if (!sortCol.contains(apps.getData().get(i)))
									sortCol.add(apps.getData().get(i));
								break;
							}
						}
					} else {
						boolean equal = false;
						// The equal flag ends both loops on the first match, so an app is appended
						// at most once.
						for (int j = 0; !equal && j < countries.size(); j++) {
							for (int k = 0; !equal && k < appCountries.size(); k++) {
								if (countries.get(j).getCode().equals(appCountries.get(k))) {
									if (!sortCol.contains(apps.getData().get(i)))
										sortCol.add(apps.getData().get(i));
									equal = true;
								}
							}
						}
					}
				}
			}

			// Last group: apps with an empty country list. An app whose list is non-empty but
			// matches nothing is left out; e.g. catalog [A unmatched, B fixed ID, C matching
			// country, D empty list] becomes [B, C, D].
			for (int i = 0; apps != null && i < apps.getData().size(); i++) {
				if(apps.getData().get(i).getCountryList().size() == 0) {
					if (!sortCol.contains(apps.getData().get(i)))
						sortCol.add(apps.getData().get(i));
				}
			}

			// A missing catalog becomes an empty one, so the remaining loops run over nothing and
			// an empty list is returned.
			if(apps == null) apps = new str_api_apps();
			apps.setData(sortCol);
			List<str_app_data_item> list = new ArrayList<>();
			boolean hotAppsEnabled = true;
			for (int i = 0; apps != null && i < apps.getData().size(); i++) {
				str_app_data_item app = new str_app_data_item(apps.getData().get(i).getAppId(), apps.getData().get(i).getApp_type(), apps.getData().get(i).getIcon(), apps.getData().get(i).getName(), hotAppsEnabled);
				list.add(app);
			}
			long id = preferences.getCurrent();
			Log.i(TAG, "appsCount: "+preferences.getApps(id).size());
			List<str_app_data_item> apps_installed = new ArrayList<>();
			// If the current entry in Preferences has no stored apps, an early snapshot is posted
			// before any TV checks. It holds entries whose IDs are among the first ten of the
			// fixed set, plus those the per-TV hot cache marks with 1.
			if(preferences.getApps(id).size() < 1) {
				Log.i(TAG, "GET HOT APPS!");
				for (int k = 0; k < list.size(); k++) {
					if(list.get(k).getAppId().equals("11101200001")
							|| list.get(k).getAppId().equals("3201907018807")
							|| list.get(k).getAppId().equals("3201807016597")
							|| list.get(k).getAppId().equals("3201512006785")
							|| list.get(k).getAppId().equals("3201910019365")
							|| list.get(k).getAppId().equals("org.tizen.browser")
							|| list.get(k).getAppId().equals("3201710015037")
							|| list.get(k).getAppId().equals("3201710015016")
							|| list.get(k).getAppId().equals("3201910019378")
							|| list.get(k).getAppId().equals("111299001912"))
					{
						apps_installed.add(list.get(k));
					} else {
						int hot = preferences.getTvAppExistHot(tvId, list.get(k).getAppId());
						if (hot == 1) {
							Log.i(TAG, "hot app from cache " + list.get(k).getName());
							apps_installed.add(list.get(k));
						}
					}
				}
				// The callback receives a copy, since the loop below keeps filling the list on this
				// thread.
				List<str_app_data_item> hotApps = new ArrayList<>(apps_installed);
				handler.post(() -> parent.onPostHot(hotApps));
			}
			// A second pass runs over every entry, and the cached state for this TV picks the
			// branch. A state of 1 adds the app without contacting the TV, -1 sends it for
			// resolution, and any other value skips it. forceUpdate turns every state into -1.
			for (int k = 0; k < list.size(); k++) {
				int exist = (forceUpdate ? -1 : preferences.getTvAppExist(tvId, list.get(k).getAppId()));
				if(exist == 1) {
					Log.i(TAG, "add app from cache " + list.get(k).getName());
					if (!apps_installed.contains(list.get(k)))
						apps_installed.add(list.get(k));
				} else if(exist == -1) {
					// Apps in this part of the fixed set count as installed without a check, and
					// nothing is written to the cache for them.
					if(list.get(k).getAppId().equals("11101200001")
							|| list.get(k).getAppId().equals("3201907018807")
							|| list.get(k).getAppId().equals("3201807016597")
							|| list.get(k).getAppId().equals("3201512006785")
							|| list.get(k).getAppId().equals("3201910019365")
							|| list.get(k).getAppId().equals("org.tizen.browser")
							|| list.get(k).getAppId().equals("3201710015037")
							|| list.get(k).getAppId().equals("3201710015016")
							|| list.get(k).getAppId().equals("3201910019378")
							|| list.get(k).getAppId().equals("111299001912")) {
						if (!apps_installed.contains(list.get(k)))
							apps_installed.add(list.get(k));
					} else {
						// Other apps are checked against the TV at ipTv, and the result is stored
						// under this tvId so later runs without forceUpdate take a cached branch.
						boolean appExist = ApiSamsung.checkApp(ipTv, list.get(k), true);
						Log.i(TAG, "check app from list " + list.get(k).getName() + " appExist: " + appExist);
						preferences.setTvAppExist(tvId, list.get(k).getAppId(), appExist);
						if (appExist) {
							if (!apps_installed.contains(list.get(k)))
								apps_installed.add(list.get(k));
							// Each newly found app posts a copy, so the UI fills in while
							// checks continue.
							List<str_app_data_item> foundApps = new ArrayList<>(apps_installed);
							handler.post(() -> parent.onPostHot(foundApps));
						}
					}
				} else {
					Log.i(TAG, "skip app from cache " + list.get(k).getName());
				}
			}
			Log.i(TAG, "done");
			// Entries added by the early snapshot come first in catalog order; later additions
			// follow in catalog order.
			return apps_installed;
		}

		@Override
		protected void onPostExecute(List<str_app_data_item> apps) {
			super.onPostExecute(apps);
			// Runs on the main thread after doInBackground returns and passes the final list to
			// the subclass.
			parent.onPostExecute(apps);
		}
	}
}
