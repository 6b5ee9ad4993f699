/*
 * Reads the app catalogues from ApiAndroidTv, ApiAmazon and ApiSamsung and the channel icons from
 * ApiSamsung, with Hosts started once before the class and stopped after it. Each test checks that
 * a known name is present and that one field of an entry at a fixed position was parsed.
 */
package com.elvitec.universalremote.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elvitec.universalremote.struct.samsung.str_api_app;
import com.elvitec.universalremote.struct.samsung.str_api_apps;
import com.elvitec.universalremote.struct.samsung.str_api_channel_icon;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import standin.hosts.Hosts;

/** The app catalogues and channel icons, fetched over HTTPS from the *.example hosts stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ApiCatalogTest {
    @BeforeClass
    public static void startHosts() throws Exception {
        Hosts.start();
    }

    @AfterClass
    public static void stopHosts() {
        Hosts.stop();
    }

    /**
     * Flattens a catalogue into its app names so the presence checks do not depend on order.
     */
    private static List<String> names(str_api_apps apps) {
        List<String> names = new ArrayList<>();
        for (str_api_app app : apps.getData()) names.add(app.getName());
        return names;
    }

    @Test
    public void androidTvAndAmazonCataloguesAreRead() {
        str_api_apps androidTv = ApiAndroidTv.getApps();
        assertTrue(names(androidTv).contains("Netflix"));
        // This checks the first entry, so the parsed list must keep the response's order.
        assertEquals("com.netflix.ninja", androidTv.getData().get(0).getAppLink());

        str_api_apps amazon = ApiAmazon.getApps();
        assertTrue(names(amazon).contains("Prime Video"));
        assertEquals("B00KPU6I1I", amazon.getData().get(0).getAsin());
    }

    @Test
    public void samsungCatalogueAndChannelIconsAreRead() {
        str_api_apps samsung = ApiSamsung.getApps();
        assertTrue(names(samsung).contains("YouTube"));
        // The second entry, at index 1, is the one whose app id is checked.
        assertEquals("111299001912", samsung.getData().get(1).getAppId());

        str_api_channel_icon icons = ApiSamsung.getChannelIcons("BBC One");
        // getMatch and getBroad are two lists of icon URLs; the first match is compared exactly,
        // while the broad list is only checked for containment.
        assertEquals("https://channels.pairhub.example/icons/bbcone.png", icons.getIcons().getMatch().get(0));
        assertTrue(icons.getIcons().getBroad().contains("https://channels.pairhub.example/icons/bbctwo.png"));
    }
}
