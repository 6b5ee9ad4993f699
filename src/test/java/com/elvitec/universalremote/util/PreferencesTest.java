/*
 * Tests Preferences through a new instance over the Robolectric application. The first test takes
 * the USER list through pairing, editing, a change of current TV, deleting and reset. The second
 * sends saved app tiles through a Gson round trip. foundRoku builds a device as discovery hands it
 * over and pair saves it the way the worker does. Each step of the first test relies on the state
 * the previous steps left.
 */
package com.elvitec.universalremote.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.connectsdk.core.AppInfo;
import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.service.RokuService;
import com.connectsdk.service.config.ServiceDescription;
import com.connectsdk.str_tv;
import com.elvitec.AppUniversal;
import com.elvitec.PreferencesDevices.PrefDevices;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

    /** A TV as discovery hands it to the worker: a device with its Roku service. */
    private static str_tv foundRoku(String uuid, String ip, String name) {
        ServiceDescription description = new ServiceDescription();
        // Service id, class, UUID, address and port go into the description that the later
        // getServiceByName("Roku") check relies on.
        description.setServiceID("Roku");
        description.setServiceClass(RokuService.class.getName());
        description.setUUID(uuid);
        description.setIpAddress(ip);
        description.setPort(8060);
        description.setFriendlyName(name);
        description.setModelName("3930X");
        ConnectableDevice device = new ConnectableDevice(description);
        device.addService(new RokuService(description));
        // Id -1 until pair sets the list id.
        return new str_tv(-1, ip, null, name, "3930X", str_tv.DeviceType.TYPE_ROKU, device);
    }

    /** Pairing appends to USER and makes the TV current, as the worker does for each brand. */
    private static void pair(Preferences preferences, str_tv tv, long id) {
        tv.setDevice_list_id(id);
        // The whole list is read, appended to and written back.
        List<str_tv> saved = preferences.getDevices(PrefDevices.USER);
        saved.add(tv);
        preferences.setDevices(saved, PrefDevices.USER);
        // Current is chosen by list id, not by position in the list.
        preferences.setCurrent(id, false);
    }

    @Test
    public void userListFollowsTheWizardAndTheDeviceSettings() {
        Preferences preferences = new Preferences(RuntimeEnvironment.getApplication());
        assertEquals(0, preferences.getDevices(PrefDevices.USER).size());
        assertNull(preferences.getCurrentDevice());

        pair(preferences, foundRoku("uuid-1", "127.0.0.10", "Living room"), 1000L);
        str_tv current = preferences.getCurrentDevice();
        // The current device comes back with the id given to pair, 1000.
        assertEquals(1000L, current.getDeviceListId());
        // The custom name starts as the discovered name.
        assertEquals("Living room", current.getNameCustom());
        assertEquals("3930X", current.getDevice().getModelName());
        // the saved TV reconnects without a new search: its service comes back from the record
        assertNotNull(current.getDevice().getServiceByName("Roku"));

        // edit dialog: a name and a static IP
        current.setNameCustom("Bedroom");
        current.setStatic(true);
        current.setStaticIp("127.0.0.11");
        // updateDevice returns the saved list, here holding the one TV.
        assertEquals(1, preferences.updateDevice(current, PrefDevices.USER).size());
        assertEquals("Bedroom", preferences.getCurrentDevice().getNameCustom());
        assertEquals("127.0.0.11", preferences.getCurrentDevice().getIpConnect());

        pair(preferences, foundRoku("uuid-2", "127.0.0.12", "Kitchen"), 2000L);
        // After setCurrent(1000L, true), getAppPower reads true; reset turns it off again further
        // down.
        preferences.setCurrent(1000L, true);
        assertTrue(preferences.getAppPower());

        // delete, then the settings screen's updateDevice gives the devices left, without it
        assertTrue(preferences.deviceDelete(1000L));
        // current is the deleted TV's object, and passing it to updateDevice does not add it back.
        List<str_tv> left = preferences.updateDevice(current, PrefDevices.USER);
        assertEquals(1, left.size());
        assertEquals(2000L, left.get(0).getDeviceListId());
        // The deleted TV was current, so no current device is left.
        assertNull(preferences.getCurrentDevice());
        // Deleting the same id a second time reports false.
        assertFalse(preferences.deviceDelete(1000L));

        preferences.reset();
        assertEquals(0, preferences.getDevices(PrefDevices.USER).size());
        // After reset, getCurrent reads 0 when no TV is current.
        assertEquals(0, preferences.getCurrent());
        assertFalse(preferences.getAppPower());
    }

    /** An app tile from the saved list still has its AppInfo after CommonService's Gson trip to the worker. */
    @Test
    public void appTilesKeepTheirAppInfoOnTheWayToTheWorker() {
        Preferences preferences = new Preferences(RuntimeEnvironment.getApplication());
        AppInfo info = new AppInfo();
        info.setId("12");
        info.setName("Netflix");
        List<AppUniversal> apps = new ArrayList<>();
        apps.add(new AppUniversal(info, str_tv.DeviceType.TYPE_ROKU));
        preferences.setApps(1000L, apps);

        AppUniversal tile = preferences.getApps(1000L).get(0);
        Gson gson = new Gson();
        // A default Gson writes and reads back the tile; getAppInfo() would be null here if the
        // AppInfo did not survive the trip.
        AppUniversal received = gson.fromJson(gson.toJson(tile), AppUniversal.class);
        assertEquals("12", received.getAppInfo().getId());
        assertEquals(str_tv.DeviceType.TYPE_ROKU, received.getType());
    }
}
