/*
 * Builds and runs the app's side navigation drawer: a list of screens chosen from the current
 * user's properties, followed by About, Logout and Close rows, with each click passed to the
 * hosting activity through NavigationDrawerCallbacks. onCreate fills the fragment container,
 * onCreateView builds the adapter from it, and onActivityCreated shows the first screen unless
 * state is being restored. The selected position is shared by the click handler, selectItem and
 * the saved instance state. The activity must call setUp to bind the DrawerLayout and toolbar
 * before configuration changes, options-menu clicks or drawer closing can reach the toggle.
 */
package pl.net.cylator.eremiza;

import android.app.Fragment;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import pl.net.cylator.eremiza.framework.FontSizeAdapter;
import pl.net.cylator.eremiza.framework.FragmentContainer;
import pl.net.cylator.eremiza.framework.Operations;
import pl.net.cylator.eremiza.framework.Utils;
import pl.net.cylator.eremiza.model.BaseUser;
import pl.net.cylator.eremiza.model.enums.BsisKind;
import pl.net.cylator.eremiza.settings.SettingsFragment;

/**
 * Fragment used for managing interactions for and presentation of a navigation drawer.
 */
public class NavigationDrawerFragment extends Fragment {

    /**
     * Remember the position of the selected item.
     */
    private static final String STATE_SELECTED_POSITION = "selected_navigation_drawer_position";
    /**
     * A pointer to the current callbacks instance (the Activity).
     */
    private NavigationDrawerCallbacks activityCallbacks;
    /**
     * Helper component that ties the action bar to the navigation drawer.
     */
    private ActionBarDrawerToggle drawerToggle;
    /**
     * Stays null until setUp runs, so each closeDrawer call checks it first.
     */
    private DrawerLayout drawerLayout;
    private ListView drawerListView;
    private View fragmentContainerView;
    private TextView textViewPassChangeDays;

    /**
     * Index into the container's fragments, not into the list rows. It can point past the drawer
     * names when a fragment that is not shown in the drawer is selected.
     */
    private int currentSelectedPosition = 0;
    /**
     * Set only when restoring, so onActivityCreated does not reselect a screen the activity has
     * already restored.
     */
    private boolean fromSavedInstanceState;
    private NavigationFragmentContainer container;

    public NavigationDrawerFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        container = new NavigationFragmentContainer();
        container.addFragment(MainMenuFragment.class, getString(R.string.title_section_menu));
        // The second drawer entry depends on the user: vehicle accounts get Statuses in place of
        // Notes. With no logged-in user, Notes is used.
        if (Operations.getInstance().getCurrentUser() != null && Operations.getInstance().getCurrentUser().getBsisKind() == BsisKind.VEHICLE)
            container.addFragment(StatusesFragment.class, getString(R.string.title_section_statuses));
        else
            container.addFragment(NotesFragment.class, getString(R.string.title_section_notes));
        if (Operations.getInstance().getCurrentUser() != null && Operations.getInstance().getCurrentUser().getCcOrgId() != null)
            container.addFragment(NotificationsFragment.class, getString(R.string.title_section_notifications));
        container.addFragment(SettingsFragment.class, getString(R.string.title_section_settings));
        if (Operations.getInstance().getCurrentUser() != null && Operations.getInstance().getCurrentUser().getOrgAdmin())
            container.addFragment(AdminFragment.class, getString(R.string.title_section_admin));

        // These four are added with false after every drawer entry. Their positions follow the
        // drawer names, and they are reached only through selectItem, never by a row click.
        container.addFragment(MapFragment.class, getString(R.string.title_section_map), false);
        container.addFragment(AlarmsFragment.class, getString(R.string.title_section_alarms), false);
        container.addFragment(ChatMessagesFragment.class, getString(R.string.title_section_chat_messages), false);
        container.addFragment(GpsInfoFragment.class, getString(R.string.title_section_gps_info), false);

