/*
 * Shows a chat screen for the current user's unit (bsisOuId), reading messages in pages of ten
 * from the local database, or through Operations when more are requested while online.
 * onActivityCreated loads templates and the first page, wires the listeners, builds the list and
 * registers for sync events; onDestroyView undoes this, clears notification 7 and marks the unit's
 * messages read. The shared state is chatMessageList, which the adapter reads by row position. For
 * that reason every path that changes it (more button, sync event, send task) ends by rebuilding
 * the adapter through reloadChatMessageList. Sending and remote paging run in AsyncTasks that
 * touch the screen only while the fragment is still added.
 */
package pl.net.cylator.eremiza;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ListFragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import pl.net.cylator.eremiza.events.ISyncMessageReceivedListener;
import pl.net.cylator.eremiza.events.SyncMessageEventObject;
import pl.net.cylator.eremiza.framework.ApiSendStatus;
import pl.net.cylator.eremiza.framework.Connectivity;
import pl.net.cylator.eremiza.framework.DatabaseAdapter;
import pl.net.cylator.eremiza.framework.Operations;
import pl.net.cylator.eremiza.framework.SoftKeyboard;
import pl.net.cylator.eremiza.framework.Utils;
import pl.net.cylator.eremiza.model.CatalogValue;
import pl.net.cylator.eremiza.model.ChatMessage;
import pl.net.cylator.eremiza.model.enums.CatalogKind;
import pl.net.cylator.eremiza.model.enums.NoteStatus;
import pl.net.cylator.eremiza.model.enums.SyncKind;

public class ChatMessagesFragment extends ListFragment {
    /**
     * Static, so one flag serves every instance: true from onCreateView until onDestroyView, reset
     * by the constructor and onCreate, and read through isShowing.
     */
    private static boolean showing = false;

    private ViewGroup mainView;
    private Handler handler;
    private AlertDialog dialog;

    private Button buttonMore;
    private Button buttonSend;
    private EditText editTextContent;

    private SoftKeyboard softKeyboard;

    /**
     * Template names fill the choose-template dialog, and an empty list hides that menu item.
     */
    private List<CatalogValue> templateList = new ArrayList<>();
    /**
     * Row i of the adapter is built from element i, and ColorAdapter.getView reads this list by
     * position. The order must therefore stay the one reloadChatMessageList last rendered: each
     * database page is reversed, and sync updates sort by aquired ascending.
     */
    private List<ChatMessage> chatMessageList = new ArrayList<>();

