/*
 * Lets the user write a note, insert a time range or a list of people at the cursor, and send the
 * note. onCreateView binds the editor and three buttons. onActivityCreated wires their click
 * handlers and subscribes to connection changes that show or hide the add-person button. onStart
 * then fills the editor through loadNote, using the "note" argument or a fresh note. Unsent text
 * survives in noteText, which is staged in onStop or from saved state and consumed once by
 * loadNote. Network work runs in two AsyncTasks that show a progress dialog and touch the UI
 * afterwards only if the fragment is still added.
 */
package pl.net.cylator.eremiza;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import pl.net.cylator.eremiza.controls.DateOnClickListener;
import pl.net.cylator.eremiza.controls.DialogContainer;
import pl.net.cylator.eremiza.controls.TimeOnClickListener;
import pl.net.cylator.eremiza.events.ConnectionStateChangedEventObject;
import pl.net.cylator.eremiza.events.IConnectionStateChangedListener;
import pl.net.cylator.eremiza.framework.ApiSendStatus;
import pl.net.cylator.eremiza.framework.FontSizeListAdapter;
import pl.net.cylator.eremiza.framework.Operations;
import pl.net.cylator.eremiza.framework.Utils;
import pl.net.cylator.eremiza.model.Bsis;
import pl.net.cylator.eremiza.model.Note;
import pl.net.cylator.eremiza.model.enums.BsisKind;
import pl.net.cylator.eremiza.model.enums.NoteStatus;

public class NoteEditFragment extends Fragment {
    /**
     * Bundle key under which the editor text is saved in onSaveInstanceState and read back in
     * onActivityCreated.
     */
    private static final String NOTE_TEXT = "note_text";

    /**
     * The note being edited, set by loadNote; its content is overwritten from the editor just
     * before sending.
     */
    private Note note;
    /**
     * Staged editor text that takes priority over the note's own content in the next loadNote,
     * which then clears it. It is filled in onStop and from saved state, and cleared in
     * onDestroyView.
     */
    private String noteText;
    /**
     * Host activity cast in onAttach; used to go back to the previous fragment once a note is
     * sent.
     */
    private NotesFragment.NotesCallbacks activityCallbacks;
    /**
     * The latest dialog opened by any button, either a progress or a time chooser; kept so
     * onDestroyView can dismiss it. Each new dialog replaces the reference.
     */
    private AlertDialog dialog;
    /**
     * Shared with the date and time pickers and the person chooser, so onDestroyView can dismiss
     * the nested dialog held in it.
     */
    private DialogContainer dialogContainer = new DialogContainer();
    /**
     * Day-month-year pattern, e.g. 05-03-2021, given to the date pickers; the picked text is later
     * inserted into the note as is.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy",
            Locale.getDefault());
    /**
     * 24-hour time pattern, e.g. 14:30, given to the time pickers.
     */
    private SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
    /**
     * Registered in onActivityCreated and removed in onDestroyView; the add-person button is
     * visible only while Operations reports a connection.
     */
    private IConnectionStateChangedListener connectionStateChangedListener = new IConnectionStateChangedListener() {

        @Override
        public void onConnectionStateChanged(ConnectionStateChangedEventObject eventObject) {
            buttonAddPerson.setVisibility(eventObject.isConnected() ? View.VISIBLE : View.GONE);
        }
    };

    private EditText editTextContent;
    private Button buttonSave;
    private Button buttonAddTime;
    private Button buttonAddPerson;

