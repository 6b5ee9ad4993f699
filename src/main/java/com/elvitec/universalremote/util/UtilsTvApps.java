/*
 * Builds the per-device list of TV apps that the remote shows, saves it in Preferences under the
 * device's list id, and announces the change. Each platform method gathers apps from its own
 * source: a remote catalog, the device's Launcher capability, an ADB package listing or a
 * passed-in list. It wraps each app in an AppUniversal, often moves a few fixed ids or names to
 * the top, then calls preferences.setApps, CommonBroadcast.connectApps and the caller's refresh
 * callback. The Samsung path also keeps a per-device loading flag, a separate "hot" list and a
 * stored Tizen type that picks which of two fetch routes runs.
 */
package com.elvitec.universalremote.util;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.amazon_adb.AdbUtils;
import com.bosphere.filelogger.FL;
import com.connectsdk.core.AppInfo;
import com.connectsdk.samsung.UtilsTv;
import com.connectsdk.samsung.struct.str_app_data_item;
import com.connectsdk.service.capability.Launcher;
import com.connectsdk.service.command.ServiceCommandError;
import com.connectsdk.str_tv;
import com.google.gson.Gson;
import com.hisensetv.str_hisense_app;
import com.elvitec.AppUniversal;
import com.elvitec.PreferencesDevices;
import com.elvitec.universalremote.async.AsyncGetAmazonApps;
import com.elvitec.universalremote.async.AsyncGetAndroidTvApps;
import com.elvitec.universalremote.async.AsyncGetLgApps;
import com.elvitec.universalremote.async.AsyncGetSamsungApps;
import com.elvitec.universalremote.async.AsyncGetSamsungAppsHJ;
import com.elvitec.universalremote.async.AsyncGetSamsungAppsIcons;
import com.elvitec.universalremote.common.CommonBroadcast;
import com.elvitec.universalremote.struct.samsung.str_api_app;
import com.elvitec.universalremote.struct.samsung.str_api_apps;

import java.util.ArrayList;
import java.util.List;

public class UtilsTvApps {

    private static final String TAG = "UtilsTvApps";

    /**
     * Lists catalog apps and marks which ones are installed on the device. It first fetches the
     * catalog through AsyncGetAmazonApps, then asks adbUtils for the package listing, and only the
     * ADB success callback saves and refreshes. connectApps is sent once on entry and again after
     * saving.
     */
    public static void getAmazonApps(Context context, AdbUtils adbUtils, Preferences preferences, str_tv currentTv, AmazonApp callback) {

        CommonBroadcast.connectApps(context);

        new AsyncGetAmazonApps(context) {
            @Override
            public void onPostExecute(str_api_apps apps) {

                adbUtils.getApps(new AdbUtils.AdbCallback() {
                    @Override
                    public void onSuccess(String s) {
                        List<AppUniversal> allApps = new ArrayList<>();

                        // The ADB output is split on the "package:" prefix and each piece is
                        // trimmed. For example, "package:a.b\npackage:c.d" gives "", "a.b" and
                        // "c.d". The empty leading piece is skipped by the length check below.
                        String[] openApps = s.split("package:");
                        for (int i = 0; i < openApps.length; i++) {
                            openApps[i] = openApps[i].trim();
                        }

                        // Every catalog entry is added whether or not it is installed. Only the
                        // install flag differs, so the saved list is the whole catalog with
                        // installed apps flagged. The asin is stored as the app link.
                        for (int i = 0; i < apps.getData().size(); i++) {

                            final String name = apps.getData().get(i).getName();
                            final String appId = apps.getData().get(i).getAppId();
                            final String asin = apps.getData().get(i).getAsin();
                            final String icon = apps.getData().get(i).getIcon();
                            AppInfo appInfo = new AppInfo() {{
                                setId(appId);
                                setName(name);
                                setAppLink(asin);
                            }};
                            appInfo.setImage(icon);

                            // An app counts as installed only on an exact match between its
                            // catalog appId and a trimmed package name. Entries that match nothing
                            // keep AppInfo's default install state.
                            for (String openApp : openApps) {
                                if (openApp.length() != 0) {
                                    if (apps.getData().get(i).getAppId().equals(openApp)) {
                                        appInfo.setInstall(true);
                                    }
                                }
                            }
                            allApps.add(new AppUniversal(appInfo, str_tv.DeviceType.TYPE_AMAZON_ADB));
                        }

                        // This overwrites the stored app list for this device. A device with no
                        // catalog entries ends up with an empty saved list.
                        preferences.setApps(currentTv.getDeviceListId(), allApps);

                        CommonBroadcast.connectApps(context);
                        callback.refresh();
                    }

                    @Override
                    public void onFail(String s) {

                    }
                });
            }
        };

    }

