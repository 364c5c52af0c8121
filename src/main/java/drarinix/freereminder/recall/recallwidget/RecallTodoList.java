/*
 * Home screen widget that shows the selected account's reminders for the AlarmDayInfo date as
 * "HH:mm  title" lines, or a placeholder text when there are none. A broadcast with the custom
 * update action refreshes every widget of this provider and can ask for an empty list without
 * querying the database.
 */
package drarinix.freereminder.recall.recallwidget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.widget.RemoteViews;

import drarinix.freereminder.recall.R;
import drarinix.freereminder.recall.ReminderDatabase;
import drarinix.freereminder.recall.data.reminder.Reminder;
import drarinix.freereminder.recall.data.reminder.ReminderCursorReader;
import drarinix.freereminder.recall.settings.AccountManager;
import drarinix.freereminder.recall.time.AlarmDayInfo;

/**
 * Widget mit den heutigen Erinnerungen des aktuellen Accounts
 */
public class RecallTodoList extends AppWidgetProvider {

    // true, wenn die Liste ohne Abfrage leer angezeigt werden soll
    private boolean listViewEmpty;

    @Override
    public void onReceive(Context context, Intent intent) {
        // The base class still handles the standard widget broadcasts and calls onUpdate for them
        // itself.
        super.onReceive(context, intent);
        if ("drarinix.widget.update".equals(intent.getAction())) {
            // Set before the onUpdate call below, so this refresh honours it; if the extra is
            // missing, the list is queried.
            listViewEmpty = intent.getBooleanExtra("listviewempty", false);
            AppWidgetManager manager = AppWidgetManager.getInstance(context);
            // Looks up every placed instance of this provider, so all of them get the same text.
            onUpdate(context, manager, manager.getAppWidgetIds(new ComponentName(context, RecallTodoList.class)));
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        String text = "";
        if (!listViewEmpty) {
            String account = new AccountManager(context).getUsername();
            ReminderDatabase database = new ReminderDatabase(context);
            // Filters on the date string that AlarmDayInfo returns for this account.
            Cursor cursor = database.getRemindersForDate(account, new AlarmDayInfo(context, account).getDate());
            for (Reminder reminder : new ReminderCursorReader(context, account).readReminders(cursor)) {
                text += reminder.getTimeLabel() + "  " + reminder.getTitle() + "\n";
            }
            cursor.close();
            database.close();
        }
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.recall_todo_list);
        // trim drops the newline after the last line; an empty result shows the txt_widget_leer
        // string instead.
        views.setTextViewText(R.id.textViewWidget, text.isEmpty() ? context.getString(R.string.txt_widget_leer) : text.trim());
        appWidgetManager.updateAppWidget(appWidgetIds, views);
    }
}
