package com.elvitec.universalremote.struct.samsung;

import java.util.ArrayList;
import java.util.List;

/**
 * Channel logos found for one channel name: exact matches first, broader ones second. isUpCache
 * marks a cache entry that is missing or stale and has to be fetched again. Gson writes an empty
 * one as exactly {"isUpCache":false}, which util/Preferences compares against.
 */
public class str_api_channel_icon {
    private boolean isUpCache;
    private Icons icons;

    public str_api_channel_icon(boolean isUpCache) {
        this.isUpCache = isUpCache;
    }

    public boolean isUpCache() {
        return isUpCache;
    }

    public Icons getIcons() {
        return icons;
    }

    public static class Icons {
        private List<String> match = new ArrayList<>();
        private List<String> broad = new ArrayList<>();

        public List<String> getMatch() {
            return match;
        }

        public List<String> getBroad() {
            return broad;
        }
    }
}