    /**
     * Sets an empty Bundle so getArguments() is never null here and a "note" entry can be added to
     * it without creating the bundle.
     */
    public NoteEditFragment() {
        setArguments(new Bundle());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Handlers are attached here because onCreateView, which binds the buttons, has already
        // run by this point.
        setHandlers();
        // Initial visibility follows the current connection state, since the listener only reacts
        // to later change events.
        buttonAddPerson.setVisibility(Operations.getInstance().isConnected()
                                                      ? View.VISIBLE
                                                      : View.GONE);
        Operations.getInstance().addConnectionStateChangedListener(connectionStateChangedListener);

        // Restored text is only staged here; onStart's loadNote puts it into the editor in place
        // of the note's stored content.
        if (savedInstanceState != null) {
            noteText = savedInstanceState.getString(NOTE_TEXT, "");
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // With a "note" argument an existing note is edited; otherwise loadNote(null) creates a
        // new note with status NEW.
        if (getArguments() != null && getArguments().containsKey("note")) {
            loadNote((Note) getArguments().getParcelable("note"));
        } else {
            loadNote(null);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View rootView
                = inflater.inflate(R.layout.fragment_note_edit, container, false);
        editTextContent = (EditText) rootView.findViewById(R.id.editTextContent);
        buttonSave = (Button) rootView.findViewById(R.id.buttonSave);
        buttonAddTime = (Button) rootView.findViewById(R.id.buttonAddTime);
        buttonAddPerson = (Button) rootView.findViewById(R.id.buttonAddPerson);
        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Guarded because state can be saved when no view is bound.
        if (editTextContent != null && editTextContent.getText() != null) {
            outState.putString(NOTE_TEXT, editTextContent.getText().toString());
        }

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // Fails fast with a clearer message when the host activity does not implement
            // NotesCallbacks.
            activityCallbacks = (NotesFragment.NotesCallbacks) context;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement NotesCallbacks.");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment keeps no reference to a detached activity.
        activityCallbacks = null;
    }

    @Override
    public void onStop() {
        // Niezapisany tekst wraca do edytora przy ponownym onStart (powrót z tła)
        noteText = editTextContent.getText().toString();
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        // Staged text is dropped with the view, so a recreated view starts from the saved instance
        // state or the note's content.
        noteText = null;
        // Mirrors the registration in onActivityCreated, so the listener no longer updates
        // buttonAddPerson of a destroyed view.
        Operations.getInstance().removeConnectionStateChangedListener(connectionStateChangedListener);
        // Dismisses the nested picker or chooser held by dialogContainer, then the last top-level
        // dialog, so that neither outlives the view.
        dialogContainer.dismiss();
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        super.onDestroyView();
    }

    /**
     * Sets the note being edited and fills the editor. Staged text wins over the note's content.
     * For example, with "abc" typed before going to the background, the editor shows "abc" even if
     * the note holds "xyz". Only null or empty staged text falls back to the note.
     */
    public void loadNote(Note note) {
        if (note != null) {
            this.note = note;
        } else {
            this.note = new Note();
            this.note.setStatus(NoteStatus.NEW);
        }

        if (Utils.isStringNullOrEmpty(noteText)) {
            noteText = this.note.getContent();
        }
        editTextContent.setText(noteText);
        // Puts the cursor at the end of the text; skipped when both the staged text and the note
        // content are null.
        if (noteText != null) {
            editTextContent.setSelection(noteText.length());
        }
        // Staged text is consumed once, so a later loadNote shows the note's own content.
        noteText = null;
    }

    private void setHandlers() {
        buttonSave.setOnClickListener(new ButtonSaveOnClickListener());
        buttonAddTime.setOnClickListener(new ButtonAddTimeOnClickListener());
        buttonAddPerson.setOnClickListener(new ButtonAddPersonOnClickListener());
    }

    /**
     * Sends only a non-empty editor text. The progress dialog cannot be cancelled, so the user
     * waits until SendNoteTask dismisses it.
     */
    private class ButtonSaveOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (!Utils.isStringNullOrEmpty(editTextContent.getText().toString())) {
                dialog = new ProgressDialog(getActivity());
                dialog.setCancelable(false);
                dialog.setTitle("Wysyłanie");
                dialog.setMessage("Trwa wysyłanie notatki...");
                dialog.show();
                // Content is copied into the note on the UI thread before the task starts, so the
                // background send sees the final text.
                note.setContent(editTextContent.getText().toString());

                new SendNoteTask(NoteEditFragment.this, dialog).execute(note);
            } else {
                Toast.makeText(getActivity(), "Proszę wprowadzić treść notatki!",
                               Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Opens a dialog with from and to date and time fields. The fields are kept in members so the
     * positive button can read them after the user has picked values.
     */
    private class ButtonAddTimeOnClickListener implements View.OnClickListener {
        private EditText editTextDateFrom;
        private EditText editTextTimeFrom;
        private EditText editTextDateTo;
        private EditText editTextTimeTo;

        @Override
        public void onClick(View v) {
            Context contextThemeWrapper = new ContextThemeWrapper(getActivity(),
                                                    R.style.AppTheme_Dialog);
            LinearLayout dummyLayout = new LinearLayout(contextThemeWrapper);
            LayoutInflater layoutInflater
                    = LayoutInflater.from(contextThemeWrapper);
            View dialogView
                    = layoutInflater.inflate(R.layout.dialog_choose_activities_time, dummyLayout);
            AlertDialog.Builder builder = new AlertDialog.Builder(contextThemeWrapper)
                    .setView(dialogView)
                    .setTitle(R.string.choose_activities_time)
                    .setNegativeButton(R.string.cancel, null)
                    .setPositiveButton(R.string.add_to_note, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            addActivitiesTimeToNote();
                        }
                    });

            Button buttonDateFrom = (Button) dialogView.findViewById(R.id.buttonDateFrom);
            Button buttonTimeFrom = (Button) dialogView.findViewById(R.id.buttonTimeFrom);
            Button buttonDateTo = (Button) dialogView.findViewById(R.id.buttonDateTo);
            Button buttonTimeTo = (Button) dialogView.findViewById(R.id.buttonTimeTo);
            editTextDateFrom = (EditText) dialogView.findViewById(R.id.editTextDateFrom);
            editTextTimeFrom = (EditText) dialogView.findViewById(R.id.editTextTimeFrom);
            editTextDateTo = (EditText) dialogView.findViewById(R.id.editTextDateTo);
            editTextTimeTo = (EditText) dialogView.findViewById(R.id.editTextTimeTo);

            // The button and the field each open the same kind of picker for the same field, with
            // dialogContainer passed along; the same pairing repeats for the other three fields.
            buttonDateFrom.setOnClickListener(new DateOnClickListener(
                    editTextDateFrom, dateFormat, dialogContainer));

            editTextDateFrom.setOnClickListener(new DateOnClickListener(
                    editTextDateFrom, dateFormat, dialogContainer));

            buttonTimeFrom.setOnClickListener(new TimeOnClickListener(
                    editTextTimeFrom, timeFormat, dialogContainer));

            editTextTimeFrom.setOnClickListener(new TimeOnClickListener(
                    editTextTimeFrom, timeFormat, dialogContainer));

            buttonDateTo.setOnClickListener(new DateOnClickListener(
                    editTextDateTo, dateFormat, dialogContainer));

            editTextDateTo.setOnClickListener(new DateOnClickListener(
                    editTextDateTo, dateFormat, dialogContainer));

            buttonTimeTo.setOnClickListener(new TimeOnClickListener(
                    editTextTimeTo, timeFormat, dialogContainer));

            editTextTimeTo.setOnClickListener(new TimeOnClickListener(
                    editTextTimeTo, timeFormat, dialogContainer));

            dialog = builder.create();
            dialog.show();
        }

        /**
         * Builds text such as "od 05-03-2021 14:30 do 05-03-2021 16:00" from the filled fields. A
         * side appears only if its date or time is set; for example, only timeTo = 16:00 gives "do
         * 16:00". All fields empty gives an empty string.
         */
        private void addActivitiesTimeToNote() {
            StringBuilder stringBuilder = new StringBuilder();
            String dateFrom = editTextDateFrom.getText().toString();
            String timeFrom = editTextTimeFrom.getText().toString();
            String dateTo = editTextDateTo.getText().toString();
            String timeTo = editTextTimeTo.getText().toString();

            if (!Utils.isStringNullOrEmpty(dateFrom) || !Utils.isStringNullOrEmpty(timeFrom)) {
                stringBuilder.append("od");

                if (!Utils.isStringNullOrEmpty(dateFrom)) {
                    stringBuilder.append(" ");
                    stringBuilder.append(dateFrom);
                }
                if (!Utils.isStringNullOrEmpty(timeFrom)) {
                    stringBuilder.append(" ");
                    stringBuilder.append(timeFrom);
                }
            }

            if (!Utils.isStringNullOrEmpty(dateTo) || !Utils.isStringNullOrEmpty(timeTo)) {
                // Adds a separating space before "do" only when an "od" part was already written.
                if (stringBuilder.length() > 0) {
                    stringBuilder.append(" ");
                }
                stringBuilder.append("do");

                if (!Utils.isStringNullOrEmpty(dateTo)) {
                    stringBuilder.append(" ");
                    stringBuilder.append(dateTo);
                }
                if (!Utils.isStringNullOrEmpty(timeTo)) {
                    stringBuilder.append(" ");
                    stringBuilder.append(timeTo);
                }
            }

            // The built text replaces the current selection, or is inserted at the cursor if
            // nothing is selected, and the cursor moves just past it. For example, cursor at 10
            // and text of length 8 leaves the cursor at 18.
            int cursor = editTextContent.getSelectionStart();
            editTextContent.getText()
                    .replace(cursor, editTextContent.getSelectionEnd(),
                             stringBuilder.toString());
            editTextContent.setSelection(cursor + stringBuilder.length());
        }
    }

    /**
     * Shows a progress dialog, then loads the person list in the background. The editor is passed
     * as the task parameter so the chosen names go into it.
     */
    private class ButtonAddPersonOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            dialog = new ProgressDialog(getActivity());
            dialog.setTitle("Pobieranie");
            dialog.setMessage("Trwa pobieranie ludzi...");
            dialog.show();
            new ChooseBsisPersonTask(NoteEditFragment.this, dialog, dialogContainer).execute(editTextContent);
        }
    }

