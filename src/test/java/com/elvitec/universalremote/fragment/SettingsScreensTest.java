/*
 * Tests the settings screens of ActivityMain with two USER TVs and one DLNA TV saved before each
 * test, the second USER TV being current. The device tests open the devices page through more(),
 * which clicks a row's ITEM_MORE, then act in the newest dialog or popup with tapInWindows and
 * dialogView. The debug tests write logs, share them through a FileProvider URI, clear them, and
 * renew the key store file. One test runs with tablet qualifiers and checks that each settings
 * page opens in the detail frame.
 */
package com.elvitec.universalremote.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;

import com.brimevo.KeyStoreManager;
import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.roku.str_roku_info;
import com.connectsdk.service.config.ServiceDescription;
import com.connectsdk.str_tv;
import com.elvitec.PreferencesDevices.PrefDevices;
import com.elvitec.universalremote.AppHost;
import com.elvitec.universalremote.R;
import com.elvitec.universalremote.activity.ActivityMain;
import com.elvitec.universalremote.common.CommonParam;
import com.elvitec.universalremote.common.CommonService;
import com.google.android.material.textfield.TextInputLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.simpleframework.xml.core.Persister;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Settings: the saved TVs (FragmentSettingsDevices), the debug screen and the tablet's settings. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp")
public class SettingsScreensTest extends ScreenTestBase {
    private static final String STICK = "Bedroom Roku Stick";
    private static final String VIDAA = "Hisense VIDAA TV";

    /** A Roku stick and the current Hisense TV are saved; a DLNA TV is there to assign. */
    @Before
    public void saveTvs() throws Exception {
        // A minimal device-info document parsed by Persister, so this saved TV reports itself as a
        // stick; the assignment test uses it.
        str_roku_info stick = new Persister().read(str_roku_info.class, "<device-info><is-stick>true</is-stick></device-info>");
        preferences.setDevices(Arrays.asList(new str_tv(1, "127.0.0.11", null, STICK, "3820X", str_tv.DeviceType.TYPE_ROKU, device("roku"), stick),
                new str_tv(2, "127.0.0.50", null, VIDAA, "VIDAA", str_tv.DeviceType.TYPE_HISENSE, device("vidaa"))), PrefDevices.USER);
        // The DLNA list holds the TV that aRokuStickIsAssignedToATv picks from the assign
        // dropdown.
        preferences.setDevices(Collections.singletonList(new str_tv(-1, "127.0.0.14", null, "Kitchen TV", "DLNA",
                str_tv.DeviceType.TYPE_DLNA, device("kitchen"))), PrefDevices.DLNA);
        // Id 2, VIDAA, is current, so editing it sends a reconnect and deleting id 1 leaves it
        // current.
        preferences.setCurrent(2, false);
    }

    /** Rename the current TV and give it a static IP; a malformed IP is refused with its error. */
    @Test
    public void renameAndStaticIpAreSavedAndAMalformedIpIsRefused() throws Exception {
        Activity main = edit(VIDAA);
        ((EditText) dialogView(R.id.DIALOG_NAME)).setText("Living room");
        // The IP type is a dropdown: showDropDown plus idle opens its popup window, and
        // tapInWindows then taps the static choice there by its text.
        AutoCompleteTextView type = (AutoCompleteTextView) dialogView(R.id.DIALOG_TYPE);
        type.showDropDown();
        idle();
        tapInWindows(main.getString(R.string.settings_devices_edit_ip_type_static));
        EditText ip = (EditText) dialogView(R.id.DIALOG_IP);
        // The address ends in a dot, so it is malformed; OK must set the layout's error and leave
        // the dialog open.
        ip.setText("192.168.1.");
        tapInWindows(main.getString(R.string.settings_devices_edit_ok));
        assertEquals(main.getString(R.string.settings_devices_edit_ip_error), ((TextInputLayout) dialogView(R.id.DIALOG_IP_LAYOUT)).getError());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // This uses the same EditText in the still-open dialog; after the error a valid address is
        // accepted and closes it.
        ip.setText("192.168.1.50");
        tapInWindows(main.getString(R.string.settings_devices_edit_ok));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        str_tv saved = preferences.getUserDevice(2);
        assertEquals("Living room", saved.getNameCustom());
        assertTrue(saved.isStatic());
        assertEquals("192.168.1.50", saved.getStaticIp());
        // With static on, the connect address follows the static IP instead of the saved
        // 127.0.0.50.
        assertEquals("192.168.1.50", saved.getIpConnect());
        assertNotNull(find(main.findViewById(R.id.SETTINGS_RECYCLER), "Living room"));
        // the current TV is connected again at its new address
        List<Intent> connect = toWorker(CommonService.CMD_CONNECT);
        // The latest CMD_CONNECT broadcast must ask for a reconnect; getBooleanExtra defaults to
        // false, so a missing extra fails the test.
        assertTrue(connect.get(connect.size() - 1).getBooleanExtra(CommonService.P_RECONNECT, false));
    }