    /**
     * Reads the app list from the device's Launcher capability and takes icons from the catalog
     * that AsyncGetLgApps returns. It returns without saving if the device has no Launcher. Any
     * exception while setting up the request is swallowed, so the caller's refresh is then never
     * called.
     */
    public static void getLgApps(Context context, Preferences preferences, str_tv currentTv, LgApp callback) {

        CommonBroadcast.connectApps(context);

        new AsyncGetLgApps(context) {
            @Override
            public void onPostExecute(str_api_apps apps) {
                try {

                    Launcher launcher = currentTv.getDevice().getCapability(Launcher.class);
                    if (launcher == null) return;
                    launcher.getAppList(new Launcher.AppListListener() {
                        @Override
                        public void onSuccess(List<AppInfo> appInfos) {
                            // The Launcher answer arrives later, so the device may be gone by
                            // then. In that case nothing is saved.
                            if (currentTv == null
                                    || currentTv.getDevice() == null) {
                                return;
                            }

                            List<AppUniversal> allApps = new ArrayList<>();
                            for (int i = 0; i < appInfos.size(); i++) {
                                try {
                                    // Entries that carry raw data are kept only if that data has
                                    // "visible" set to true; a missing key also drops the entry.
                                    // Entries with no raw data at all are kept.
                                    if (appInfos.get(i).getRawData() != null) {
                                        if (!appInfos.get(i).getRawData().has("visible")
                                                || !appInfos.get(i).getRawData().getBoolean("visible")) {
                                            continue;
                                        }
                                    }

                                    AppUniversal appUniversal = new AppUniversal(appInfos.get(i), currentTv.getType());
                                    // The apps null check sits in the loop condition, so a failed
                                    // catalog fetch only leaves icons unset. The first catalog
                                    // entry with the same id supplies the image from getIcon5x.
                                    for (int j = 0; apps != null && j < apps.getData().size(); j++) {
                                        if (appUniversal.getAppInfo().getId().equals(apps.getData().get(j).getAppId())) {
                                            appUniversal.getAppInfo().setImage(apps.getData().get(j).getIcon5x());
                                            break;
                                        }
                                    }
                                    allApps.add(appUniversal);
                                } catch (Exception ignored) {
                                }
                            }

                            // This is a stable split: apps with an image come first and apps
                            // without one follow, each group keeping launcher order. For example,
                            // [a(no image), b(image), c(image)] becomes [b, c, a].
                            List<AppUniversal> sorted = new ArrayList<>();
                            for (int i = 0; i < allApps.size(); i++) {
                                if (allApps.get(i).getAppInfo().getImage() != null) {
                                    sorted.add(allApps.get(i));
                                }
                            }

                            for (int i = 0; i < allApps.size(); i++) {
                                if (allApps.get(i).getAppInfo().getImage() == null) {
                                    sorted.add(allApps.get(i));
                                }
                            }

                            // Each of these loops moves the first app with the given id to index
                            // 0. The last loop therefore decides the very first entry: if all four
                            // ids are present, the final order starts with the fourth id, then the
                            // third, second and first, followed by everything else.
                            for (int i = 0; i < sorted.size(); i++) {
                                if (sorted.get(i).getAppInfo().getId().equals("amazon")) {
                                    AppUniversal app = sorted.get(i);
                                    sorted.remove(i);
                                    sorted.add(0, app);
                                    break;
                                }
                            }
                            for (int i = 0; i < sorted.size(); i++) {
                                if (sorted.get(i).getAppInfo().getId().equals("netflix")) {
                                    AppUniversal app = sorted.get(i);
                                    sorted.remove(i);
                                    sorted.add(0, app);
                                    break;
                                }
                            }
                            for (int i = 0; i < sorted.size(); i++) {
                                if (sorted.get(i).getAppInfo().getId().equals("com.apple.appletv")) {
                                    AppUniversal app = sorted.get(i);
                                    sorted.remove(i);
                                    sorted.add(0, app);
                                    break;
                                }
                            }
                            for (int i = 0; i < sorted.size(); i++) {
                                if (sorted.get(i).getAppInfo().getId().equals("com.disney.disneyplus-prod")) {
                                    AppUniversal app = sorted.get(i);
                                    sorted.remove(i);
                                    sorted.add(0, app);
                                    break;
                                }
                            }

                            preferences.setApps(currentTv.getDeviceListId(), sorted);

                            CommonBroadcast.connectApps(context);
                            callback.refresh();
                        }

                        @Override
                        public void onError(ServiceCommandError error) {

                            // Launcher errors are only printed. Nothing is saved and refresh is
                            // not called.
                            error.printStackTrace();
                        }
                    });
                } catch (Exception ignored) {
                }

            }
        };

    }

