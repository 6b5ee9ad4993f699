package com.elvitec.universalremote.struct;

import com.elvitec.CommandUniversal;

/**
 * One queued key for the worker's command buffer, with whether it came from the widget.
 */
public class str_cmd {
    private CommandUniversal cmd;
    private final boolean widget;

    public str_cmd(CommandUniversal cmd, boolean widget) {
        this.cmd = cmd;
        this.widget = widget;
    }

    public CommandUniversal getCmd() {
        return cmd;
    }

    public void setCmd(CommandUniversal cmd) {
        this.cmd = cmd;
    }
}
