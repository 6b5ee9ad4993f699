package com.connectsdk.samsung.struct;

/**
 * The data of the TV's ed.apps.icon event: the icon path asked for and the image as base64.
 */
public class str_app_icon_data {
    private String iconPath;
    private String imageBase64;

    public String getIconPath() {
        return iconPath;
    }

    public String getImageBase64() {
        return imageBase64;
    }
}
