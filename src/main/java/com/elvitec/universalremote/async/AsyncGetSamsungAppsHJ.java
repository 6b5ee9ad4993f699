/*
 * Performs the same staged lookup of installed Tizen apps for one TV, with a different catalog
 * filter and check. The ordering puts a five-ID fixed set first, then country matches, then every
 * remaining app. The country filter is applied afterwards, while converting to str_app_data_item,
 * and keeps apps with a null country or a matching one. Any entry whose cached state is unknown is
 * verified with ApiSamsung.checkAppHJ. Partial results go to onPostHot through a Handler, and the
 * final list goes to onPostExecute on the main thread.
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

public abstract class AsyncGetSamsungAppsHJ {
	private static final String TAG = "AsyncGetApps";

	/**
	 * The constructor starts the task, so creating a subclass instance runs the lookup once.
	 */
	public AsyncGetSamsungAppsHJ(Context context, long tvId, String ipTv, String modelTv, String country, boolean forceUpdate) {
		Task task = new Task(context, tvId, ipTv, modelTv, country, forceUpdate, this);
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	public abstract void onPostExecute(List<str_app_data_item> apps);
	public abstract void onPostHot(List<str_app_data_item> apps);

	private static class Task extends AsyncTask<Void, Void, List<str_app_data_item>> {
		private final AsyncGetSamsungAppsHJ parent;
		private final WeakReference<Context> activityReference;
		/**
		 * The Handler binds to the looper of the thread that constructs the parent, which is where
		 * onPostHot calls are delivered.
		 */
		private final Handler handler = new Handler();
		private final long tvId;
		private final String ipTv, modelTv, country;
		private final boolean forceUpdate;

		Task(Context context, long tvId, String ipTv, String modelTv, String country, boolean forceUpdate, AsyncGetSamsungAppsHJ parent) {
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
			// A cached catalog wins; a fetched one is cached only if non-empty, so an empty or
			// failed fetch is repeated next time.
			str_api_apps apps = preferences.getServerApps(str_tv.DeviceType.TYPE_TIZEN_NEW);
			if(apps == null) {
				Log.i(TAG, "apps from server");
				apps = ApiSamsung.getApps();
				if(apps != null && apps.getData().size() != 0)
					preferences.setServerApps(apps, str_tv.DeviceType.TYPE_TIZEN_NEW);
			} else Log.i(TAG, "apps from cache");
			// Collects the countries whose TV code occurs in the model string; they are matched
			// only when country is null.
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
						|| apps.getData().get(i).getAppId().equals("3201512006785")
						|| apps.getData().get(i).getAppId().equals("3201910019365")
						|| apps.getData().get(i).getAppId().equals("111299001912")) {
					sortCol.add(apps.getData().get(i));
				}
			}

			// Country matches come after the fixed IDs; the contains checks stop an app already
			// placed from being added again.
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

			// Appends every app not yet placed, so sortCol ends up holding the whole catalog in
			// priority order.
			for (int i = 0; apps != null && i < apps.getData().size(); i++) {
				if (!sortCol.contains(apps.getData().get(i)))
					sortCol.add(apps.getData().get(i));
			}

			if(apps == null) apps = new str_api_apps();
			apps.setData(sortCol);
			List<str_app_data_item> list = new ArrayList<>();
			// Keeps apps with a null country, and apps whose country list contains the given code
			// or, when none is given, a model-derived country code. A fixed-ID app with a
			// non-null, unmatched list is dropped here even though it was ordered first.
			for (int i = 0; apps != null && i < apps.getData().size(); i++) {
				if(apps.getData().get(i).getCountry() == null) {
					str_app_data_item app = new str_app_data_item(apps.getData().get(i).getAppId(), apps.getData().get(i).getApp_type(), apps.getData().get(i).getIcon(), apps.getData().get(i).getName(), true);
					list.add(app);
				} else {
					List<String> appCountries = apps.getData().get(i).getCountryList();
					if (country != null) {
						boolean equal = false;
						// The equal flag stops at the first match, so each app is converted at
						// most once.
						for (int k = 0; !equal && k < appCountries.size(); k++) {
							if (country.equals(appCountries.get(k))) {
								str_app_data_item app = new str_app_data_item(apps.getData().get(i).getAppId(), apps.getData().get(i).getApp_type(), apps.getData().get(i).getIcon(), apps.getData().get(i).getName(), true);
								list.add(app);
								Log.i(TAG, "country_code: " + apps.getData().get(i).getCountry());
								equal = true;
							}
						}
					} else {
						boolean equal = false;
						for (int j = 0; !equal && j < countries.size(); j++) {
							for (int k = 0; !equal && k < appCountries.size(); k++) {
								if (countries.get(j).getCode().equals(appCountries.get(k))) {
									str_app_data_item app = new str_app_data_item(apps.getData().get(i).getAppId(), apps.getData().get(i).getApp_type(), apps.getData().get(i).getIcon(), apps.getData().get(i).getName(), true);
									list.add(app);
									equal = true;
								}
							}
						}
					}
				}
			}
			long id = preferences.getCurrent();
			Log.i(TAG, "appsCount: "+preferences.getApps(id).size());
			List<str_app_data_item> apps_installed = new ArrayList<>();
			// When the current entry in Preferences has no stored apps, an early snapshot of the
			// five fixed IDs plus apps marked 1 in the per-TV hot cache is posted before any TV
			// checks.
			if(preferences.getApps(id).size() < 1) {
				Log.i(TAG, "GET HOT APPS!");
				for (int k = 0; k < list.size(); k++) {
					if(list.get(k).getAppId().equals("11101200001")
							|| list.get(k).getAppId().equals("3201907018807")
							|| list.get(k).getAppId().equals("3201512006785")
							|| list.get(k).getAppId().equals("3201910019365")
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
				List<str_app_data_item> hotApps = new ArrayList<>(apps_installed);
				handler.post(() -> parent.onPostHot(hotApps));
			}
			// In the second pass, a cached state of 1 adds the app, -1 checks it, and any other
			// value skips it. forceUpdate makes every state -1, so every app is checked again.
			for (int k = 0; k < list.size(); k++) {
				int exist = (forceUpdate ? -1 : preferences.getTvAppExist(tvId, list.get(k).getAppId()));
				if(exist == 1) {
					Log.i(TAG, "add app from cache " + list.get(k).getName());
					if (!apps_installed.contains(list.get(k)))
						apps_installed.add(list.get(k));
				} else if(exist == -1) {
					// Every unknown app is checked on the TV, the fixed IDs included, and the
					// outcome is cached under this tvId.
					boolean appExist = ApiSamsung.checkAppHJ(ipTv, list.get(k));
					Log.i(TAG, "check app from list " + list.get(k).getName() + " appExist: " + appExist);
					preferences.setTvAppExist(tvId, list.get(k).getAppId(), appExist);
					if(appExist) {
						if (!apps_installed.contains(list.get(k)))
							apps_installed.add(list.get(k));
						// Posts a copy of the list after each hit, so results appear as they are found.
						List<str_app_data_item> foundApps = new ArrayList<>(apps_installed);
						handler.post(() -> parent.onPostHot(foundApps));
					}
				} else {
					Log.i(TAG, "skip app from cache " + list.get(k).getName());
				}
			}
			Log.i(TAG, "done");
			// Early snapshot entries lead the list, followed by apps found in the second pass in
			// catalog order.
			return apps_installed;
		}

		@Override
		protected void onPostExecute(List<str_app_data_item> apps) {
			super.onPostExecute(apps);
			// Runs on the main thread and passes the final list to the subclass.
			parent.onPostExecute(apps);
		}
	}
}