    // formats
    private SimpleDateFormat timeFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm",
            Locale.getDefault());
    /**
     * Gives the clock part of the "Dzisiaj"/"Wczoraj" labels in addItem.
     */
    private SimpleDateFormat hourFormat = new SimpleDateFormat("HH:mm",
            Locale.getDefault());
    /**
     * Used only to compare calendar days: two dates fall on the same day when their formatted
     * ddMMyyyy strings are equal.
     */
    private SimpleDateFormat sameDayFormat = new SimpleDateFormat("ddMMyyyy", Locale.getDefault());

    /**
     * The empty Bundle gives onStart a non-null argument with no "chat_message" key, so a plain
     * open scrolls to the last row.
     */
    public ChatMessagesFragment() {
        showing = false;

        setArguments(new Bundle());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        showing = false;
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
        // Created in onCreate, so posted runnables from the keyboard and sync listeners run on the
        // thread that created it rather than the caller's.
        handler = new Handler();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Relies on mainView, which onCreateView assigned earlier in the lifecycle.
        softKeyboard = new SoftKeyboard(mainView);
        // With no current user both lists stay empty: the more button is then disabled, the
        // template item is hidden and the list shows no rows.
        if (Operations.getInstance().getCurrentUser() != null) {
            DatabaseAdapter databaseAdapter = new DatabaseAdapter(getActivity());
            // Templates are looked up by the unit id as a string; the first message page uses
            // count 10 and offset 0.
            templateList = databaseAdapter.getCatalogValueList(CatalogKind.CHAT_MESSAGE_TEMPLATE,
                    String.valueOf(Operations.getInstance().getCurrentUser().getBsisOuId()));

            // load 10 chat messages
            chatMessageList = databaseAdapter.getChatMessageList(
                    Operations.getInstance().getCurrentUser().getBsisOuId(), 10, 0);

            // reverse chat message list order by date
            Collections.reverse(chatMessageList);
        }

        // set handlers
        setHandlers();

        // disable more button when fewer than a full page was loaded
        if (chatMessageList.size() < 10) {
            // A first page shorter than ten rows means nothing older exists locally, so paging
            // starts disabled.
            buttonMore.setEnabled(false);
        }

        // reload list view
        reloadChatMessageList(chatMessageList.size() - 1);

        // add notification listener
        Operations.getInstance().addSyncMessageReceivedListener(syncMessageReceivedListener);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Runs after onActivityCreated has filled chatMessageList, so a message passed in the
        // arguments can be found in it.
        loadFromArguments(getArguments());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        showing = true;

        // Kept in a field because onActivityCreated builds the SoftKeyboard on this root view.
        mainView = (ViewGroup) inflater.inflate(R.layout.fragment_chat_messages, container, false);

        buttonMore = (Button) mainView.findViewById(R.id.buttonMore);
        buttonSend = (Button) mainView.findViewById(R.id.buttonSend);
        editTextContent = (EditText) mainView.findViewById(R.id.editTextContent);

        return mainView;
    }

    @Override
    public void onDestroyView() {
        // Tears down in the reverse of onActivityCreated. After the listener is removed, sync
        // events stop posting reloads for this view.
        showing = false;

        // remove notification listener
        Operations.getInstance().removeSyncMessageReceivedListener(syncMessageReceivedListener);

        // cancel notification
        Operations.getInstance().clearNotification(7);

        // set messages read
        if (Operations.getInstance().getCurrentUser() != null) {
            // Marks read in the database every message of the unit, not only the rows that were
            // loaded.
            new DatabaseAdapter(getActivity()).setChatMessagesRead(Operations.getInstance()
                    .getCurrentUser().getBsisOuId());
        }

        // Pairs with setSoftKeyboardCallback in setHandlers.
        softKeyboard.unRegisterSoftKeyboardCallback();

        // Only the most recent dialog is reachable here, because each send, more or template
        // action overwrites the dialog field.
        if (this.dialog != null && this.dialog.isShowing()) {
            this.dialog.dismiss();
        }

        super.onDestroyView();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.chat, menu);
        // Hidden when no templates were loaded, so chooseTemplate never opens an empty list.
        menu.findItem(R.id.action_choose_template).setVisible(templateList.size() > 0);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_choose_template) {
            chooseTemplate();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public static boolean isShowing() {
        return showing;
    }

    public void loadFromArguments(Bundle argument) {
        // cancel notification
        Operations.getInstance().clearNotification(7);

        // -1 means the message was not found, and then no scroll happens; a message outside the
        // loaded pages leaves the position unchanged.
        int listPos = -1;

        // set list position
        if (argument != null && argument.containsKey("chat_message")) {
            // The argument message is matched by id against the loaded list. Without that key, the
            // list scrolls to its last row, the newest message.
            ChatMessage chatMessage = argument.getParcelable("chat_message");
            listPos = getChatMessageIndex(chatMessage);
            if (listPos >= 0 && getView() != null) {
                setSelection(listPos);
            }
        } else if (chatMessageList != null && getView() != null) {
            setSelection(chatMessageList.size() - 1);
        }
    }

    private void setHandlers() {
        buttonSend.setOnClickListener(new ButtonSendOnClickListener());
        buttonMore.setOnClickListener(new ButtonMoreOnClickListener());
        softKeyboard.setSoftKeyboardCallback(new SoftKeyboardChangedListener());
    }

    /**
     * Rebuilds the whole adapter from chatMessageList rather than updating rows, then scrolls to
     * scrollPosition. Callers pass the last index to show the newest message, or 0 after older
     * messages were prepended.
     */
    private void reloadChatMessageList(int scrollPosition) {
        Activity activity = getActivity();
        if (activity != null) {
            // get list view adapter
            ArrayList<Map<String, Object>> aList = new ArrayList<>();

            // Today and yesterday are taken once per rebuild, so every row is labelled against the
            // same instant.
            Calendar calendar = Calendar.getInstance();
            Date today = calendar.getTime();
            calendar.add(Calendar.DATE, -1);
            Date yesterday = calendar.getTime();

            // fill array list
            for (ChatMessage item : chatMessageList) {
                addItem(aList, item, today, yesterday);
            }

            // create list view
            ColorAdapter adapter = new ColorAdapter(
                    activity,
                    aList,
                    R.layout.chat_message_list_item,
                    new String[]{"bsisName", "aquired"},
                    new int[]{R.id.textViewBsisName, R.id.textViewAquired});
            // Replacing the adapter resets the scroll, which is why the selection is set again
            // right after.
            setListAdapter(adapter);

            if (getView() != null) {
                setSelection(scrollPosition);
            }
        }
    }

    /**
     * The map keys must match the "from" array given to ColorAdapter. Only SENT messages get a
     * time label; ERROR shows a failure text, and any other status shows a sending text.
     */
    private void addItem(List<Map<String, Object>> aList, ChatMessage chatMessage, Date today,
                         Date yesterday) {
        Map<String, Object> map = new HashMap<>();
        map.put("bsisName", chatMessage.getBsisName());
        if (chatMessage.getStatus() == NoteStatus.SENT) {
            // The checks run in order, so age wins over the day. At 00:10 a message from 23:30 the
            // day before is 40 minutes old and reads "40 min. temu", not "Wczoraj". At 14:00 one
            // from 09:30 is 270 minutes old on the same day and reads "Dzisiaj, 09:30".
            long diff = today.getTime() - chatMessage.getAquired().getTime();
            long minutes = TimeUnit.MILLISECONDS.toMinutes(diff);
            if (minutes < 60) {
                map.put("aquired", minutes + " min. temu");
            } else if (sameDayFormat.format(today).equals(sameDayFormat.format(chatMessage.getAquired()))) {
                map.put("aquired", "Dzisiaj, " + hourFormat.format(chatMessage.getAquired()));
            } else if (sameDayFormat.format(yesterday).equals(sameDayFormat.format(chatMessage.getAquired()))) {
                map.put("aquired", "Wczoraj, " + hourFormat.format(chatMessage.getAquired()));
            } else {
                map.put("aquired", timeFormat.format(chatMessage.getAquired()));
            }
        } else if (chatMessage.getStatus() == NoteStatus.ERROR) {
            map.put("aquired", "błąd wysyłania");

        } else {
            map.put("aquired", "wysyłanie...");
        }

        aList.add(map);
    }

    /**
     * Linear search by id through Utils.equals; returns the first matching index, or -1 for a null
     * message or no match.
     */
    private int getChatMessageIndex(ChatMessage chatMessage) {
        int listPos = -1;

        if (chatMessage != null && chatMessageList != null) {
            for (int i = 0; i < chatMessageList.size(); i++) {
                if (Utils.equals(chatMessageList.get(i).getId(), chatMessage.getId())) {
                    listPos = i;
                    break;
                }
            }
        }

        return listPos;
    }

    /**
     * Choosing a template sends its name as the message text, through the same task and progress
     * dialog as the send button.
     */
    private void chooseTemplate() {
        List<CharSequence> items = new ArrayList<>();
        for (CatalogValue template : templateList) {
            items.add(template.getName());
        }
        dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.choose_template)
                .setNegativeButton(R.string.cancel, null)
                .setItems(items.toArray(new CharSequence[0]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int position) {
                        // Reassigning the dialog field to the progress dialog lets onDestroyView
                        // dismiss it.
                        dialog = new ProgressDialog(getActivity());
                        dialog.setCancelable(false);
                        dialog.setTitle("Wysyłanie");
                        dialog.setMessage("Trwa wysyłanie wiadomości...");
                        dialog.show();

                        // The dialog position indexes templateList directly, since the items were
                        // built from it in the same order.
                        final String content = templateList.get(position).getName();
                        new SendChatMessagesTask(ChatMessagesFragment.this, dialog).execute(content);
                    }
                }).show();
    }

    // listeners

    /**
     * An on-click listener of the "send" button.
     */
    private class ButtonSendOnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // A blank or whitespace-only text shows a toast instead of sending; otherwise the text
            // is sent exactly as typed.
            if (!Utils.isStringNullOrEmptyOrWhitespace(editTextContent.getText().toString())) {
                dialog = new ProgressDialog(getActivity());
                dialog.setCancelable(false);
                dialog.setTitle("Wysyłanie");
                dialog.setMessage("Trwa wysyłanie wiadomości...");
                dialog.show();

                final String content = editTextContent.getText().toString();
                new SendChatMessagesTask(ChatMessagesFragment.this, dialog).execute(content);

            } else {
                // show toast
                Toast.makeText(getActivity(), "Proszę wprowadzić treść wiadomości!",
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * An on-click listener of the "more" button.
     */
    private class ButtonMoreOnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Online, the next page comes through GetChatMessagesTask; offline, it is read from
            // the database. Both use count 10 and offset equal to the loaded count, so with 10
            // rows loaded the request covers the next ten.
            if (Connectivity.isConnected(getActivity())) { // if there is an Internet connection
                // show progress dialog
                dialog = new ProgressDialog(getActivity());
                dialog.setTitle("Ładowanie");
                dialog.setMessage("Trwa ładowanie listy wiadomości...");
                dialog.show();

                // params[0] is the page size and params[1] the offset.
                new GetChatMessagesTask(ChatMessagesFragment.this, dialog).execute(10, chatMessageList.size());

            } else {
                // load next 10 chat messages
                if (Operations.getInstance().getCurrentUser() != null) {
                    Activity activity = getActivity();
                    DatabaseAdapter databaseAdapter = new DatabaseAdapter(activity);
                    List<ChatMessage> olderMessages = databaseAdapter.getChatMessageList(
                            Operations.getInstance().getCurrentUser().getBsisOuId(), 10,
                            ChatMessagesFragment.this.chatMessageList.size());
                    if (olderMessages.size() > 0) {
                        // reverse chat message list order by date
                        Collections.reverse(olderMessages);
                        // Older messages go in at index 0 so they appear above the loaded rows,
                        // and the view scrolls to the top to show them.
                        ChatMessagesFragment.this.chatMessageList.addAll(0, olderMessages);
                        reloadChatMessageList(0);

                        // disable more button when fewer than a full page was loaded
                        if (olderMessages.size() < 10) {
                            buttonMore.setEnabled(false);
                        }
                    } else {
                        Toast.makeText(activity, "Brak kolejnych wiadomości", Toast.LENGTH_LONG).show();
                        buttonMore.setEnabled(false);
                    }
                }
            }
        }
    }

    /**
     * A soft keyboard listener.
     */
    private class SoftKeyboardChangedListener implements SoftKeyboard.SoftKeyboardChanged {

        @Override
        public void onSoftKeyboardShow() {
            // Waits 500 ms before scrolling to the newest row. The getView and isAdded check
            // covers a runnable that fires after the view was destroyed.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (getView() != null && isAdded()) {
                        setSelection(chatMessageList.size() - 1);
                    }
                }
            }, 500L);
        }

        @Override
        public void onSoftKeyboardHide() {
        }
    }

    /**
     * Color adapter.
     */
    private class ColorAdapter extends SimpleAdapter {

        /**
         * Margins in pixels: the wide one goes on one side to offset own messages from received
         * ones.
         */
        private int normalMargin;
        private int wideMargin;
        private Long currentBsisId;

        public ColorAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from,
                            int[] to) {
            super(context, data, resource, from, to);

            // get current logged bsis id
            if (Operations.getInstance().getCurrentUser() != null) {
                // Stays null without a current user, and then every row is styled as a received
                // message.
                currentBsisId = Operations.getInstance().getCurrentUser().getBsisId();
            }

            // calculate margins
            wideMargin = (int) context.getResources().getDimension(R.dimen.wide_margin);
            // getDimension returns pixels as a float, and the cast truncates them to whole pixels.
            normalMargin = (int) context.getResources().getDimension(R.dimen.normal_margin);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The superclass binds the name and time text, and recycles convertView. Each branch
            // below therefore sets colors, margins and both backgrounds, so a recycled row keeps
            // no style from its last message.
            View v = super.getView(position, convertView, parent);

            // Indexes chatMessageList by adapter position, which holds only because the adapter is
            // rebuilt after each change to the list.
            ChatMessage chatMessage = chatMessageList.get(position);

            // set layout params
            LinearLayout linearLayoutItem = (LinearLayout) v.findViewById(R.id.layoutItem);
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) linearLayoutItem.getLayoutParams();

            // set colors
            LinearLayout layoutHeader = (LinearLayout) v.findViewById(R.id.layoutHeader);
            TextView textViewBsisName = (TextView) v.findViewById(R.id.textViewBsisName);
            TextView textViewAquired = (TextView) v.findViewById(R.id.textViewAquired);
            TextView textViewContent = (TextView) v.findViewById(R.id.textViewContent);
            // A message is the user's own when its bsisId equals the logged-in bsisId. Own
            // messages take a wide right margin and white text; received ones take a wide left
            // margin and black text.
            if (currentBsisId != null && currentBsisId.equals(chatMessage.getBsisId())) {
                // sent message color
                textViewBsisName.setTextColor(Color.WHITE);
                textViewAquired.setTextColor(Color.WHITE);
                textViewContent.setTextColor(Color.WHITE);
                layoutParams.setMargins(normalMargin, normalMargin, wideMargin, normalMargin);
                layoutHeader.setBackgroundResource(R.drawable.cell_shape_chat_message_sent_header);
                textViewContent.setBackgroundResource(R.drawable.cell_shape_chat_message_sent);
            } else {
                // received message color
                textViewBsisName.setTextColor(Color.BLACK);
                textViewAquired.setTextColor(Color.BLACK);
                textViewContent.setTextColor(Color.BLACK);
                layoutParams.setMargins(wideMargin, normalMargin, normalMargin, normalMargin);

                // Received messages switch to the read background after the send task or database
                // marks them read.
                if (chatMessage.isRead()) {
                    layoutHeader.setBackgroundResource(R.drawable.cell_shape_chat_message_received_read_header);
                    textViewContent.setBackgroundResource(R.drawable.cell_shape_chat_message_received_read);
                } else {
                    layoutHeader.setBackgroundResource(R.drawable.cell_shape_chat_message_received_unread_header);
                    textViewContent.setBackgroundResource(R.drawable.cell_shape_chat_message_received_unread);
                }
            }

            // make links clickable
            textViewContent.setMovementMethod(LinkMovementMethod.getInstance());

            // set html
            textViewContent.setText(!Utils.isStringNullOrEmpty(chatMessage.getContent()) ?
                    Html.fromHtml(chatMessage.getContent(), Html.FROM_HTML_MODE_LEGACY) : "");

            // Content is shown as HTML with clickable links; null or empty content gives an empty
            // text.
            return v;
        }
    }

    /**
     * Contract for a host that shows one chat message; the notification id is boxed, so a caller
     * can pass null.
     */
    public interface ChatMessageCallbacks {
        void onShowChatMessage(ChatMessage chatMessage, Integer notificationId);
    }

    /**
     * Reacts only to CHAT_MESSAGE sync events. The work is posted to handler so that list changes
     * and view rebuilds happen on the handler's thread, whatever thread raised the event.
     */
    private ISyncMessageReceivedListener syncMessageReceivedListener = new ISyncMessageReceivedListener() {
        @Override
        public void onNewSyncMessageReceived(final SyncMessageEventObject event) {
            // chat message
            if (event.getSyncMessage().getSyncKind() == SyncKind.CHAT_MESSAGE) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // set scroll position
                        int scrollPosition = chatMessageList.size() - 1;

                        // An event carrying a message replaces the copy with the same id in place,
                        // or drops it if deleted. A new non-deleted message is appended and
                        // becomes the scroll target. A deleted message not in the list changes
                        // nothing and leaves the scroll index at -1.
                        if (event.getSyncMessage().getChatMessage() != null) {
                            // find old chat message
                            int index = getChatMessageIndex(event.getSyncMessage().getChatMessage());
                            scrollPosition = index;

                            // if chat message is already in the list, then refresh it
                            if (index >= 0) {
                                chatMessageList.remove(index);
                                if (!event.getSyncMessage().getChatMessage().isDeleted()) {
                                    chatMessageList.add(index, event.getSyncMessage().getChatMessage());
                                }

                            } else if (!event.getSyncMessage().getChatMessage().isDeleted()) { // if new chat message, then add it
                                chatMessageList.add(event.getSyncMessage().getChatMessage());
                                scrollPosition = chatMessageList.size() - 1;
                            }

                            // Sorting by aquired ascending restores order after an append or
                            // replacement whose time differs from its neighbours'.
                            if (chatMessageList.size() > 1) {
                                // sort chat message list
                                Collections.sort(chatMessageList, new Comparator<ChatMessage>() {
                                    @Override
                                    public int compare(ChatMessage o1, ChatMessage o2) {
                                        return o1.getAquired().compareTo(o2.getAquired());
                                    }
                                });
                            }

                        } else if (Operations.getInstance().getCurrentUser() != null
                                && getActivity() != null) { // force update
                            // Without a message in the event, the first page is reloaded from the
                            // database as in onActivityCreated, replacing any older pages already
                            // loaded.
                            DatabaseAdapter databaseAdapter = new DatabaseAdapter(getActivity());

                            // load 10 chat messages
                            chatMessageList = databaseAdapter.getChatMessageList(
                                    Operations.getInstance().getCurrentUser().getBsisOuId(), 10, 0);

                            // reverse chat message list order by date
                            Collections.reverse(chatMessageList);

                            // disable more button when fewer than a full page was loaded
                            if (chatMessageList.size() < 10) {
                                buttonMore.setEnabled(false);
                            }

                            scrollPosition = chatMessageList.size() - 1;
                        }

                        // reload list view
                        reloadChatMessageList(scrollPosition);
                    }
                });
            }
        }
    };

    /**
     * Task of an asynchronously get chat messages.
     */
    private class GetChatMessagesTask extends AsyncTask<Integer, Void, List<ChatMessage>> {

        /**
         * The context is taken at construction and the fragment held weakly, so a finished task
         * neither keeps the fragment alive nor touches it once detached.
         */
        private final Context context;
        private final WeakReference<Fragment> fragmentWeakRef;
        private final AlertDialog busyDialog;

        public GetChatMessagesTask(Fragment fragment, AlertDialog busyDialog) {
            this.context = fragment.getActivity();
            this.busyDialog = busyDialog;
            this.fragmentWeakRef = new WeakReference<>(fragment);
        }

        @Override
        protected List<ChatMessage> doInBackground(Integer... params) {
            DatabaseAdapter databaseAdapter = new DatabaseAdapter(context);

            // Returns up to params[0] messages starting at offset params[1], as the more button
            // passed them.
            List<ChatMessage> olderMessages = Operations.getInstance().getChatMessageList(params[0], params[1]);

            // set message old id and save message
            for (int i = olderMessages.size() - 1; i >= 0; i--) {
                try {
                    if (olderMessages.get(i).isValid()) {
                        // The local id is looked up by remote id so the save updates an existing
                        // row rather than adding a duplicate. The read flag is kept from the
                        // database, and the status is set to SENT; saveChatMessage then returns
                        // the stored id.
                        olderMessages.get(i).setId(databaseAdapter.getChatMessageId(
                                olderMessages.get(i).getRemizaId()));
                        olderMessages.get(i).setRead(databaseAdapter.isChatMessageRead(
                                olderMessages.get(i).getId()));
                        olderMessages.get(i).setStatus(NoteStatus.SENT);

                        // insert or update message
                        olderMessages.get(i).setId(databaseAdapter.saveChatMessage(olderMessages.get(i)));
                    }
                } catch (Exception e) {
                    // A failure on one message is logged and the loop continues. The message is
                    // still removed below if it is deleted or invalid.
                    Utils.log(e);
                }

                // remove deleted message
                if (olderMessages.get(i).isDeleted() || !olderMessages.get(i).isValid()) {
                    olderMessages.remove(i);
                }
            }

            return olderMessages;
        }

        @Override
        protected void onPostExecute(List<ChatMessage> olderMessages) {
            // Touches the list and views only while the fragment is still added.
            if (context != null && fragmentWeakRef.get() != null && fragmentWeakRef.get().isAdded()) {
                // if there are new messages
                if (olderMessages.size() > 0) {
                    // reverse chat message list order by date
                    Collections.reverse(olderMessages);
                    ChatMessagesFragment.this.chatMessageList.addAll(0, olderMessages);
                    reloadChatMessageList(0);

                    // disable more button when fewer than a full page was loaded
                    if (olderMessages.size() < 10) {
                        buttonMore.setEnabled(false);
                    }
                } else {
                    // end loading
                    Toast.makeText(context, "Brak kolejnych wiadomości", Toast.LENGTH_LONG).show();
                    buttonMore.setEnabled(false);
                }

                // dismiss the dialog
                if (busyDialog != null && busyDialog.isShowing()) {
                    busyDialog.dismiss();
                }
            }
        }
    }

    /**
     * Task of an asynchronously send chat messages.
     */
    private class SendChatMessagesTask extends AsyncTask<String, Void, ApiSendStatus> {

        private final Context context;
        private final WeakReference<Fragment> fragmentWeakRef;
        private final AlertDialog busyDialog;
        /**
         * Set in doInBackground and read in onPostExecute, so the built message reaches the UI
         * step.
         */
        private ChatMessage chatMessage;

        public SendChatMessagesTask(Fragment fragment, AlertDialog busyDialog) {
            this.context = fragment.getActivity();
            this.busyDialog = busyDialog;
            this.fragmentWeakRef = new WeakReference<>(fragment);
        }

        @Override
        protected ApiSendStatus doInBackground(String... params) {
            // create message
            chatMessage = new ChatMessage();
            // Marked read because the user wrote it, so it never gets the unread style.
            chatMessage.setRead(true);
            chatMessage.setContent(params[0]);

            // send message
            return Operations.getInstance().sendChatMessage(chatMessage, true);
        }

        @Override
        protected void onPostExecute(ApiSendStatus apiSendStatus) {
            if (context != null && fragmentWeakRef.get() != null && fragmentWeakRef.get().isAdded()) {
                // update list view
                chatMessageList.add(chatMessage);
                for (ChatMessage chatMsg : chatMessageList) {
                    // Sending marks every loaded message read in memory, matching the read
                    // backgrounds in ColorAdapter.
                    chatMsg.setRead(true);
                }

                // reload list view
                reloadChatMessageList(chatMessageList.size() - 1);

                // clear the edit text if it held the message sent (a template leaves the draft)
                if (editTextContent.getText().toString().equals(chatMessage.getContent())) {
                    // The text is compared with the sent content, so a draft in the box survives a
                    // template send.
                    editTextContent.setText("");
                }

                // cancel notification
                Operations.getInstance().clearNotification(7);

                // dismiss the dialog
                if (busyDialog != null && busyDialog.isShowing()) {
                    // Dismissed only on this path, inside the added check.
                    busyDialog.dismiss();
                }
            }
        }
    }
}