        if (savedInstanceState != null) {
            fromSavedInstanceState = true;
            // Only restored here; the row check and the callback use it later.
            currentSelectedPosition = savedInstanceState.getInt(STATE_SELECTED_POSITION);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);

        textViewPassChangeDays = (TextView) rootView.findViewById(R.id.textViewPassChangeDays);

        drawerListView = (ListView) rootView.findViewById(R.id.listViewDrawer);
        drawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The id, not the row position, is compared and forwarded: the adapter's getItemId
                // maps the About, Logout and Close rows to fragmentCount, fragmentCount + 1 and
                // fragmentCount + 2. Clicking the row already selected only closes the drawer.
                if (currentSelectedPosition != id)
                    internalSelectItem((int) id, true);
                else if (drawerLayout != null)
                    drawerLayout.closeDrawer(fragmentContainerView);
            }
        });
        // The three action rows are appended after the container's drawer names, so their row
        // positions begin at getDrawerNameArray().length.
        String[] names = Utils.concatArrays(this.container.getDrawerNameArray(), new String[][] {{
                getString(R.string.action_about),
                getString(R.string.action_logout),
                getString(R.string.action_close)}});
        drawerListView.setAdapter(new NavigationDrawerAdapter(this.container,
                getActivity(),
                android.R.layout.simple_list_item_activated_1,
                android.R.id.text1,
                names));
        // A selected fragment that is not in the drawer has an index at or past the drawer names,
        // which would otherwise highlight whichever action row shares that index, so -1 is passed
        // instead.
        drawerListView.setItemChecked(currentSelectedPosition < this.container.getDrawerNameArray().length ? currentSelectedPosition : -1, true);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Needed so onOptionsItemSelected is called and the toggle can handle the home button.
        setHasOptionsMenu(true);
        if (!fromSavedInstanceState)
            //Show main menu
            internalSelectItem(currentSelectedPosition, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reread on every start, so the password-change notice tracks the current user's value; a
        // null user or value hides the view.
        if (Operations.getInstance().getCurrentUser() != null && Operations.getInstance().getCurrentUser().getPassChangeDays() != null) {
            textViewPassChangeDays.setVisibility(View.VISIBLE);
            textViewPassChangeDays.setText(getString(R.string.pass_change_days, Operations.getInstance().getCurrentUser().getPassChangeDays()));
        } else {
            textViewPassChangeDays.setVisibility(View.GONE);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host activity must implement the callbacks; the cast failure is rethrown with a
            // clearer message.
            activityCallbacks = (NavigationDrawerCallbacks) context;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so internalSelectItem skips dispatch while the fragment is detached.
        activityCallbacks = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_SELECTED_POSITION, currentSelectedPosition);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Forward the new configuration the drawer toggle component.
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return drawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    public NavigationFragmentContainer getContainer() {
        return container;
    }

    public void setUp(int fragmentId, Toolbar mainToolbar, DrawerLayout drawerLayout) {
        // This view is passed to closeDrawer to say which drawer to close.
        fragmentContainerView = getActivity().findViewById(fragmentId);
        this.drawerLayout = drawerLayout;
        this.drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);

        drawerToggle = new ActionBarDrawerToggle(getActivity(), this.drawerLayout, mainToolbar,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close);

        // Posted so syncState runs after the drawer layout has processed its current state,
        // letting the toolbar icon match whether the drawer is open.
        this.drawerLayout.post(new Runnable() {
            @Override
            public void run() {
                drawerToggle.syncState();
            }
        });

        this.drawerLayout.addDrawerListener(drawerToggle);
    }

    public void addItem(Fragment implicitFragment) {
        if (implicitFragment != null)
            container.addFragment(implicitFragment);
    }

    public void selectItem(String name, Fragment implicitFragment) {
        // Translates a fragment name into a container index. For the note-edit name, the container
        // returns the index of its parent entry.
        selectItem(container.getFragmentPosition(name), implicitFragment);
    }

    public void selectItem(int position, Fragment implicitFragment) {
        // Only indices below getFragmentCount() change the selection. Action ids (fragmentCount
        // and above) leave currentSelectedPosition as it was and recheck the old row. The drawer
        // closes in both cases.
        if (position < container.getFragmentCount()) {
            currentSelectedPosition = position;
            addItem(implicitFragment);
            if (drawerListView != null)
                drawerListView.setItemChecked(position < container.getDrawerNameArray().length ? position : -1, true);
        } else {
            if (drawerListView != null)
                drawerListView.setItemChecked(currentSelectedPosition < container.getDrawerNameArray().length ? currentSelectedPosition : -1, true);
        }
        if (drawerLayout != null)
            drawerLayout.closeDrawer(fragmentContainerView);
    }

    private void internalSelectItem(int position, boolean userAction) {
        // Updates selection and closes the drawer first, then dispatches on the id. Example: with
        // 7 fragments, id 7 opens About, 8 logs out, 9 closes the app, and 0 to 6 open a screen.
        selectItem(position, null);
        int fragmentCount = container.getFragmentCount();
        if (activityCallbacks != null) {
            if (position == fragmentCount)
                activityCallbacks.onShowAboutDialog();
            else if (position == fragmentCount + 1)
                Operations.getInstance().logout(false, null);
            else if (position == fragmentCount + 2)
                activityCallbacks.onCloseApplication();
            else
                activityCallbacks.onNavigationDrawerItemSelected(position, userAction, null);
        }
    }

    /**
     * Callbacks interface that all activities using this fragment must implement.
     */
    public interface NavigationDrawerCallbacks {
        public void onShowAboutDialog();
        public void onCloseApplication();
        public void onNavigationDrawerItemSelected(int position, boolean userAction, Integer recordId);
        public void onShowNewUser(BaseUser physicalUser, Integer orgId);
        public void onShowPreviousFragment();
        public int onGetFragmentPosition(int titleId);
        public void onCheckPermissions(boolean allowable);
        public void onSynchronizeTask();
    }

    public class NavigationFragmentContainer extends FragmentContainer<Fragment> {

        /**
         * Built with the outer fragment's getString, which needs an attached fragment; the
         * container is created in onCreate, where that holds.
         */
        private FragmentEncapsulator noteEdit = new FragmentEncapsulator(NoteEditFragment.class, NotesFragment.class, getString(R.string.new_note));

        @Override
        public void addFragment(Fragment fragment) {
            // The first NoteEditFragment added fills the noteEdit slot instead of the list. Any
            // later one, or any other class, goes to the normal list.
            if (!noteEdit.isInstantiated() && noteEdit.getPrototype().equals(fragment.getClass())) {
                noteEdit.setFragment(fragment);
            } else {
                super.addFragment(fragment);
            }
        }

        @Override
        public int getFragmentPosition(String fragmentName) {
            // The note-edit name has no list entry of its own, so it resolves to the index of the
            // first list entry that noteEdit.isParent accepts. If none matches, as when Statuses
            // replaced Notes, the base lookup is used.
            if (noteEdit.getName().equals(fragmentName)) {
                for (int index = 0; index < fragmentList.size(); index++)
                    if (noteEdit.isParent(fragmentList.get(index).getPrototype())) {
                        return index;
                    }
            }
            return super.getFragmentPosition(fragmentName);
        }

        public Fragment getNoteEditFragment() {
            return noteEdit.getFragment();
        }
        public String getNoteEditName() {
            return noteEdit.getName();
        }
    }
    private class NavigationDrawerAdapter extends FontSizeAdapter<String> {
        /**
         * Both counts are captured once at construction, so ids from getItemId do not follow
         * fragments added later.
         */
        private int fragmentCount;
        private int nameArrayLength;
        private int drawablePadding;

        public NavigationDrawerAdapter(NavigationFragmentContainer container, Context context, int resource, int textViewResourceId, String[] objects) {
            super(context, resource, textViewResourceId, objects);
            fragmentCount = container.getFragmentCount();
            nameArrayLength = container.getDrawerNameArray().length;
            // 7.5 dp converted to pixels and truncated; at density 2.0 this gives 15 px.
            drawablePadding = (int) (context.getResources().getDisplayMetrics().density * 7.5f);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView v = (TextView) super.getView(position, convertView, parent);
            setIcon(v);
            return v;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            TextView v = (TextView) super.getDropDownView(position, convertView, parent);
            setIcon(v);
            return v;
        }

        @Override
        public long getItemId(int position) {
            // Rows past the drawer names are shifted over the drawer-hidden fragments. Example: 3
            // drawer names and 7 fragments make row 3 (About) id 3 + 4 = 7.
            return position >= nameArrayLength ? position + (fragmentCount - nameArrayLength) : position;
        }

        public void setIcon(TextView v) {
            v.setCompoundDrawablePadding(drawablePadding);
            // Icons are chosen by comparing the row's displayed text with each title string in
            // turn, so the first matching branch wins if two titles share text. A row that matches
            // no title keeps the drawable already on the view.
            if (getString(R.string.title_section_menu).contentEquals(v.getText()))
                v.setCompoundDrawablesWithIntrinsicBounds(R.drawable.menu_main, 0, 0, 0);
            else if (getString(R.string.title_section_map).contentEquals(v.getText()))
                v.setCompoundDrawablesWithIntrinsicBounds(R.drawable.menu_map, 0, 0, 0);
            else if (getString(R.string.title_section_alarms).contentEquals(v.getText()))
                v.setCompoundDrawablesWithIntrinsicBounds(R.drawable.menu_alarms, 0, 0, 0);
            else if (getString(R.string.title_section_chat_messages).contentEquals(v.getText()))
                v.setCompoundDrawablesWithIntrinsicBounds(R.drawable.menu_chat_messages, 0, 0, 0);
            else if (getString(R.string.title_section_notes).contentEquals(v.getText()))
                v.setCompoundDrawablesWithIntrinsicBounds(R.drawable.menu_notes, 0, 0, 0);
            else if (getString(R.string.title_section_notifications).contentEquals(v.getText()))
                v.setCompoundDrawablesWithIntrinsicBounds(R.drawable.menu_notifications, 0, 0, 0);
            else if (getString(R.string.title_section_statuses).contentEquals(v.getText()))
                v.setCompoundDrawablesWithIntrinsicBounds(R.drawable.menu_statuses, 0, 0, 0);
            else if (getString(R.string.title_section_gps_info).contentEquals(v.getText()))
                v.setCompoundDrawablesWithIntrinsicBounds(R.drawable.menu_gps, 0, 0, 0);
            else if (getString(R.string.title_section_settings).contentEquals(v.getText()))
                v.setCompoundDrawablesWithIntrinsicBounds(R.drawable.menu_settings, 0, 0, 0);
            else if (getString(R.string.title_section_admin).contentEquals(v.getText()))
                v.setCompoundDrawablesWithIntrinsicBounds(R.drawable.menu_admin, 0, 0, 0);
            else if (getString(R.string.action_about).contentEquals(v.getText()))
                v.setCompoundDrawablesWithIntrinsicBounds(R.drawable.menu_about, 0, 0, 0);
            else if (getString(R.string.action_logout).contentEquals(v.getText()))
                v.setCompoundDrawablesWithIntrinsicBounds(R.drawable.menu_logout, 0, 0, 0);
            else if (getString(R.string.action_close).contentEquals(v.getText()))
                v.setCompoundDrawablesWithIntrinsicBounds(R.drawable.menu_close, 0, 0, 0);
        }
    }
}
