/*
 * Pairs a debug action with its string resource. The title lives on the enum constant, so every
 * row for the same action shows the same text.
 */
package com.elvitec.universalremote.struct;

import androidx.annotation.StringRes;

import com.elvitec.universalremote.R;

/**
 * One row of the debug screen: its action and title.
 */
public class str_debug {

    /**
     * Adding an action needs only a new constant with its string. getTitle reads the enum's
     * private title directly, which Java allows from the enclosing class.
     */
    public enum id_debug {
        ID_ENABLE(R.string.debug_enable),
        ID_SEND(R.string.debug_send),
        ID_CLEAR(R.string.debug_clear),
        ID_CLEAR_CERT(R.string.debug_clear_cert);

        @StringRes
        private final int title;

        id_debug(@StringRes int title) {
            this.title = title;
        }
    }

    private final id_debug id;

    public str_debug(id_debug id) {
        this.id = id;
    }

    public id_debug getId() {
        return id;
    }

    @StringRes
    public int getTitle() {
        return id.title;
    }
}