    @Test
    public void aRokuStickIsAssignedToATv() throws Exception {
        Activity main = edit(STICK);
        ((AutoCompleteTextView) dialogView(R.id.DIALOG_TV_ASSING)).showDropDown();
        idle();
        tapInWindows("Kitchen TV");
        tapInWindows(main.getString(R.string.settings_devices_edit_ok));
        // getAssignTv returns the chosen str_tv, checked here by its name.
        assertEquals("Kitchen TV", preferences.getUserDevice(1).getAssignTv().getName());
    }

    /** The deleted TV leaves the list, and the watch gets the TVs that are left. */
    @Test
    public void deletingATvKeepsTheOthersAndTellsTheWatch() throws Exception {
        Activity main = more(STICK);
        // Delete and its confirmation are each tapped with tapInWindows, since the menu and the
        // confirmation show in their own windows.
        tapInWindows(main.getString(R.string.settings_devices_delete));
        tapInWindows(main.getString(R.string.settings_devices_delete_ok));
        assertNull(preferences.getUserDevice(1));
        // The stick was not current, so deleting it leaves VIDAA current.
        assertEquals(VIDAA, preferences.getCurrentDevice().getName());
        assertNull(find(main.findViewById(R.id.SETTINGS_RECYCLER), STICK));
        List<ShadowLog.LogItem> watch = ShadowLog.getLogsForTag("Wearable");
        // The last log line under the Wearable tag is taken as the latest message to the watch; it
        // must name VIDAA and not the stick.
        String sent = watch.get(watch.size() - 1).msg;
        assertTrue(sent, sent.contains(VIDAA) && !sent.contains(STICK));
    }

    /** Logging on writes a log file; send offers it through the FileProvider; clear deletes it. */
    @Test
    public void debugLogsAreWrittenSentAndCleared() throws Exception {
        // Starts the app's providers, which the content resolver needs further down to open the
        // shared log URI.
        AppHost.startProviders();
        ActivityController<? extends Activity> debug = AppHost.start(new Intent(app, ActivityMain.class).putExtra(CommonParam.PARAM_OPEN_DEBUG, true));
        tap(debug.get().findViewById(R.id.SETTINGS_RECYCLER), debug.get().getString(R.string.debug_enable));
        // the debug screen starts again, logging
        Activity main = AppHost.next(debug, Duration.ofSeconds(2)).get();
        assertNotNull(shown(main, FragmentSettingsDebug.class));
        File logs = main.getExternalFilesDir("log");
        // listFiles returns null while the directory does not exist, so that case keeps the wait
        // going instead of throwing.
        waitFor("a log file", () -> logs.listFiles() != null && logs.listFiles().length > 0);

        tap(main.findViewById(R.id.SETTINGS_RECYCLER), main.getString(R.string.debug_send));
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the send intent in EXTRA_INTENT, and the file URI is that intent's
        // EXTRA_STREAM.
        Uri log = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        // The authority must be the package name plus .provider.
        assertEquals(main.getPackageName() + ".provider", log.getAuthority());
        String text = new String(app.getContentResolver().openInputStream(log).readAllBytes());
        // Reading through the content resolver shows that the URI resolves to the written log,
        // which must contain the marker line.
        assertTrue(text, text.contains("--APP VERSION--"));

        tap(main.findViewById(R.id.SETTINGS_RECYCLER), main.getString(R.string.debug_clear));
        // The directory must still exist after clearing, since listFiles on a missing directory
        // gives null here.
        assertEquals(0, logs.listFiles().length);
        assertEquals(main.getString(R.string.debug_done), ShadowToast.getTextOfLatestToast());
    }