    /**
     * Fetches person entries off the UI thread, then offers them in a multiple-choice dialog whose
     * checked names are inserted at the editor's cursor.
     */
    private class ChooseBsisPersonTask extends AsyncTask<EditText, Void, List<Bsis>> {
        private final AlertDialog busyDialog;
        private final Context context;
        private final DialogContainer innerDialog;
        /**
         * A weak reference, so the pending task does not keep the fragment alive; onPostExecute
         * checks that the fragment is still added before touching the UI.
         */
        private final WeakReference<Fragment> fragmentWeakRef;

        private EditText editText;
        private ListView bsisListView;
        private ArrayList<Map<String, Object>> bsisMapList;

        public ChooseBsisPersonTask(Fragment fragment, AlertDialog busyDialog, DialogContainer innerDialog) {
            this.context = fragment.getActivity();
            this.busyDialog = busyDialog;
            this.innerDialog = innerDialog;

            fragmentWeakRef = new WeakReference<>(fragment);
        }

        @Override
        protected List<Bsis> doInBackground(EditText... params) {
            // Stored for addCheckedBsisToNote, which runs later on the UI thread from the dialog's
            // positive button.
            editText = params[0];

            return Operations.getInstance().getSimpleBsisList(BsisKind.PERSON);
        }

        @Override
        protected void onPostExecute(List<Bsis> bsisList) {
            // Results are ignored if the fragment is gone or detached. In that case the progress
            // dialog is left for onDestroyView to dismiss through the fragment's dialog field.
            if (context != null && fragmentWeakRef.get() != null && fragmentWeakRef.get().isAdded()) {
                // An empty list shows a toast instead of an empty chooser.
                if (bsisList.size() > 0) {
                    showBsisDialog(bsisList);
                } else {
                    Toast.makeText(context, "Brak osób do dodania",
                                   Toast.LENGTH_LONG).show();
                }
                if (busyDialog != null && busyDialog.isShowing()) {
                    busyDialog.dismiss();
                }
            }
        }

