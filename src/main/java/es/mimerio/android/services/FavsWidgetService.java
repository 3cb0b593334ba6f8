/*
 * Answers each bind from the widget's list with a new FavsWidgetAdapter, built on the application
 * context and the bind's intent.
 */
package es.mimerio.android.services;

import android.content.Intent;
import android.widget.RemoteViewsService;

import es.mimerio.android.ui.widgets.adapters.FavsWidgetAdapter;

/**
 * Gives the favourites widget's list (FavsWidgetProvider) its rows.
 */
public class FavsWidgetService extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new FavsWidgetAdapter(this.getApplicationContext(), intent);
    }

}
