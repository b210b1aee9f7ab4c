/*
 * Drives log-in through LoginActivity against the server AppTest starts, then checks what follows:
 * the main menu and current user on success, the error text on failure, the fragment each drawer
 * row opens, log-out, and a setting's path into TerminalService. Each test starts from the fresh
 * host AppTest builds, so users and screens don't carry over between tests.
 */
package pl.net.cylator.eremiza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;

import org.junit.Test;

import pl.net.cylator.eremiza.framework.Operations;
import pl.net.cylator.eremiza.service.TerminalService;
import pl.net.cylator.eremiza.service.ipc.ServiceConfiguration;
import pl.net.cylator.eremiza.settings.SettingsFragment;

public class LoginTest extends AppTest {

    /**
     * Reads the text LoginActivity shows in its error field; an empty string means no error has
     * been shown yet.
     */
    private static String error(LoginActivity activity) {
        return ((TextView) activity.findViewById(R.id.textViewError)).getText().toString();
    }

    @Test
    public void logsInAndReachesTheMainMenu() {
        MainActivity main = logIn("strazak", "strazak1");
        assertTrue(shown(main) instanceof MainMenuFragment);
        assertEquals("strazak", Operations.getInstance().getCurrentUser().getLogin());
    }

    @Test
    public void wrongPasswordAndEmptyFieldShowTheirErrors() {
        // An empty password is rejected before any request is made, so the message is already
        // there when typeLogin returns.
        assertEquals("Błąd! Proszę podać login i hasło!", error(typeLogin("strazak", "")));

        LoginActivity activity = typeLogin("strazak", "zle");
        // A wrong password needs the server's answer, so the error only appears after background
        // work; the test waits until the field is non-empty.
        waitFor(() -> !error(activity).isEmpty());
        assertEquals("Błąd! Nieprawidłowy login lub hasło!", error(activity));
        assertEquals(null, shadowOf(activity).peekNextStartedActivity());
    }

    @Test
    public void eachDrawerItemOpensItsFragmentAndLogoutReturnsToLogin() {
        MainActivity main = logIn("strazak", "strazak1");
        ListView drawer = main.findViewById(R.id.listViewDrawer);
        Class<?>[] expected = {MainMenuFragment.class, NotesFragment.class, NotificationsFragment.class, SettingsFragment.class};
        for (int i = 0; i < expected.length; i++) {
            // Rows 0 to 3 are clicked with the adapter's own row views, and each click must leave
            // its fragment in the container.
            drawer.performItemClick(drawer.getAdapter().getView(i, null, drawer), i, drawer.getAdapter().getItemId(i));
            assertEquals(expected[i], shown(main).getClass());
        }

        // Log-out is the second-to-last drawer row; it must start LoginActivity, finish
        // MainActivity and clear the current user.
        int logout = drawer.getAdapter().getCount() - 2;
        drawer.performItemClick(null, logout, drawer.getAdapter().getItemId(logout));
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(main.isFinishing());
        assertEquals(null, Operations.getInstance().getCurrentUser());
    }

    @Test
    public void aChangedSettingReachesTheServiceConfiguration() throws Exception {
        MainActivity main = logIn("strazak", "strazak1");
        ListView drawer = main.findViewById(R.id.listViewDrawer);
        drawer.performItemClick(null, 3, drawer.getAdapter().getItemId(3));
        Fragment settings = shown(main);
        assertTrue(settings instanceof SettingsFragment);

        // The preference is written directly, and the new interval reaches the service's private
        // config asynchronously, so that field is polled by reflection until it reads 7.
        prefs.edit().putInt(app.getString(R.string.LOCALIZE_INTERVAL_SETTING), 7).commit();
        Field config = TerminalService.class.getDeclaredField("config");
        config.setAccessible(true);
        waitFor(() -> {
            try {
                return ((ServiceConfiguration) config.get(service.get())).getLocalizeInterval() == 7;
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
    }
}
