/*
 * Builds the app's main menu screen: a set of buttons that either open other sections through the
 * hosting activity's navigation callbacks or trigger actions directly. Those actions are holding
 * the alarm button to send an alarm, long-pressing to toggle chat notifications or location
 * reporting, and taking or picking a picture to upload. onAttach stores the callbacks,
 * onCreateView tags each button with its drawer position, and onActivityCreated reads the current
 * user's kind and permissions, sets labels and icons, registers listeners on the Operations
 * singleton and wires the click handlers. Listener events, timer ticks and delayed work are all
 * re-posted through one Handler, and onDestroyView unregisters the listeners and cancels the
 * timer. The image being uploaded is kept in static fields, so it outlives a recreated fragment
 * instance in the same process until onActivityResult or onResume hands it to
 * sendMediaWithQuestion.
 */
package pl.net.cylator.eremiza;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import pl.net.cylator.eremiza.events.ILocationReceivedListener;
import pl.net.cylator.eremiza.events.ISyncMessageReceivedListener;
import pl.net.cylator.eremiza.events.LocationEventObject;
import pl.net.cylator.eremiza.events.SyncMessageEventObject;
import pl.net.cylator.eremiza.framework.AlarmManager;
import pl.net.cylator.eremiza.framework.Connectivity;
import pl.net.cylator.eremiza.framework.DatabaseAdapter;
import pl.net.cylator.eremiza.framework.Encapsulator;
import pl.net.cylator.eremiza.framework.Operations;
import pl.net.cylator.eremiza.framework.Utils;
import pl.net.cylator.eremiza.model.Alarm;
import pl.net.cylator.eremiza.model.enums.AlarmKind;
import pl.net.cylator.eremiza.model.enums.BsisKind;
import pl.net.cylator.eremiza.model.enums.Permission;
import pl.net.cylator.eremiza.model.enums.SyncKind;

public class MainMenuFragment extends Fragment {
    /**
     * Private working copy of the image to upload; set just before the camera or picker is
     * launched and set back to null once sendMedia has been called for it.
     */
    private static File staticImageFile;
    /**
     * Public gallery copy, used only when picture auto-save is on; the camera writes here, and
     * onActivityResult copies it into staticImageFile before sending.
     */
    private static File staticImageSavedFile;
    /**
     * Request codes that onActivityResult uses to tell a camera result from a gallery pick; the
     * GPS settings screen uses 9000 instead.
     */
    private static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 100;
    private static final int SELECT_IMAGE_ACTIVITY_REQUEST_CODE = 101;

    private NavigationDrawerFragment.NavigationDrawerCallbacks activityCallbacks;
    private SharedPreferences prefs;
    private AlertDialog dialog;
    private Handler handler;
    /**
     * True when the current user's BsisKind is VEHICLE; it swaps button labels and icons and turns
     * off both long-press toggles.
     */
    private boolean carMode;
    /**
     * The app's own framework AlarmManager, not the Android system one; it sends alarms and owns a
     * dialog that onDestroyView dismisses.
     */
    private AlarmManager alarmManager;
    private LocationManager locationManager;
    /**
     * Non-null only while an ongoing alarm has been found; each run of checkOngoingAlarm replaces
     * it, so at most one recheck is pending.
     */
    private Timer checkOngoingAlarmTimer;
    private NotificationManager notificationManager;
    /**
     * Set only when the admin menu was inflated, so NEW_USER sync messages are ignored for other
     * users.
     */
    private MenuItem adminMenuItem;
    /**
     * Both flags stay false when no user is logged in, which makes the buttons fall back to plain
     * navigation.
     */
    private boolean hasAlarmAddPermisssion, hasGaleryAddPermisssion;

    /**
     * buttonProgressBar is not a navigation button; it is the overlay animated while the alarm
     * button is held.
     */
    private Button buttonMap, buttonHydrants, buttonAlarms, buttonChatOrStatuses, buttonGpsInfo, buttonPictureOrNotesOrChat, buttonProgressBar;

