/*
 * App widget provider with no overrides, so AppWidgetProvider defaults handle every callback.
 */
package au.com.belverex.ui;

import android.appwidget.AppWidgetProvider;

public class NaboAppWidgetProvider extends AppWidgetProvider {
}