        private void showBsisDialog(List<Bsis> bsisList) {
            Context contextThemeWrapper = new ContextThemeWrapper(context,
                                                                  R.style.AppTheme_Dialog);
            LinearLayout dummyLayout = new LinearLayout(contextThemeWrapper);
            LayoutInflater layoutInflater = LayoutInflater.from(contextThemeWrapper);
            View dialogView = layoutInflater.inflate(R.layout.dialog_choose_bsis,
                                                     dummyLayout);

            AlertDialog.Builder builder = new AlertDialog.Builder(contextThemeWrapper)
                    .setView(dialogView)
                    .setTitle(R.string.choose_participation_in_activities)
                    .setNegativeButton(R.string.cancel, null)
                    .setPositiveButton(R.string.add_to_note, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            addCheckedBsisToNote();
                        }
                    });
            bsisListView = (ListView) dialogView.findViewById(R.id.bsisList);
            // Each person becomes a map with a single "name" key, bound to text1 by the adapter.
            // Positions follow bsisList order, which addCheckedBsisToNote relies on when mapping
            // checked positions back to names.
            bsisMapList = new ArrayList<>();

            for (Bsis bsis : bsisList) {
                Map<String, Object> tmpDataMap = new HashMap<>();
                tmpDataMap.put("name", bsis.getName());
                bsisMapList.add(tmpDataMap);
            }

