package es.mimerio.android.ui.widgets;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.RemoteViews;

import es.mimerio.android.R;
import es.mimerio.android.services.FavsWidgetService;
import es.mimerio.android.ui.Main;

/**
 * Home-screen widget listing the user's favourite stops. RemoteViews collection adapters need API
 * 11, hence the target.
 */
@TargetApi(11)
public class FavsWidgetProvider extends AppWidgetProvider {
	
	/**
	 * Builds the widget layout with its list bound to FavsWidgetService for this widget id.
	 */
	private RemoteViews updateWidgetListView(Context context, int appWidgetId) {
		// Creación de las vistas remotas
		RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
				R.layout.widget_favs_layout);

		// Intent que lanza al Service con las Favoritos
		Intent svcIntent = new Intent(context, FavsWidgetService.class);
		// Se añade el id del widget al Intent
		svcIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		// Se añade como dato la URI del propio Intent
		svcIntent.setData(Uri.parse(svcIntent.toUri(Intent.URI_INTENT_SCHEME)));
		// Se añade el RemoteViewService al sRemoteViews
		remoteViews.setRemoteAdapter(appWidgetId, R.id.listViewWidget,
				svcIntent);
		// While the adapter reports zero items, the widget shows empty_view instead of a blank
		// list.
		remoteViews.setEmptyView(R.id.listViewWidget, R.id.empty_view);
		return remoteViews;
	}

	/**
	 * Every id in appWidgetIds gets a fresh layout. An empty array updates nothing.
	 */
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int [] appWidgetIds){
		// Actualizar cada uno de los widgets
		for (int i = 0; i < appWidgetIds.length; ++i) {
			// The service intent carries this id and is turned into its own data URI, so intents
			// for different widgets don't compare equal and share one adapter.
			int identificadorWidget = appWidgetIds[i];
			
			// Se actualiza el listview con los favoritos
			RemoteViews sRemoteViews = updateWidgetListView(context,identificadorWidget);
			// Intent de la activity Principal al hacer click en un elemento del widget
			Intent clickIntentTemplate = new Intent(context, Main.class);
			// Pending Intent para el Intent
			PendingIntent clickPendingIntentTemplate = PendingIntent.getActivity(context, 0, clickIntentTemplate, PendingIntent.FLAG_UPDATE_CURRENT);
			// Se asigna al listview el PendingIntent
			sRemoteViews.setPendingIntentTemplate(R.id.listViewWidget,clickPendingIntentTemplate);
			
			// Actualización del widget
			appWidgetManager.updateAppWidget(identificadorWidget,sRemoteViews);
		}
		
		// All list rows share one PendingIntent opening Main with request code 0 and
		// FLAG_UPDATE_CURRENT. Each row adds its own extras through a fill-in intent.
		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}
}