    /**
     * Asks the device's Launcher directly for its apps, with no catalog, and tags each one as
     * TYPE_ROKU. The saved order is launcher order except for three promoted ids. The capability
     * is used as returned, with no null check here.
     */
    public static void getRokuApps(Context context, Preferences preferences, str_tv currentTv, RokuApp callback) {

        CommonBroadcast.connectApps(context);

        Launcher launcher = currentTv.getDevice().getCapability(Launcher.class);
        launcher.getAppList(new Launcher.AppListListener() {
            @Override
            public void onSuccess(List<AppInfo> appInfos) {
                if (currentTv == null
                        || currentTv.getDevice() == null) {
                    return;
                }

                List<AppUniversal> allApps = new ArrayList<>();
                for (int i = 0; i < appInfos.size(); i++) {
                    allApps.add(new AppUniversal(appInfos.get(i), str_tv.DeviceType.TYPE_ROKU));
                }

                // The list is copied first, so the promotion loops below only reorder the copy.
                // After the three loops, an app with id "551012" is first, then "12", then "837",
                // each only if present.
                List<AppUniversal> sorted = new ArrayList<>(allApps);
                for (int i = 0; i < sorted.size(); i++) {
                    if (sorted.get(i).getAppInfo().getId().equals("837")) {
                        AppUniversal app = sorted.get(i);
                        sorted.remove(i);
                        sorted.add(0, app);
                        break;
                    }
                }
                for (int i = 0; i < sorted.size(); i++) {
                    if (sorted.get(i).getAppInfo().getId().equals("12")) {
                        AppUniversal app = sorted.get(i);
                        sorted.remove(i);
                        sorted.add(0, app);
                        break;
                    }
                }
                for (int i = 0; i < sorted.size(); i++) {
                    if (sorted.get(i).getAppInfo().getId().equals("551012")) {
                        AppUniversal app = sorted.get(i);
                        sorted.remove(i);
                        sorted.add(0, app);
                        break;
                    }
                }

                preferences.setApps(currentTv.getDeviceListId(), sorted);

                CommonBroadcast.connectApps(context);
                callback.refresh();
            }

            @Override
            public void onError(ServiceCommandError error) {
                // On error only a log line is written. The stored list and the callback are left
                // untouched.
                Log.i(TAG, "getApps error: " + error.getMessage());
            }
        });

    }

