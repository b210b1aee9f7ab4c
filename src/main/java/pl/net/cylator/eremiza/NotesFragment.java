/*
 * Shows the current user's notes as a list, loaded in pages of ten from the local database, or
 * through Operations when online. Notes fetched online are saved locally in a background task, and
 * deleted or invalid ones are dropped. noteList is the single model: the first load, paging,
 * deletion and sync messages each change it and then call reloadNoteList, which rebuilds the
 * adapter from scratch. The host activity must implement NotesCallbacks, which opens a note for
 * editing or creates a new one. Sync messages come through a listener registered in
 * onActivityCreated and removed in onDestroyView, and are posted to the handler made in onCreate.
 */
package pl.net.cylator.eremiza;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ListFragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import pl.net.cylator.eremiza.events.ISyncMessageReceivedListener;
import pl.net.cylator.eremiza.events.SyncMessageEventObject;
import pl.net.cylator.eremiza.framework.ApiSendStatus;
import pl.net.cylator.eremiza.framework.Connectivity;
import pl.net.cylator.eremiza.framework.DatabaseAdapter;
import pl.net.cylator.eremiza.framework.Operations;
import pl.net.cylator.eremiza.framework.Utils;
import pl.net.cylator.eremiza.model.Note;
import pl.net.cylator.eremiza.model.enums.NoteStatus;
import pl.net.cylator.eremiza.model.enums.SyncKind;

public class NotesFragment extends ListFragment {
    /**
     * Set in onAttach and cleared in onDetach, so it is only usable while the fragment is
     * attached.
     */
    private NotesCallbacks activityCallbacks;

    /**
     * Row positions in the list view match indices here, because reloadNoteList maps the notes in
     * order.
     */
    private List<Note> noteList;
    /**
     * The progress dialog currently shown, if any; dismissed by the task that opened it or in
     * onDestroyView.
     */
    private AlertDialog dialog;

    private Button buttonNote;
    /**
     * Disabled once a page returns fewer than ten notes, since that signals there are no more.
     */
    private Button buttonMore;

    /**
     * Day-month hour:minute with no year, e.g. "05-03 14:07".
     */
    private SimpleDateFormat sdf;

    private Handler handler;

    public NotesFragment() {
        // Starts empty so reloadNoteList has a valid list even when no user is logged in.
        noteList = new ArrayList<Note>();
        sdf = new SimpleDateFormat("dd-MM HH:mm", Locale.getDefault());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A Handler made here binds to the main thread's looper, so sync callbacks posted to it
        // run on the UI thread.
        handler = new Handler();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Needs the buttons found in onCreateView, which runs before onActivityCreated.
        setHandlers();

        registerForContextMenu(getListView());

        if (Operations.getInstance().getCurrentUser() != null) {
            // First page: at most ten notes from offset 0; if only 7 come back, there is nothing
            // more to page and More is disabled.
            noteList = new DatabaseAdapter(getActivity()).getNoteList(Operations.getInstance().getCurrentUser().getBsisId(), 10, 0);
            if (noteList.size() < 10) {
                buttonMore.setEnabled(false);
            }
        }
        reloadNoteList(0);

        Operations.getInstance().addSyncMessageReceivedListener(syncMessageReceivedListener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_notes, container, false);

        buttonMore = (Button) view.findViewById(R.id.buttonMore);
        buttonNote = (Button) view.findViewById(R.id.buttonNote);

        return view;
    }

    @Override
    public void onDestroyView() {
        // Pairs with the registration in onActivityCreated so a destroyed view no longer gets sync
        // updates.
        Operations.getInstance().removeSyncMessageReceivedListener(syncMessageReceivedListener);
        if (dialog != null && dialog.isShowing()) {
            // Dismissing here avoids leaking the dialog's window when the view goes away mid-task.
            dialog.dismiss();
        }
        super.onDestroyView();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getActivity().getMenuInflater();
        inflater.inflate(R.menu.note, menu);
        menu.setHeaderTitle(R.string.choose_option);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // info.position indexes noteList directly, because the adapter rows are built in the same
        // order.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        switch (item.getItemId()) {
            case R.id.action_edit:
                // prevPos is passed as null for edits from the context menu.
                activityCallbacks.onShowNote(noteList.get(info.position), null);
                return true;
            case R.id.action_delete:
                deleteNote(noteList.get(info.position));
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            activityCallbacks = (NotesCallbacks) context;
        } catch (ClassCastException e) {
            // Rethrown with a message naming the interface the host activity must implement.
            throw new ClassCastException("Activity must implement NotesCallbacks.");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        activityCallbacks = null;
    }

