/*
 * Describes a settings row in two independent parts: the id gives its action and title, and the
 * Type tells the list which row layout to draw. getTitle always reads from the id, so rows sharing
 * an id share a title.
 */
package com.elvitec.universalremote.struct;

import androidx.annotation.StringRes;

import com.elvitec.universalremote.R;

/**
 * One row of the settings list: what it opens, how it is drawn and its title.
 */
public class str_settings {

    public enum id_settings {
        ID_DEVICE(R.string.settings_devices_title),
        ID_PREMIUM(R.string.settings_premium),
        ID_RESET(R.string.settings_reset_title),
        ID_CONTACT(R.string.settings_contact),
        ID_SUPPORT(R.string.settings_support),
        ID_FOLLOW(R.string.settings_follow),
        ID_TS(R.string.settings_ts),
        ID_DEBUG(R.string.settings_debug);

        @StringRes
        private final int title;

        id_settings(@StringRes int title) {
            this.title = title;
        }
    }

    public enum Type {
        TYPE_DIVIDER,
        TYPE_ITEM,
        TYPE_DEVICE
    }

    /**
     * Every row, dividers included, carries an id. getTitle dereferences it, so a row built with a
     * null id throws NullPointerException there.
     */
    private final id_settings id;
    private final Type type;

    public str_settings(id_settings id, Type type) {
        this.id = id;
        this.type = type;
    }

    public id_settings getId() {
        return id;
    }

    public Type getType() {
        return type;
    }

    @StringRes
    public int getTitle() {
        return id.title;
    }
}