    /**
     * Turns every entry of the AsyncGetAndroidTvApps result into an AppInfo with id, name, link
     * and image. It saves them in catalog order with no reordering.
     */
    public static void getAndroidTvApps(Context context, Preferences preferences, str_tv currentTv, AndroidTvApp callback) {

        CommonBroadcast.connectApps(context);

        new AsyncGetAndroidTvApps(context) {
            @Override
            public void onPostExecute(str_api_apps apps) {

                List<AppUniversal> allApps = new ArrayList<>();
                for (int i = 0; i < apps.getData().size(); i++) {
                    final String name = apps.getData().get(i).getName();
                    final String appId = apps.getData().get(i).getAppId();
                    final String link = apps.getData().get(i).getAppLink();
                    String icon = apps.getData().get(i).getIcon();
                    if (icon != null) {
                        // The literal icon value "icon_url.png" is stored as a null image. Later
                        // code that tests for an image then treats these apps as having none.
                        if (icon.equals("icon_url.png")) {
                            icon = null;
                        }
                    }
                    AppInfo appInfo = new AppInfo() {{
                        setId(appId);
                        setName(name);
                        setAppLink(link);
                    }};
                    appInfo.setImage(icon);

                    allApps.add(new AppUniversal(appInfo, str_tv.DeviceType.TYPE_ANDROID_TV));
                }

                preferences.setApps(currentTv.getDeviceListId(), allApps);

                CommonBroadcast.connectApps(context);
                callback.refresh();
            }
        };

    }

    /**
     * Builds the list from the appsHisense list the caller passes in, not from the async result.
     * Work begins in the AsyncGetSamsungAppsIcons post-execute callback, so saving and refresh
     * wait for that task. Unlike the other platform methods, this one sends no connectApps on
     * entry.
     */
    public static void getHisenseVidaaApps(Context context, Preferences preferences, str_tv currentTv, List<str_hisense_app> appsHisense, HisenseVidaaApp callback) {

        new AsyncGetSamsungAppsIcons(context) {

            @Override
            public void onPostExecute(str_api_apps apps) {

                Gson gson = new Gson();

                List<AppInfo> appInfos = new ArrayList<>();
                for (int i = 0; i < appsHisense.size(); i++) {
                    // The app link holds the whole app object serialized by Gson. The full record
                    // is then kept in AppInfo, not only its id.
                    final String str_link = gson.toJson(appsHisense.get(i));
                    final String strName = appsHisense.get(i).getName();
                    final String strId = appsHisense.get(i).getAppId();
                    AppInfo appInfo = new AppInfo() {{
                        setId(strId);
                        setName(strName);
                        setAppLink(str_link);
                    }};
                    appInfos.add(appInfo);
                }

                List<AppUniversal> allApps = new ArrayList<>();
                for (int i = 0; i < appInfos.size(); i++) {
                    allApps.add(new AppUniversal(appInfos.get(i), str_tv.DeviceType.TYPE_HISENSE));
                }

                // Promotion here matches on the display name, not the id, so it depends on exact,
                // case-sensitive names. With all four present, the last name checked ends up first
                // and the first one checked ends up fourth.
                List<AppUniversal> sorted = new ArrayList<>(allApps);
                for (int i = 0; i < sorted.size(); i++) {
                    if (sorted.get(i).getAppInfo().getName().equals("YouTube")) {
                        AppUniversal app = sorted.get(i);
                        sorted.remove(i);
                        sorted.add(0, app);
                        break;
                    }
                }
                for (int i = 0; i < sorted.size(); i++) {
                    if (sorted.get(i).getAppInfo().getName().equals("Prime Video")) {
                        AppUniversal app = sorted.get(i);
                        sorted.remove(i);
                        sorted.add(0, app);
                        break;
                    }
                }
                for (int i = 0; i < sorted.size(); i++) {
                    if (sorted.get(i).getAppInfo().getName().equals("Netflix")) {
                        AppUniversal app = sorted.get(i);
                        sorted.remove(i);
                        sorted.add(0, app);
                        break;
                    }
                }
                for (int i = 0; i < sorted.size(); i++) {
                    if (sorted.get(i).getAppInfo().getName().equals("Apple TV+")) {
                        AppUniversal app = sorted.get(i);
                        sorted.remove(i);
                        sorted.add(0, app);
                        break;
                    }
                }

                preferences.setApps(currentTv.getDeviceListId(), sorted);

                CommonBroadcast.connectApps(context);
                callback.refresh();
            }
        };

    }

