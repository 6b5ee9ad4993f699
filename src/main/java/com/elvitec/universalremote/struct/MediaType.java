package com.elvitec.universalremote.struct;

/**
 * The kind of phone media shown on the content screen and sent to the TV.
 */
public enum MediaType {
    TYPE_IMAGE,
    TYPE_VIDEO,
    TYPE_AUDIO
}
