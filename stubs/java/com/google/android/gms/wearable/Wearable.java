// Stand-in for the Wear OS data layer of Google Play services (not served by Maven Central): there
// is no watch here, so a data item put for the watch is only logged.
package com.google.android.gms.wearable;

import android.content.Context;
import android.util.Log;

public final class Wearable {
    private static final DataClient dataClient = new DataClient();

    public static DataClient getDataClient(Context context) {
        return dataClient;
    }

    public static final class DataClient {
        public void putString(String path, String key, String value) {
            Log.i("Wearable", "put " + path + " " + key + ": " + value);
        }
    }
}