    /**
     * Entry point for Samsung devices. It returns early when callback.isConnected() is false and
     * clears the loading flag first, so a later call is not blocked. Otherwise it picks a route
     * from the model letter that UtilsTv derives from the device name.
     */
    public static void getSamsungApps(Context context, Preferences preferences, str_tv currentTv, boolean getHot, boolean checkConnection, SamsungApp callback, Handler handler) {

        CommonBroadcast.connectApps(context);

        if (!callback.isConnected()) {
            Log.i(TAG, "getApps: tv is off.");
            FL.d(TAG, "getApps: tv is off.");
            preferences.setAppsLoading(currentTv.getDeviceListId(), false, false);
            CommonBroadcast.connectApps(context);
            return;
        }

        String modelId = UtilsTv.modelId(currentTv.getName());
        // For model letters A through F, the method returns without fetching and without touching
        // the loading flag or the stored list. The only broadcast sent is the one on entry.
        if (modelId.equalsIgnoreCase("A")
                || modelId.equalsIgnoreCase("B")
                || modelId.equalsIgnoreCase("C")
                || modelId.equalsIgnoreCase("D")
                || modelId.equalsIgnoreCase("E")
                || modelId.equalsIgnoreCase("F")) {
            return;
        }

        // H and J models use the separate HJ fetch. Every other letter goes to the Tizen 2016+
        // route.
        if (modelId.equalsIgnoreCase("H") || modelId.equalsIgnoreCase("J")) {
            getAppsHJ(context, preferences, currentTv, getHot, checkConnection, callback);
            return;
        }

        getAppsTizen2016plus(context, preferences, currentTv, getHot, checkConnection, callback, handler);

    }