    private void setHandlers() {
        buttonNote.setOnClickListener(new ButtonNoteOnClickListener());
        buttonMore.setOnClickListener(new ButtonMoreOnClickListener());
    }

    private void deleteNote(Note note) {
        // Not cancelable, so the user waits until DeleteNoteTask dismisses it.
        dialog = new ProgressDialog(getActivity());
        dialog.setCancelable(false);
        dialog.setTitle("Usuwanie");
        dialog.setMessage("Trwa usuwanie notatki...");
        dialog.show();

        new DeleteNoteTask(this, dialog).execute(note);
    }

    /**
     * selection is the row to scroll to after the rebuild; without an activity nothing happens.
     */
    private void reloadNoteList(int selection) {
        Activity activity = getActivity();
        if (activity != null) {
            ArrayList<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
            for (Note note : noteList) {
                addItem(data, note);
            }
            // The keys "title" and "info" bind to text1 and text2 of each row.
            setListAdapter(new SimpleAdapter(activity, data, R.layout.note_list_item, new String[]{"title", "info"}, new int[]{R.id.text1, R.id.text2}));
            // setSelection needs the list view, so it is skipped when the view is not there.
            if (getView() != null) {
                setSelection(selection);
            }
        }
    }

    private void addItem(List<Map<String, Object>> data, Note note) {
        Map<String, Object> map = new HashMap<String, Object>();
        // Note times are formatted with the shared date pattern.
        map.put("info", sdf.format(note.getAquired()));
        // Without content the row has no "title" key, and SimpleAdapter shows empty text for it;
        // otherwise the HTML is parsed so tags are not shown raw.
        if (note.getContent() != null) {
            map.put("title", Html.fromHtml(note.getContent(), Html.FROM_HTML_MODE_LEGACY));
        }
        data.add(map);
    }

    /**
     * Runs the delete off the main thread and then updates noteList; as an inner class it reads
     * and changes the fragment's list directly.
     */
    private class DeleteNoteTask extends AsyncTask<Note, Void, ApiSendStatus> {
        private final WeakReference<Fragment> fragmentWeakRef;
        private final Context context;
        private final AlertDialog dialog;
        private Note note;

        public DeleteNoteTask(Fragment fragment, AlertDialog dialog) {
            // Activity captured now, since it may be gone by the time the task finishes.
            this.context = fragment.getActivity();
            this.dialog = dialog;
            this.fragmentWeakRef = new WeakReference<>(fragment);
        }

        @Override
        protected ApiSendStatus doInBackground(Note... params) {
            note = params[0];
            // The flag is set on the same instance that noteList holds.
            note.setDeleted(true);
            return Operations.getInstance().sendNote(note, true);
        }

        @Override
        protected void onPostExecute(ApiSendStatus apiSendStatus) {
            // UI work is skipped if the fragment has been collected or detached meanwhile.
            if (context == null || fragmentWeakRef.get() == null || !fragmentWeakRef.get().isAdded()) {
                return;
            }
            // Index taken before removal so the list can scroll near the gap; deleting row 3 then
            // selects row 2.
            int prevPos = getNoteIndex(note);

            noteList.remove(note);
            reloadNoteList(prevPos - 1);

            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        }
    }

    /**
     * Linear search by id with Utils.equals; returns the first match, or -1 if none.
     */
    private int getNoteIndex(Note note) {
        int position = -1;
        for (int i = 0; i < noteList.size(); i++) {
            if (Utils.equals(noteList.get(i).getId(), note.getId())) {
                position = i;
                break;
            }
        }
        return position;
    }

    /**
     * Fetches a further page online; params are the count followed by the offset.
     */
    private class GetNotesTask extends AsyncTask<Integer, Void, List<Note>> {
        private final WeakReference<Fragment> fragmentWeakRef;
        private final Context context;
        private final AlertDialog dialog;

        public GetNotesTask(Fragment fragment, AlertDialog dialog) {
            this.context = fragment.getActivity();
            this.dialog = dialog;
            this.fragmentWeakRef = new WeakReference<>(fragment);
        }

