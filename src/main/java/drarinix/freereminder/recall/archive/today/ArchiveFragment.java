/*
 * Lists one account's archived reminders for the date from AlarmDayInfo, and a long press removes
 * an entry. The account comes from the fragment arguments or else from the selected account.
 * showArchive queries the database again and rebuilds the reminders list and the adapter rows in
 * the same order, so a row position indexes the matching reminder.
 */
package drarinix.freereminder.recall.archive.today;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import drarinix.freereminder.recall.R;
import drarinix.freereminder.recall.ReminderDatabase;
import drarinix.freereminder.recall.data.reminder.Reminder;
import drarinix.freereminder.recall.data.reminder.ReminderCursorReader;
import drarinix.freereminder.recall.settings.AccountManager;
import drarinix.freereminder.recall.time.AlarmDayInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Listet die heute archivierten Erinnerungen des Accounts
 */
public class ArchiveFragment extends Fragment {

    private String account;
    private ReminderDatabase database;
    private ListView listView;
    private List<Reminder> reminders;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle b) {
        View v = inflater.inflate(R.layout.fragment_archive, container, false);
        // Without arguments, the username stored for the account last chosen with selectAccount is
        // used.
        account = getArguments() != null ? getArguments().getString("loggedAccountInSQL") : new AccountManager(getActivity()).getUsername();
        database = new ReminderDatabase(getActivity());
        listView = v.findViewById(R.id.listViewArchiv);
        // Shown instead of the list whenever the adapter has no rows.
        listView.setEmptyView(v.findViewById(R.id.textViewArchivLeer));
        // Langes Drücken löscht den Eintrag aus dem Archiv
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Deletes by the title and id of the reminder at the pressed position, then
                // reloads so the rows and the reminders list stay aligned.
                database.deleteArchived(account, reminders.get(position).getTitle(), reminders.get(position).getId());
                showArchive();
                return true;
            }
        });
        showArchive();
        return v;
    }

    private void showArchive() {
        // The cursor is closed right after it is read; each row reads "HH:mm", two spaces and the
        // title, with the details on a second line.
        Cursor cursor = database.getArchivedReminders(account, new AlarmDayInfo(getActivity(), account).getDate());
        reminders = new ReminderCursorReader(getActivity(), account).readReminders(cursor);
        cursor.close();
        List<String> rows = new ArrayList<>();
        for (Reminder reminder : reminders) {
            rows.add(reminder.getTimeLabel() + "  " + reminder.getTitle() + "\n" + reminder.getDetails());
        }
        listView.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, rows));
    }
}