            // The multiple-choice row layout gives each name a checkable row, so the list view
            // tracks the checked positions.
            FontSizeListAdapter adapter = new FontSizeListAdapter(context,
                                                                  bsisMapList,
                                                                  android.R.layout.simple_list_item_multiple_choice,
                                                                  new String[]{"name"},
                                                                  new int[]{android.R.id.text1},
                                                                  R.dimen.text_size);
            bsisListView.setAdapter(adapter);

            AlertDialog dialog = builder.create();
            dialog.show();
            // Held by dialogContainer so onDestroyView can dismiss the chooser; the fragment's
            // dialog field still points at the progress dialog.
            innerDialog.setDialog(dialog);
        }

        /**
         * Collects the checked names in list order and inserts them at the editor's cursor, one
         * per line, with a comma after every name but the last. For example, A and B checked gives
         * "A,\nB\n". With nothing checked the string is empty and the text is unchanged.
         */
        private void addCheckedBsisToNote() {
            StringBuilder stringBuilder = new StringBuilder();
            SparseBooleanArray checkedPositions = bsisListView.getCheckedItemPositions();
            List<String> bsisList = new ArrayList<>();

            // The checked-position array can also hold positions whose value is false, so only
            // entries with value true are taken.
            for (int i = 0; i < checkedPositions.size(); i++) {
                if (checkedPositions.valueAt(i)) {
                    bsisList.add(bsisMapList.get(checkedPositions.keyAt(i)).get("name").toString());
                }
            }

            for (int i = 0; i < bsisList.size(); i++) {
                stringBuilder.append(bsisList.get(i));
                if (i != bsisList.size() - 1) {
                    stringBuilder.append(",");
                }
                stringBuilder.append("\n");
            }

            // Same replace-selection rule as the time insertion: the names replace the selection
            // and the cursor lands right after them.
            int cursor = editText.getSelectionStart();
            editText.getText()
                    .replace(cursor, editText.getSelectionEnd(), stringBuilder.toString());
            editText.setSelection(cursor + stringBuilder.length());
        }
    }

    /**
     * Sends the note in the background. If the fragment is still added, it then closes the
     * progress dialog and asks the activity to show the previous fragment.
     */
    private class SendNoteTask extends AsyncTask<Note, Void, ApiSendStatus> {
        private final AlertDialog busyDialog;
        private final Context context;
        private final WeakReference<Fragment> fragmentWeakRef;


        public SendNoteTask(Fragment fragment, AlertDialog busyDialog) {
            this.context = fragment.getActivity();
            this.busyDialog = busyDialog;

            fragmentWeakRef = new WeakReference<>(fragment);
        }

        @Override
        protected ApiSendStatus doInBackground(Note... params) {
            return Operations.getInstance().sendNote(params[0], true);
        }

        @Override
        protected void onPostExecute(ApiSendStatus status) {
            if (context != null && fragmentWeakRef.get() != null && fragmentWeakRef.get().isAdded()) {
                if (busyDialog != null && busyDialog.isShowing()) {
                    busyDialog.dismiss();
                }
                // Navigation back happens whatever status sendNote returned.
                activityCallbacks.onShowPreviousFragment();
            }
        }
    }
}