        @Override
        protected List<Note> doInBackground(Integer... params) {
            DatabaseAdapter databaseAdapter = new DatabaseAdapter(context);
            // Called as (10, noteList.size()), so the offset is the number of notes already shown.
            List<Note> list = Operations.getInstance().getNoteList(params[0], params[1]);

            // Walk backwards so removing entries keeps the remaining indices valid
            for (int i = list.size() - 1; i >= 0; i--) {
                try {
                    if (list.get(i).isValid()) {
                        // The local id found by remote id is set before saving, and the id
                        // saveNote returns replaces it.
                        list.get(i).setId(databaseAdapter.getNoteId(list.get(i).getRemizaId()));
                        list.get(i).setStatus(NoteStatus.SENT);
                        list.get(i).setId(databaseAdapter.saveNote(list.get(i)));
                    }
                } catch (Exception e) {
                    // A failure on one note is logged and the loop goes on with the rest.
                    Utils.log(e);
                }
                // Deleted and invalid notes are never shown, although valid deleted ones were
                // still saved above.
                if (list.get(i).isDeleted() || !list.get(i).isValid()) {
                    list.remove(i);
                }
            }

            return list;
        }

        @Override
        protected void onPostExecute(List<Note> list) {
            if (context == null || fragmentWeakRef.get() == null || !fragmentWeakRef.get().isAdded()) {
                return;
            }
            if (list.size() > 0) {
                noteList.addAll(list);
                // Scrolls to the first new row: with 10 notes shown and 4 added, the selection is
                // 10.
                reloadNoteList(noteList.size() - list.size());
                if (list.size() < 10) {
                    buttonMore.setEnabled(false);
                }
            } else {
                // An empty page means the end of the notes, so paging stops.
                Toast.makeText(context, "Brak kolejnych notatek", Toast.LENGTH_LONG).show();
                buttonMore.setEnabled(false);
            }

            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        }
    }

    public interface NotesCallbacks {
        /**
         * A null note asks for a new note; prevPos is null at every call here.
         */
        void onShowNote(Note note, Integer prevPos);

        void onShowPreviousFragment();
    }

    private class ButtonNoteOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Opening with no note starts a new one.
            activityCallbacks.onShowNote(null, null);
        }
    }

    private class ButtonMoreOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Online, the next page is fetched through GetNotesTask; offline, it is read from the
            // local database instead.
            if (Connectivity.isConnected(getActivity())) {
                dialog = new ProgressDialog(getActivity());
                dialog.setTitle("Ładowanie");
                dialog.setMessage("Trwa ładowanie listy notatek...");
                dialog.show();

                new GetNotesTask(NotesFragment.this, dialog).execute(10, noteList.size());
            } else {
                if (Operations.getInstance().getCurrentUser() != null) {
                    // Offset is the current list size, so pages follow on without overlap.
                    List<Note> list = new DatabaseAdapter(getActivity()).getNoteList(Operations.getInstance().getCurrentUser().getBsisId(), 10, noteList.size());
                    if (list.size() > 0) {
                        noteList.addAll(list);
                        reloadNoteList(noteList.size() - list.size());
                        if (list.size() < 10) {
                            buttonMore.setEnabled(false);
                        }
                    } else {
                        Toast.makeText(getActivity(), "Brak kolejnych notatek", Toast.LENGTH_LONG).show();
                        buttonMore.setEnabled(false);
                    }
                }
            }
        }
    }

    /**
     * May be called off the main thread, so all list changes are posted to the handler.
     */
    private ISyncMessageReceivedListener syncMessageReceivedListener = new ISyncMessageReceivedListener() {
        @Override
        public void onNewSyncMessageReceived(final SyncMessageEventObject e) {
            if (e.getSyncMessage().getSyncKind() == SyncKind.NOTE) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Stays 0 for a full reload, so the list scrolls to the top.
                        int index = 0;
                        if (e.getSyncMessage().getNote() != null) {
                            // A known note is replaced at its position, or removed if it is now
                            // deleted.
                            index = getNoteIndex(e.getSyncMessage().getNote());
                            if (index >= 0) {
                                noteList.remove(index);
                                if (!e.getSyncMessage().getNote().isDeleted()) {
                                    noteList.add(index, e.getSyncMessage().getNote());
                                }
                            } else {
                                if (!e.getSyncMessage().getNote().isDeleted()) {
                                    // An unknown note that is not deleted goes at the top; an
                                    // unknown deleted note is ignored.
                                    noteList.add(0, e.getSyncMessage().getNote());
                                }
                            }
                        } else {
                            if (Operations.getInstance().getCurrentUser() != null && getActivity() != null) {
                                // A message with no note reloads the first page from the database,
                                // replacing all pages loaded so far.
                                noteList = new DatabaseAdapter(getActivity()).getNoteList(Operations.getInstance().getCurrentUser().getBsisId(), 10, 0);
                                if (noteList.size() < 10) {
                                    buttonMore.setEnabled(false);
                                }
                            }
                        }
                        reloadNoteList(index);
                    }
                });
            }
        }
    };
}