    public MainMenuFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created on the thread running onCreate, the main thread, so every runnable posted here
        // can touch views.
        handler = new Handler();
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Receives this fragment and the shared handler so it can show dialogs and post back to
        // the UI thread.
        alarmManager = new AlarmManager(this, handler);
        locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        notificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);

        // Without this, onCreateOptionsMenu would never be called and the refresh and admin
        // actions would not appear.
        setHasOptionsMenu(true);
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // These three flags are only set here, and the buttons already exist at this point because
        // onCreateView runs before onActivityCreated.
        if (Operations.getInstance().getCurrentUser() != null) {
            carMode = (Operations.getInstance().getCurrentUser().getBsisKind() == BsisKind.VEHICLE);
            hasAlarmAddPermisssion = Operations.getInstance().getCurrentUser().hasPermission(Permission.ALARM_ADD_ALARM);
            hasGaleryAddPermisssion = Operations.getInstance().getCurrentUser().hasPermission(Permission.GALLERY_ADD);
        }

        // Each registration is undone in onDestroyView; without that, Operations would keep
        // calling into a fragment whose views are gone.
        Operations.getInstance().addLocationReceivedListener(locationReceivedListener);
        Operations.getInstance().addSyncMessageReceivedListener(syncMessageReceivedListener);

        // Vehicle users get the statuses screen on this button; everyone else gets chat.
        buttonChatOrStatuses.setText(carMode ? getString(R.string.title_section_statuses) : getString(R.string.title_section_chat_messages));

        // Picture permission takes priority; without it the button opens chat for vehicles and
        // notes for everyone else, matching the tag set in onCreateView.
        if (hasGaleryAddPermisssion)
            buttonPictureOrNotesOrChat.setText(getString(R.string.take_picture));
        else
            buttonPictureOrNotesOrChat.setText(carMode ? getString(R.string.title_section_chat_messages) : getString(R.string.title_section_notes));

        buttonChatOrStatuses.setCompoundDrawablesWithIntrinsicBounds(0, carMode ? R.drawable.status : R.drawable.chat_message, 0, 0);

        if (hasGaleryAddPermisssion)
            buttonPictureOrNotesOrChat.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.camera, 0, 0);
        else
            buttonPictureOrNotesOrChat.setCompoundDrawablesWithIntrinsicBounds(0, carMode ? R.drawable.chat_message : R.drawable.note, 0, 0);

        // Brings the alarm, chat and GPS icons up to date with the stored state before any
        // listener event arrives.
        checkOngoingAlarm();
        // The chat icon shows as enabled only if the notification channel is enabled and the user
        // setting, true by default, is on.
        setChatOrStatusesIcon(checkChatNotificationsEnabled() && prefs.getBoolean(getString(R.string.SHOW_CHAT_NOTIFICATIONS_SETTING), true));
        setLocationReportingIcon(Operations.getInstance().getCurrentLocation(), Operations.getInstance().getLocationReportingState());
        // Click handlers are attached only after the permission flags are known, because those
        // flags decide which listener each button gets.
        setHandlers();
        // The keyboard is hidden 50 ms later rather than now; the null checks cover a fragment
        // detached or a view without a window by then.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null) {
                    InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (mgr != null && getView() != null && getView().getWindowToken() != null) {
                        mgr.hideSoftInputFromWindow(getView().getWindowToken(), 0);
                    }
                }
            }
        }, 50);
    }

    /**
     * Handles three results: the camera capture, an image picked from the gallery, and a return
     * from the GPS settings screen.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A null staticImageFile means no capture was started by this process, so the result is
        // ignored.
        if (requestCode == CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE && staticImageFile != null) {
            if (resultCode == Activity.RESULT_OK) {
                // If the camera wrote neither file there is nothing to send, and the static paths
                // are left as they are.
                if (!(staticImageFile.exists() || (staticImageSavedFile != null && staticImageSavedFile.exists())))
                    return;

                // Auto-save case: the camera wrote only the public file, so it is copied into the
                // private file, offered for upload, and the gallery is told to scan it.
                // staticImageSavedFile is cleared only when the copy succeeds.
                if (!staticImageFile.exists()) {
                    try {
                        Utils.copyFile(staticImageSavedFile, staticImageFile);
                        sendMediaWithQuestion();
                        getActivity().sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", Uri.fromFile(staticImageSavedFile)));
                        staticImageSavedFile = null;
                    } catch (Exception ex) {
                        Utils.log(ex);
                        Toast.makeText(getActivity(), "Błąd odczytu obrazu!", Toast.LENGTH_LONG).show();
                    }
                } else
                    sendMediaWithQuestion();
            } else {
                // On cancel, an existing placeholder is deleted and both paths are cleared, so
                // onResume will not offer it again.
                if (staticImageFile.exists()) {
                    try {
                        staticImageFile.delete();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    staticImageFile = null;
                    staticImageSavedFile = null;
                }
            }
            return;
        } else if (requestCode == SELECT_IMAGE_ACTIVITY_REQUEST_CODE && resultCode == Activity.RESULT_OK && staticImageFile != null && data.getData() != null) {
            try {
                // The extension is whatever follows the last dot, lowercased: "/x/IMG.JPG" gives
                // "jpg". A path with no dot gives lastIndexOf -1, so the whole path is kept and
                // fails the check below.
                File selectedFile = new File(Utils.getRealPathFromURI(data.getData(), getActivity()));
                String ext = selectedFile.getAbsolutePath().substring(selectedFile.getAbsolutePath().lastIndexOf(".") + 1).toLowerCase(Locale.getDefault());

                if (!("jpg".equals(ext) || "jpeg".equals(ext) || "jpe".equals(ext) || "png".equals(ext))) {
                    Toast.makeText(getActivity(), "Nieobsługiwany typ obrazu!", Toast.LENGTH_LONG).show();
                    return;
                }

                // The picked image is copied into the prepared private file, so the upload never
                // works on the user's original.
                Utils.copyFile(selectedFile, staticImageFile);
                sendMediaWithQuestion();
            } catch (Exception ex) {
                Utils.log(ex);
                Toast.makeText(getActivity(), "Błąd odczytu obrazu!", Toast.LENGTH_LONG).show();
            }
            return;

        } else if (requestCode == 9000) {
            // returning from the GPS settings screen
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
                Operations.getInstance().startGpxRecording(false);
            return;
        }
    }

    /**
     * Offers again an image that is still pending, for example one left by a fragment instance
     * destroyed while the camera was open.
     */
    @Override
    public void onResume() {
        super.onResume();

        // onActivityResult runs before onResume, so if it already showed the prompt, dialog is
        // non-null and the question is not asked twice.
        if (dialog == null && staticImageFile != null && staticImageFile.exists()) {
            sendMediaWithQuestion();
        }
    }

    /**
     * Org admins get the admin menu and everyone else the refresh menu; both must contain
     * action_refresh, because it is looked up unconditionally below.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (Operations.getInstance().getCurrentUser() != null && Operations.getInstance().getCurrentUser().getOrgAdmin()) {
            inflater.inflate(R.menu.admin, menu);
            adminMenuItem = menu.findItem(R.id.action_admin);
            // getString needs an attached fragment, so when detached the admin item is simply
            // hidden; otherwise it follows a setting that defaults to false.
            if (isAdded())
                adminMenuItem.setVisible(prefs.getBoolean(getString(R.string.ADMIN_WARNING_SETTING), false));
            else
                adminMenuItem.setVisible(false);
        } else
            inflater.inflate(R.menu.refresh, menu);
        // Refresh is offered only while a network connection is available.
        menu.findItem(R.id.action_refresh).setVisible(Connectivity.isConnected(getActivity()));

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Refresh asks the activity to run a sync; the admin action opens the new-user screen with
        // no preset values.
        if (item.getItemId() == R.id.action_refresh) {
            activityCallbacks.onSynchronizeTask();
            return true;
        } else if (item.getItemId() == R.id.action_admin) {
            activityCallbacks.onShowNewUser(null, null);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Each button is tagged with a PositionHolder, whose constructor calls activityCallbacks; this
     * works because onAttach always runs before onCreateView.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_main_menu, container, false);

        buttonMap = (Button) rootView.findViewById(R.id.buttonMap);
        buttonMap.setTag(new PositionHolder(R.string.title_section_map));

        buttonHydrants = (Button) rootView.findViewById(R.id.buttonHydrants);
        // Hydrants opens the same map section as buttonMap, with user option 1 passed on to the
        // navigation callback.
        buttonHydrants.setTag(new PositionHolder(R.string.title_section_map, 1));

        buttonAlarms = (Button) rootView.findViewById(R.id.buttonAlarms);
        buttonAlarms.setTag(new PositionHolder(R.string.title_section_alarms));

        buttonChatOrStatuses = (Button) rootView.findViewById(R.id.buttonChatOrStatuses);
        // carMode is not set yet here, so the user kind is read directly; a missing user falls
        // back to chat.
        buttonChatOrStatuses.setTag(new PositionHolder(
                Operations.getInstance().getCurrentUser() != null && Operations.getInstance().getCurrentUser().getBsisKind() == BsisKind.VEHICLE ? R.string.title_section_statuses : R.string.title_section_chat_messages
        ));

        buttonGpsInfo = (Button) rootView.findViewById(R.id.buttonGpsInfo);
        buttonGpsInfo.setTag(new PositionHolder(R.string.title_section_gps_info));

        buttonPictureOrNotesOrChat = (Button) rootView.findViewById(R.id.buttonPictureOrNotesOrChat);
        // Used only without picture permission: chat for vehicles, notes for everyone else.
        buttonPictureOrNotesOrChat.setTag(new PositionHolder(
                Operations.getInstance().getCurrentUser() != null && Operations.getInstance().getCurrentUser().getBsisKind() == BsisKind.VEHICLE ? R.string.title_section_chat_messages : R.string.title_section_notes
        ));

        // Kept invisible until the alarm button is pressed; startAnimationPopOut shows and
        // animates it.
        buttonProgressBar = (Button) rootView.findViewById(R.id.buttonProgressBar);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        // The listener removal, timer cancel and dialog dismissals all stop callbacks from
        // reaching views that are about to be destroyed.
        Operations.getInstance().removeLocationReceivedListener(locationReceivedListener);
        Operations.getInstance().removeSyncMessageReceivedListener(syncMessageReceivedListener);

        if (checkOngoingAlarmTimer != null) {
            checkOngoingAlarmTimer.cancel();
            checkOngoingAlarmTimer = null;
        }

        alarmManager.dismissDialog();

        if (dialog != null && dialog.isShowing())
            dialog.dismiss();

        super.onDestroyView();
    }

    /**
     * The host activity must implement NavigationDrawerCallbacks; otherwise attaching fails at
     * once with a clear message instead of at the first click.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            activityCallbacks = (NavigationDrawerFragment.NavigationDrawerCallbacks)
                    context;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so code running after detach can tell the activity is gone; onAnimationEnd
        // checks it before navigating.
        activityCallbacks = null;
    }

    /**
     * With alarm-add permission the alarm button gets only a touch listener; navigating to the
     * alarms screen then happens in onAnimationEnd after a short tap.
     */
    private void setHandlers() {
        buttonMap.setOnClickListener(new ButtonShowFragmentOnClickListener());
        buttonHydrants.setOnClickListener(new ButtonShowFragmentOnClickListener());
        buttonChatOrStatuses.setOnClickListener(new ButtonShowFragmentOnClickListener());
        buttonChatOrStatuses.setOnLongClickListener(new ButtonChatOrStatusesOnLongClickListener());
        buttonGpsInfo.setOnClickListener(new ButtonShowFragmentOnClickListener());
        buttonGpsInfo.setOnLongClickListener(new ButtonGpsInfoOnLongClickListener());

        // A press that is held through the whole animation sends an alarm; a shorter press opens
        // the alarm list.
        if (hasAlarmAddPermisssion)
            buttonAlarms.setOnTouchListener(new ButtonAlarmsOnTouchListener());
        else
            buttonAlarms.setOnClickListener(new ButtonShowFragmentOnClickListener());

        if (hasGaleryAddPermisssion)
            buttonPictureOrNotesOrChat.setOnClickListener(new ButtonTakePictureOnClickListener());
        else
            buttonPictureOrNotesOrChat.setOnClickListener(new ButtonShowFragmentOnClickListener());

    }

    /**
     * Resolves a section title string to its drawer position once, at construction, and carries an
     * optional user option along with it.
     */
    private class PositionHolder {
        private int position;
        private Integer userOption;

        public PositionHolder(int titleId) {
            this(titleId, null);
        }

        public PositionHolder(int titleId, Integer userOption) {
            // activityCallbacks must already be set, which is why this holder can only be built
            // after onAttach.
            this.position = activityCallbacks.onGetFragmentPosition(titleId);
            this.userOption = userOption;
        }

        public int getPosition() {
            return position;
        }

        public Integer getUserOption() {
            return userOption;
        }
    }

    /**
     * ACTION_DOWN starts the hold animation; lifting or cancelling clears it, which ends it early,
     * and startAnimationPopOut's end handler then navigates instead of sending the alarm.
     * Returning false lets the button keep its normal pressed-state handling.
     */
    private class ButtonAlarmsOnTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    startAnimationPopOut();
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    buttonProgressBar.clearAnimation();
                    buttonProgressBar.setVisibility(View.INVISIBLE);
                    break;
            }
            return false;
        }
    }

    /**
     * Shared by every navigation button; it reads the PositionHolder from the view tag and opens
     * that drawer section.
     */
    private class ButtonShowFragmentOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            PositionHolder holder = (PositionHolder) view.getTag();
            activityCallbacks.onNavigationDrawerItemSelected(holder.getPosition(), true, holder.getUserOption());
        }
    }

    /**
     * Only in chat mode: flips the chat notification setting, which defaults to true, and updates
     * the icon. Returning true consumes the press so no click follows. In car mode it returns
     * false and the press falls through.
     */
    private class ButtonChatOrStatusesOnLongClickListener implements View.OnLongClickListener {
        @Override
        public boolean onLongClick(View view) {
            if (!carMode) {
                // If the notification channel is disabled in system settings, the stored setting
                // is left untouched and the icon simply shows disabled.
                if (checkChatNotificationsEnabled()) {
                    boolean showNotifications = !prefs.getBoolean(getString(R.string.SHOW_CHAT_NOTIFICATIONS_SETTING), true);
                    // commit() writes synchronously, so the value is stored before the icon is
                    // redrawn.
                    prefs.edit().putBoolean(getString(R.string.SHOW_CHAT_NOTIFICATIONS_SETTING), showNotifications).commit();
                    setChatOrStatusesIcon(showNotifications);
                } else
                    setChatOrStatusesIcon(false);
                return true;
            }
            return false;
        }
    }

    /**
     * Only when localization is on and not in car mode: cycles the location reporting state and,
     * if GPX auto-save is on, starts or stops recording to match.
     */
    private class ButtonGpsInfoOnLongClickListener implements View.OnLongClickListener {
        @Override
        public boolean onLongClick(View view) {
            if (!carMode && prefs.getBoolean(getString(R.string.LOCALIZE_SETTING), true)) {
                // reporting states: 0 off, 1 and 3 reporting, 2 standby
                int reportingState = Operations.getInstance().getLocationReportingState();
                // With the standby setting on, the cycle is 0 to 2, then 2 to 1, then 1 to 0. With
                // it off, 0 goes to 1 and 1 or 3 goes to 0. For example, state 2 with standby on
                // matches neither of the first two tests and becomes 1.
                if (prefs.getBoolean(getString(R.string.STANDBY_POSITION_REPORTING_SETTING), false) && reportingState == 0)
                    reportingState = 2;
                else if (reportingState == 1 || reportingState == 3)
                    reportingState = 0;
                else
                    reportingState = 1;
                // The new state is applied first and the icon is redrawn from the same value,
                // without waiting for the next location event.
                Operations.getInstance().setLocationReporting(reportingState, 0, 0);
                setLocationReportingIcon(Operations.getInstance().getCurrentLocation(), reportingState);

                // Recording starts only on a move into state 1, and any other new state stops it.
                // If GPS is off, a dialog with request code 9000 is shown instead, and
                // onActivityResult starts recording if GPS was turned on.
                boolean autoSaveGpx = prefs.getBoolean(getString(R.string.AUTO_SAVE_GPX_SETTING), false);
                if (autoSaveGpx) {
                    if (reportingState == 1) {
                        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
                            Operations.getInstance().startGpxRecording(false);
                        else
                            Utils.showDialogGpsDisabled(MainMenuFragment.this, 9000);
                    }
                    else
                        Operations.getInstance().stopGpxRecording(false);
                }

                return true;
            }
            return false;
        }
    }

    /**
     * Needs the media file store to be configured, else a toast is shown. With file upload enabled
     * the user chooses between camera and gallery; otherwise the camera opens directly.
     */
    private class ButtonTakePictureOnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            if (Operations.getInstance().isFileDbConfigured()) {
                if (prefs.getBoolean(getString(R.string.ENABLE_FILE_UPLOAD_SETTING), false)) {
                    dialog = new AlertDialog.Builder(getActivity()).setTitle("Wysyłanie obrazu").setMessage("Proszę o wybór opcji:").setPositiveButton("Aparat", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Intent in = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            in.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            in.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                            // The private target path is chosen before the camera starts, so
                            // onActivityResult knows where the image should end up.
                            staticImageFile = new File(Utils.getNewImagePath());
                            // Auto-save on API 29 and later inserts a MediaStore row under
                            // Pictures and resolves it to a file path for the later copy. Older
                            // versions build the file in the public Pictures folder and share it
                            // through FileProvider.
                            if (prefs.getBoolean(getString(R.string.AUTO_SAVE_PICTURE_SETTING), false)) {
                                Uri outputFileUri;
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                    ContentResolver resolver = getActivity().getContentResolver();
                                    ContentValues values = new ContentValues();
                                    values.put(MediaStore.Images.Media.DISPLAY_NAME, Utils.getNewImageName());
                                    values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpg");
                                    values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);
                                    outputFileUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                                    staticImageSavedFile = new File(Utils.getRealPathFromURI(outputFileUri, getActivity()));
                                } else {
                                    staticImageSavedFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), Utils.getNewImageName());
                                    outputFileUri = FileProvider.getUriForFile(getActivity(), "pl.net.cylator.eremiza.provider", staticImageSavedFile);
                                }
                                in.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
                            } else
                                in.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(getActivity(), "pl.net.cylator.eremiza.provider", staticImageFile));

                            startActivityForResult(in, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
                        }
                    }).setNegativeButton("Album", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Any image type can be picked, but onActivityResult accepts only jpg,
                            // jpeg, jpe and png by extension.
                            Intent selectImageIntent = new Intent(Intent.ACTION_GET_CONTENT);
                            selectImageIntent.setType("image/*");
                            staticImageFile = new File(Utils.getNewImagePath());
                            startActivityForResult(Intent.createChooser(selectImageIntent, "Wybierz obraz"), SELECT_IMAGE_ACTIVITY_REQUEST_CODE);
                        }
                    }).show();
                } else {
                    // Same camera launch as the dialog's camera button, used when file upload is
                    // not enabled.
                    Intent in = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    in.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    in.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                    staticImageFile = new File(Utils.getNewImagePath());
                    if (prefs.getBoolean(getString(R.string.AUTO_SAVE_PICTURE_SETTING), false)) {
                        Uri outputFileUri;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            ContentResolver resolver = getActivity().getContentResolver();
                            ContentValues values = new ContentValues();
                            values.put(MediaStore.Images.Media.DISPLAY_NAME, Utils.getNewImageName());
                            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpg");
                            values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);
                            outputFileUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                            staticImageSavedFile = new File(Utils.getRealPathFromURI(outputFileUri, getActivity()));
                        } else {
                            staticImageSavedFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), Utils.getNewImageName());
                            outputFileUri = FileProvider.getUriForFile(getActivity(), "pl.net.cylator.eremiza.provider", staticImageSavedFile);
                        }
                        in.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
                    } else
                        in.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(getActivity(), "pl.net.cylator.eremiza.provider", staticImageFile));
                    startActivityForResult(in, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
                }
            }
            else
                Toast.makeText(getActivity(), "Dostęp do serwera multimediów dla jednostki zostanie wkrótce aktywowany", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Chooses the GPS button icon from the reporting state and the fix accuracy. A fix counts as
     * accurate below 250 m, so an accuracy of 300 shows the inaccurate icon in states 1 and 3.
     * Returns early when detached, because getString needs an attached fragment.
     */
    private void setLocationReportingIcon(Location location, int reportingState) {
        if (!isAdded())
            return;

        boolean localize = prefs.getBoolean(getString(R.string.LOCALIZE_SETTING), true);
        boolean accurate = (location != null && location.hasAccuracy() && location.getAccuracy() < 250);

        // With localization off, a non-vehicle user sees the neutral icon whatever the state;
        // vehicles always see the state.
        if (!localize && !carMode)
            buttonGpsInfo.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.gps, 0, 0);
        else
            switch (reportingState) {
                case 1:
                case 3:
                    buttonGpsInfo.setCompoundDrawablesWithIntrinsicBounds(0, accurate ? R.drawable.gps_on : R.drawable.gps_inaccurate, 0, 0);
                    break;
                case 2:
                    buttonGpsInfo.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.gps_standby, 0, 0);
                    break;
                // State 0 and any value outside 1 to 3 show as off.
                default:
                    buttonGpsInfo.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.gps_off, 0, 0);
                    break;
            }
    }

    /**
     * In chat mode the chat button shows unread or plain, each in an enabled or disabled variant
     * chosen by the argument. In car mode without picture permission the picture button acts as
     * chat and shows unread or plain, ignoring the argument. In car mode with that permission
     * nothing changes.
     */
    private void setChatOrStatusesIcon(boolean showNotifications) {
        if (Operations.getInstance().getCurrentUser() == null || !isAdded())
            return;

        if (!carMode) {
            DatabaseAdapter dba = new DatabaseAdapter(getActivity());
            if (dba.isUnreadChatMessage(Operations.getInstance().getCurrentUser().getBsisOuId()))
                buttonChatOrStatuses.setCompoundDrawablesWithIntrinsicBounds(0, showNotifications ? R.drawable.chat_message_ongoing_enabled : R.drawable.chat_message_ongoing_disabled, 0, 0);
            else
                buttonChatOrStatuses.setCompoundDrawablesWithIntrinsicBounds(0, showNotifications ? R.drawable.chat_message_enabled : R.drawable.chat_message_disabled, 0, 0);
        } else if (!hasGaleryAddPermisssion) {
            DatabaseAdapter dba = new DatabaseAdapter(getActivity());
            if (dba.isUnreadChatMessage(Operations.getInstance().getCurrentUser().getBsisOuId()))
                buttonPictureOrNotesOrChat.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.chat_message_ongoing, 0, 0);
            else
                buttonPictureOrNotesOrChat.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.chat_message, 0, 0);
        }
    }

    /**
     * Sets the alarm icon and, while an ongoing alarm exists for the user's unit, rechecks one
     * minute (60000 ms) later. The Timer thread posts the recheck to the handler so the view is
     * touched on the UI thread. The chain stops once no alarm is ongoing or the fragment is
     * detached.
     */
    private void checkOngoingAlarm() {
        if (checkOngoingAlarmTimer != null) {
            checkOngoingAlarmTimer.cancel();
            checkOngoingAlarmTimer = null;
        }

        // The old timer is cancelled before this check, so a detached fragment stops polling
        // instead of rescheduling.
        if (!isAdded())
            return;

        if (Operations.getInstance().getCurrentUser() != null) {
            DatabaseAdapter dba = new DatabaseAdapter(getActivity());
            if (dba.isOngoingAlarm(Operations.getInstance().getCurrentUser().getBsisOuId())) {
                buttonAlarms.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.alarm_ongoing, 0, 0);

                checkOngoingAlarmTimer = new Timer();
                checkOngoingAlarmTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                checkOngoingAlarm();
                            }
                        });
                    }
                }, 60000);
                return;
            }
        }

        // Reached when there is no user or no ongoing alarm; restores the normal icon.
        buttonAlarms.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.alarm, 0, 0);
    }

    /**
     * Each fix is passed to the UI thread through the handler before the GPS icon is updated.
     */
    private ILocationReceivedListener locationReceivedListener = new ILocationReceivedListener() {
        @Override
        public void onLocationReceived(final LocationEventObject e) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    setLocationReportingIcon(e.getGpsData(), e.getReportingState());
                }
            });
        }
    };

    /**
     * Reacts to three sync kinds: ALARM rechecks the ongoing-alarm icon, CHAT_MESSAGE refreshes
     * the unread indicator, and NEW_USER re-evaluates the admin item. Each update runs through the
     * handler, and most check isAdded first.
     */
    private ISyncMessageReceivedListener syncMessageReceivedListener = new ISyncMessageReceivedListener() {
        @Override
        public void onNewSyncMessageReceived(SyncMessageEventObject event) {
            if (event.getSyncMessage().getSyncKind() == SyncKind.ALARM) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        checkOngoingAlarm();
                    }
                });
            } else if (event.getSyncMessage().getSyncKind() == SyncKind.CHAT_MESSAGE) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (isAdded())
                            setChatOrStatusesIcon(checkChatNotificationsEnabled() && prefs.getBoolean(getString(R.string.SHOW_CHAT_NOTIFICATIONS_SETTING), true));
                    }
                });
            } else if (adminMenuItem != null && event.getSyncMessage().getSyncKind() == SyncKind.NEW_USER) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (isAdded())
                            adminMenuItem.setVisible(prefs.getBoolean(getString(R.string.ADMIN_WARNING_SETTING), false));
                    }
                });
            }
        }
    };

    /**
     * Before API 26 there are no channels, so the result is true. From API 26 the chat channel is
     * looked up; if it is missing, Utils.checkNotificationChannels is called and the lookup
     * repeated. The result is false if the channel is still missing or set to IMPORTANCE_NONE.
     */
    private boolean checkChatNotificationsEnabled() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = notificationManager.getNotificationChannel("chat_message_raw");
            if (channel == null) {
                Utils.checkNotificationChannels(notificationManager);
                channel = notificationManager.getNotificationChannel("chat_message_raw");
            }
            return channel != null && channel.getImportance() != NotificationManager.IMPORTANCE_NONE;
        }

        return true;
    }

    /**
     * Uploads staticImageFile only if it exists, is readable and is non-empty. With the linking
     * setting on, the user can attach the image to a recent alarm or choose not to share it; with
     * it off, it is sent unshared with no alarm. Every send path nulls staticImageFile so onResume
     * will not offer it again.
     */
    private void sendMediaWithQuestion() {
        if (!staticImageFile.exists() || !staticImageFile.canRead() || staticImageFile.length() == 0) {
            Utils.log("Error: Empty media file! " + staticImageFile.toString());
            Toast.makeText(getActivity(), "Błąd odczytu obrazu!", Toast.LENGTH_LONG).show();
        } else {
            if (prefs.getBoolean(getString(R.string.ENABLE_SHOW_MEDIA_IN_KM_KP_SETTING), false)) {
                // The cutoff is two hours back; at 14:10 the bound passed to getAlarmList is
                // 12:10.
                Calendar calendar = Calendar.getInstance();
                calendar.add(Calendar.HOUR, -2);
                final List<Alarm> alarmList = new DatabaseAdapter(getActivity()).getAlarmList(Operations.getInstance().getCurrentUser().getBsisOuId(), calendar.getTime());
                if (alarmList.size() > 0) {
                    // Entry 0 means no alarm, so list entry i maps to alarmList.get(i - 1); with
                    // two alarms, picking entry 2 links alarmList.get(1).
                    List<CharSequence> modes = new ArrayList<>();
                    modes.add("Nie wiąż z alarmem");
                    SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
                    for (Alarm alarm : alarmList) {
                        // Each entry is the acquisition time as HH:mm:ss, followed by ", address"
                        // only when an address is present.
                        modes.add(sdf.format(alarm.getAquired()) + (Utils.isStringNullOrEmpty(alarm.getAddress()) ? "" : ", " + alarm.getAddress()));
                    }
                    // Holds the selection in a mutable box because the anonymous listeners can
                    // only capture effectively final locals; it stays null until an item is
                    // picked, so the default means no alarm.
                    final Encapsulator<Alarm> alarmEncapsulator = new Encapsulator<>();

                    dialog = new AlertDialog.Builder(getActivity()).setTitle("Czy udostępnić zdjęcie dla TGB i powiązać je z alarmem?")
                            .setSingleChoiceItems(modes.toArray(new CharSequence[0]), 0, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    if (i <= 0)
                                        alarmEncapsulator.setObject(null);
                                    else
                                        alarmEncapsulator.setObject(alarmList.get(i - 1));
                                }
                            }).setPositiveButton(R.string.yes,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            if (staticImageFile != null) {
                                                // Yes shares the image (true) with the chosen
                                                // alarm's id or null; No sends it with false and no
                                                // alarm.
                                                Operations.getInstance().sendMedia(staticImageFile.getAbsolutePath(), "image/jpeg", alarmEncapsulator.getObject() != null ? alarmEncapsulator.getObject().getId() : null, true);
                                                staticImageFile = null;
                                            }
                                        }
                                    }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (staticImageFile != null) {
                                        Operations.getInstance().sendMedia(staticImageFile.getAbsolutePath(), "image/jpeg", null, false);
                                        staticImageFile = null;
                                    }
                                }
                            }).show();
                } else {
                    dialog = new AlertDialog.Builder(getActivity()).setTitle("Wysyłanie obrazu").setMessage("Czy udostępnić zdjęcie dla TGB?").setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if (staticImageFile != null) {
                                Operations.getInstance().sendMedia(staticImageFile.getAbsolutePath(), "image/jpeg", null, true);
                                staticImageFile = null;
                            }
                        }
                    }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (staticImageFile != null) {
                                Operations.getInstance().sendMedia(staticImageFile.getAbsolutePath(), "image/jpeg", null, false);
                                staticImageFile = null;
                            }
                        }
                    }).show();
                }
            } else if (staticImageFile != null) {
                Operations.getInstance().sendMedia(staticImageFile.getAbsolutePath(), "image/jpeg", null, false);
                staticImageFile = null;
            }
        }
    }

    /**
     * Holding the alarm button plays the progress animation. When it ends, onAnimationEnd compares
     * the time elapsed since start with the animation's duration: at or past the full duration it
     * hides the overlay and sends a mobile alarm, and an earlier end caused by releasing opens the
     * alarms section. For a start at t and duration d, an end at t + d or later sends the alarm.
     */
    private void startAnimationPopOut() {
        Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.progress);
        animation.setAnimationListener(new Animation.AnimationListener() {
            long tapStart;

            @Override
            public void onAnimationStart(Animation animation) {
                tapStart = System.currentTimeMillis();
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (tapStart + animation.getDuration() <= System.currentTimeMillis()) {
                    buttonProgressBar.setVisibility(View.INVISIBLE);
                    alarmManager.sendAlarm(true, AlarmKind.MOBILE, null);
                } else if (activityCallbacks != null) {
                    PositionHolder holder = (PositionHolder) buttonAlarms.getTag();
                    activityCallbacks.onNavigationDrawerItemSelected(holder.getPosition(), true, holder.getUserOption());
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        // Shown before starting, so the animation is visible; the touch listener hides it again on
        // release.
        buttonProgressBar.setVisibility(View.VISIBLE);
        buttonProgressBar.startAnimation(animation);
    }
}
