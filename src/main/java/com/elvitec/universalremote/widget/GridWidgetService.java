/*
 * Hands the widget framework a new GridRemoteViewsFactory for each request, built from the
 * application context and the requesting intent.
 */
package com.elvitec.universalremote.widget;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class GridWidgetService extends RemoteViewsService {
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new GridRemoteViewsFactory(this.getApplicationContext(), intent);
    }


}
