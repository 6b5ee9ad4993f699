package com.connectsdk.samsung.struct;

/**
 * Body of the H/J socket's callCommon request that asks the TV for its DUID (encrypted before
 * sending). The TV answers with plugin NNavi, api GetDUID and the DUID as result.
 */
public class str_data_guid {
    private final String method = "POST";
    private final Body body = new Body();

    private static class Body {
        private final String plugin = "NNavi";
        private final String api = "GetDUID";
        private final String version = "1.000";
    }
}