    /** Clearing the certificate gives the phone a new identity: every Android TV asks for a PIN again. */
    @Test
    public void clearingTheAndroidTvCertificateMakesANewIdentity() throws Exception {
        // Building a KeyStoreManager leaves androidtv.keystore in the files directory, so the
        // bytes read next are the identity before clearing.
        new KeyStoreManager(app);
        File keyStore = new File(app.getFilesDir(), "androidtv.keystore");
        byte[] before = Files.readAllBytes(keyStore.toPath());
        Activity main = start(ActivityMain.class, CommonParam.PARAM_OPEN_DEBUG);
        tap(main.findViewById(R.id.SETTINGS_RECYCLER), main.getString(R.string.debug_clear_cert));
        // Any read error counts as not yet changed, so a file that is briefly missing keeps the
        // wait going.
        waitFor("a new key store", () -> {
            try {
                return !Arrays.equals(before, Files.readAllBytes(keyStore.toPath()));
            } catch (Exception e) {
                return false;
            }
        });
    }

    /** On a tablet the settings list opens each page beside it. */
    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land-mdpi")
    public void theTabletSettingsOpenEachPage() throws Exception {
        Activity main = start(ActivityMain.class, CommonParam.PARAM_OPEN_SETTINGS);
        // Under the tablet qualifiers, taps in FRAME_SETTINGS are expected to put a page into
        // FRAME_SETTINGS_DETAIL inside this fragment.
        FragmentSettingsTablet settings = shown(main, FragmentSettingsTablet.class);
        // Tapping the saved TV's name should open the devices page beside the list.
        tap(main.findViewById(R.id.FRAME_SETTINGS), VIDAA);
        assertNotNull(detail(settings, FragmentSettingsDevices.class));
        tap(main.findViewById(R.id.FRAME_SETTINGS), main.getString(R.string.settings_premium));
        assertNotNull(detail(settings, FragmentPremium.class));
        tap(main.findViewById(R.id.FRAME_SETTINGS), main.getString(R.string.settings_debug));
        assertNotNull(detail(settings, FragmentSettingsDebug.class));
    }

    private static <T> T detail(FragmentSettingsTablet settings, Class<T> page) {
        // idle runs the fragment transaction started by the tap before the lookup; cast throws if
        // another page is there and passes null through.
        idle();
        return page.cast(settings.getChildFragmentManager().findFragmentById(R.id.FRAME_SETTINGS_DETAIL));
    }

    /** The devices page, the row's "more" menu, Edit: the edit dialog. */
    private Activity edit(String tv) throws Exception {
        Activity main = more(tv);
        tapInWindows(main.getString(R.string.settings_devices_edit));
        return main;
    }

    private Activity more(String tv) throws Exception {
        Activity main = start(ActivityMain.class, CommonParam.PARAM_OPEN_DEVICES);
        View row = find(main.findViewById(R.id.SETTINGS_RECYCLER), tv);
        // Climbs from the name's TextView to the row holding ITEM_MORE; findViewById only searches
        // a view's own subtree, so the loop stops at the first ancestor that contains it.
        while (row.findViewById(R.id.ITEM_MORE) == null) {
            row = (View) row.getParent();
        }
        row.findViewById(R.id.ITEM_MORE).performClick();
        idle();
        return main;
    }

    private static View dialogView(int id) {
        // Looks only in the most recently shown dialog.
        return ShadowDialog.getLatestDialog().findViewById(id);
    }

    private static ConnectableDevice device(String uuid) {
        ServiceDescription description = new ServiceDescription();
        description.setUUID(uuid);
        return new ConnectableDevice(description);
    }
}