    /**
     * Fetches apps and, when getHot is set, a hot list for H/J models through
     * AsyncGetSamsungAppsHJ. A set loading flag makes a second call return at once, so only one
     * fetch per device runs at a time through this route.
     */
    private static void getAppsHJ(Context context, Preferences preferences, str_tv currentTv, boolean getHot, boolean checkConnection, SamsungApp callback) {

        if (preferences.getAppsLoading(currentTv.getDeviceListId())) {
            Log.i(TAG, "tizen app already loading...");
            FL.d(TAG, "tizen app already loading...");
            return;
        }

        List<AppUniversal> apps = preferences.getApps(currentTv.getDeviceListId());
        // The third argument is true when the caller asked to check the connection or when no apps
        // are stored yet. The loading flag set here is cleared again in onPostExecute.
        preferences.setAppsLoading(currentTv.getDeviceListId(), true, (checkConnection || apps.size() == 0));

        String strModelType = currentTv.getDevice().getModelName();
        String countryCode = currentTv.getSamsungTv().getDevice().getCountryCode();

        // The old hot list is cleared before fetching. If onPostHot never runs, the device is left
        // with no hot list rather than a stale one.
        preferences.setAppsHots(currentTv.getDeviceListId(), null);

        new AsyncGetSamsungAppsHJ(context, currentTv.getDeviceListId(), currentTv.getIpConnect(), strModelType, countryCode, getHot) {

            @Override
            public void onPostExecute(List<str_app_data_item> apps) {

                // The loading flag is cleared before the connection check, so it is reset even
                // when the results are thrown away because the TV went off.
                preferences.setAppsLoading(currentTv.getDeviceListId(), false, false);

                if (!callback.isConnected()) {
                    Log.i(TAG, "tizen saveApps: tv is off.");
                    FL.d(TAG, "tizen saveApps: tv is off.");
                    CommonBroadcast.connectApps(context);
                    return;
                }

                try {

                    List<AppUniversal> allApps = new ArrayList<>();
                    for (int i = 0; i < apps.size(); i++) {
                        allApps.add(new AppUniversal(apps.get(i), str_tv.DeviceType.TYPE_TIZEN_HJ));
                    }

                    preferences.setApps(currentTv.getDeviceListId(), allApps);

                    callback.refresh();

                    CommonBroadcast.connectApps(context);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // The hot list is saved apart from the main list and in the order it was received.
            // Unlike the 2016+ route, it is not passed through sortSamsung here.
            @Override
            public void onPostHot(List<str_app_data_item> apps) {

                try {

                    List<AppUniversal> allApps = new ArrayList<>();
                    for (int i = 0; i < apps.size(); i++) {
                        allApps.add(new AppUniversal(apps.get(i), str_tv.DeviceType.TYPE_TIZEN_HJ));
                    }

                    preferences.setAppsHots(currentTv.getDeviceListId(), allApps);

                    callback.refresh();

                    CommonBroadcast.connectApps(context);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        };

    }

    /**
     * Runs one or both fetch routes depending on the stored Tizen type. Type 1 uses only
     * callback.getApps() and type 2 uses only the delayed AsyncGetSamsungApps. Any other value,
     * such as an unset 0, starts getApps() at once and the async fetch 3000 ms later. The loading
     * guard matches the HJ route.
     */
    private static void getAppsTizen2016plus(Context context, Preferences preferences, str_tv currentTv, boolean getHot, boolean checkConnection, SamsungApp callback, Handler handler) {

        if (preferences.getAppsLoading(currentTv.getDeviceListId())) {
            Log.i(TAG, "tizen app already loading...");
            FL.d(TAG, "tizen app already loading...");
            return;
        }

        List<AppUniversal> apps = preferences.getApps(currentTv.getDeviceListId());
        preferences.setAppsLoading(currentTv.getDeviceListId(), true, (checkConnection || apps.size() == 0));

        int tizenType = currentTv.getSamsungTv().getTizenType();

        FL.d(TAG, "--get--apps--");
        FL.d(TAG, "model name: " + currentTv.getDevice().getModelName());
        FL.d(TAG, "tizen type: " + tizenType);

        // Every type except 2 starts the caller-side fetch. Its results are expected to come back
        // through refreshSamsungApps, which clears the loading flag.
        if (tizenType != 2) {
            FL.d(TAG, "tizen try get apps: TIZEN_2016_2019");
            callback.getApps();
        }

        if (tizenType != 1) {

            // With an unknown type, the 3000 ms delay gives the caller-side fetch time to finish
            // first. The checks inside the runnable can then abandon the second route.
            int delay = tizenType == 2 ? 0 : 3000;

            handler.postDelayed(() -> {
                try {
                    str_tv newest = preferences.getCurrentDevice();
                    // If the user switched devices during the delay, this fetch is dropped and the
                    // old device's loading flag is cleared. The device list ids are compared with
                    // != on the values getDeviceListId returns.
                    if (currentTv.getDeviceListId() != newest.getDeviceListId()) {
                        preferences.setAppsLoading(currentTv.getDeviceListId(), false, false);
                        return;
                    }
                    // If the earlier getApps() call has stored type 1 in the meantime, the second
                    // route is skipped. Type 1 devices thus get a single list and no hot list.
                    if (newest.getSamsungTv().getTizenType() == 1) {
                        preferences.setAppsLoading(currentTv.getDeviceListId(), false, false);
                        return;
                    }

                    FL.d(TAG, "try get apps: TIZEN_APP_2020");

                    String strModelType = currentTv.getDevice().getModelName();
                    String countryCode = currentTv.getSamsungTv().getDevice().getCountryCode();

                    preferences.setAppsHots(currentTv.getDeviceListId(), null);

                    // The address comes from the freshly loaded device, while model and country
                    // come from the one passed in. Results arrive through the overridden callbacks
                    // below.
                    AsyncGetSamsungApps asyncApps = new AsyncGetSamsungApps(context, currentTv.getDeviceListId(), newest.getIpConnect(), strModelType, countryCode, getHot) {

                        @Override
                        public void onPostExecute(List<str_app_data_item> apps) {

                            if (!callback.isConnected()) {
                                Log.i(TAG, "saveApps: tv is off.");
                                FL.d(TAG, "saveApps: tv is off.");
                                preferences.setAppsLoading(currentTv.getDeviceListId(), false, false);
                                CommonBroadcast.connectApps(context);
                                return;
                            }

                            // Saving goes through refreshSamsungApps with type 2. That stores type
                            // 2 for the device if its type was still 0, sorts the list, saves it
                            // and clears the loading flag. A null icon callback is passed because
                            // icons are only handled for type 1.
                            refreshSamsungApps(context, preferences, currentTv.getDeviceListId(), 2, apps, null);

                            callback.refresh();

                            Log.i(TAG, "--- TIZEN APP 2020+ DONE ---");
                        }

                        @Override
                        public void onPostHot(List<str_app_data_item> apps) {
                            try {

                                List<AppUniversal> allApps = new ArrayList<>();
                                for (int i = 0; i < apps.size(); i++) {
                                    allApps.add(new AppUniversal(apps.get(i), str_tv.DeviceType.TYPE_TIZEN_NEW));
                                }

                                // The hot list gets the same fixed-id promotion as the main list
                                // before it is stored.
                                allApps = sortSamsung(allApps);

                                preferences.setAppsHots(currentTv.getDeviceListId(), allApps);

                                CommonBroadcast.connectApps(context);
                                callback.refresh();

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                    };

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }, delay);
        }

    }

    /**
     * Shared saver for Samsung app lists, which both fetch routes can reach. It first records the
     * Tizen type on the matching user device only while the stored type is still 0, so the first
     * route to report wins. It then wraps, fixes icons for type 1, sorts, saves and clears the
     * loading flag.
     */
    public static void refreshSamsungApps(Context context, Preferences preferences, long deviceListId, int tizenType, List<str_app_data_item> apps, SamsungAppIcon callback) {
        FL.d(TAG, "samsung apps: refreshSamsungApps()");
        FL.d(TAG, "set tizen type: " + tizenType);

        List<str_tv> usersDevices = preferences.getDevices(PreferencesDevices.PrefDevices.USER);
        for (int i = 0; i < usersDevices.size(); i++) {
            if (usersDevices.get(i).getDeviceListId() == deviceListId
                    && usersDevices.get(i).getSamsungTv().getTizenType() == 0) {
                usersDevices.get(i).getSamsungTv().setTizenType(tizenType);
                // The device list is written back only when a device was actually changed. The
                // loop stops at the first matching id.
                preferences.setDevices(usersDevices, PreferencesDevices.PrefDevices.USER);
                break;
            }
        }

        List<AppUniversal> allApps = new ArrayList<>();
        for (int i = 0; i < apps.size(); i++) {
            allApps.add(new AppUniversal(apps.get(i), str_tv.DeviceType.TYPE_TIZEN_NEW));
        }

        // Only type 1 gets icon handling. Type 2 apps keep whatever icon data came with them.
        if (tizenType == 1) {// TIZEN 2016-2019
            setSamsungAppsIcon(preferences, allApps, callback);
        }

        allApps = sortSamsung(allApps);

        preferences.setApps(deviceListId, allApps);
        preferences.setAppsLoading(deviceListId, false, false);

        CommonBroadcast.connectApps(context);
    }

    /**
     * Fills icons for the stored list from the cache only, then saves the list back. It passes no
     * callback, so cache misses are not fetched here and simply keep a null base icon.
     */
    public static void refreshSamsungAppIcons(Context context, Preferences preferences, long deviceListId) {
        List<AppUniversal> apps = preferences.getApps(deviceListId);
        setSamsungAppsIcon(preferences, apps, null);
        preferences.setApps(deviceListId, apps);
        CommonBroadcast.connectApps(context);
    }

    /**
     * Changes the given AppUniversal objects in place and skips apps that already have a base
     * icon. The cache is keyed by the app's icon URL. On a hit the cached value becomes the base
     * icon. On a miss the URL is passed to callback.getAppIcon when a callback exists, and ignored
     * otherwise.
     */
    private static void setSamsungAppsIcon(Preferences preferences, List<AppUniversal> apps, SamsungAppIcon callback) {
        for (int i = 0; i < apps.size(); i++) {
            if (apps.get(i).getAppSamsung().getBaseIcon() == null) {
                String cache = preferences.getCacheTizenAppIcon(apps.get(i).getAppSamsung().getIcon());
                if (cache == null) {
                    if (callback != null) {
                        callback.getAppIcon(apps.get(i).getAppSamsung().getIcon());
                    }
                } else {
                    apps.get(i).getAppSamsung().setBaseIcon(cache);
                }
            }
        }
    }

    /**
     * Returns a reordered copy and leaves the input list unchanged. Each loop moves the first app
     * with that Samsung app id to the front, so with all four ids present the list starts with
     * "3201901017640", then "3201807016597", "11101200001" and "3201512006785", followed by the
     * rest in their original order.
     */
    private static List<AppUniversal> sortSamsung(List<AppUniversal> allApps) {
        List<AppUniversal> sorted = new ArrayList<>(allApps);
        for (int j = 0; j < sorted.size(); j++) {
            if (sorted.get(j).getAppSamsung().getAppId().equals("3201512006785")) {
                AppUniversal app = sorted.get(j);
                sorted.remove(j);
                sorted.add(0, app);
                break;
            }
        }
        for (int j = 0; j < sorted.size(); j++) {
            if (sorted.get(j).getAppSamsung().getAppId().equals("11101200001")) {
                AppUniversal app = sorted.get(j);
                sorted.remove(j);
                sorted.add(0, app);
                break;
            }
        }
        for (int j = 0; j < sorted.size(); j++) {
            if (sorted.get(j).getAppSamsung().getAppId().equals("3201807016597")) {
                AppUniversal app = sorted.get(j);
                sorted.remove(j);
                sorted.add(0, app);
                break;
            }
        }
        for (int j = 0; j < sorted.size(); j++) {
            if (sorted.get(j).getAppSamsung().getAppId().equals("3201901017640")) {
                AppUniversal app = sorted.get(j);
                sorted.remove(j);
                sorted.add(0, app);
                break;
            }
        }
        return sorted;
    }

    /**
     * Callback run after the list from getAmazonApps has been saved.
     */
    public interface AmazonApp {
        void refresh();
    }

    public interface LgApp {
        void refresh();
    }

    public interface RokuApp {
        void refresh();
    }

    public interface AndroidTvApp {
        void refresh();
    }

    public interface HisenseVidaaApp {
        void refresh();
    }

    /**
     * Link from the Samsung routes back to the caller. isConnected() gates each step before
     * saving, getApps() starts the caller-side fetch for non-type-2 devices, and refresh() is
     * called after a main or hot list is saved.
     */
    public interface SamsungApp {
        boolean isConnected();

        void getApps();

        void refresh();
    }

    /**
     * Receives icon URLs that had no cached entry, so the caller can fetch them and later call
     * refreshSamsungAppIcons.
     */
    public interface SamsungAppIcon {
        void getAppIcon(String url);
    }

}
