/*
 * Signs a user in with a login and a SHA-256 password hash by running BackgroundLoginTask.
 * onCreate skips the form entirely when Operations already has a current user and is started.
 * Otherwise it shows the form, and if the local database holds a stored user, it starts a login at
 * once with that user's saved values. A button press validates the fields, hashes the password and
 * enters the same login path. That path opens MainActivity on OK and shows an error text on any
 * other outcome.
 */
package pl.net.cylator.eremiza;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import pl.net.cylator.eremiza.framework.ApiGetResponse;
import pl.net.cylator.eremiza.framework.ApiSendStatus;
import pl.net.cylator.eremiza.framework.DatabaseAdapter;
import pl.net.cylator.eremiza.framework.Operations;
import pl.net.cylator.eremiza.framework.Utils;
import pl.net.cylator.eremiza.model.User;
import pl.net.cylator.eremiza.model.enums.BsisKind;
import pl.net.cylator.eremiza.model.enums.Permission;
import pl.net.cylator.eremiza.service.BackgroundLoginTask;

/**
 * Logowanie użytkownika. Zalogowany użytkownik przechodzi od razu do głównej aktywności
 * wraz z parametrami, z którymi uruchomiono logowanie (np. z powiadomienia).
 */
public class LoginActivity extends AppCompatActivity {

    private EditText editTextLogin;
    private EditText editTextPassword;
    private Button buttonLogin;
    private TextView textViewError;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Returning before setContentView leaves the login views uninflated and their fields null,
        // so login() must not be reached on this path.
        if (Operations.getInstance().getCurrentUser() != null && Operations.getInstance().isStarted()) {
            showMainActivity();
            return;
        }
        setContentView(R.layout.activity_login);
        editTextLogin = (EditText) findViewById(R.id.editTextLogin);
        editTextPassword = (EditText) findViewById(R.id.editTextPassword);
        buttonLogin = (Button) findViewById(R.id.buttonLogin);
        textViewError = (TextView) findViewById(R.id.textViewError);
        buttonLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the login is trimmed; the password is hashed exactly as typed, including
                // any surrounding spaces.
                String login = editTextLogin.getText().toString().trim();
                String password = editTextPassword.getText().toString();
                if (Utils.isStringNullOrEmpty(login) || Utils.isStringNullOrEmpty(password)) {
                    textViewError.setText("Błąd! Proszę podać login i hasło!");
                } else {
                    // The positional parameters must follow the same order as the stored-user call
                    // below: login, password hash, the org id and two bsis ids, the vehicle flag
                    // and the SHOW_DESCRIPTION flag. Here the ids are null and both flags false.
                    login(login, hashPassword(password), null, null, null, false, false);
                }
            }
        });

        // The value from getPasswordHash is passed as is, without going through hashPassword, so
        // it takes the place of the hash computed for a manual login.
        User user = new DatabaseAdapter(this).getCurrentUser();
        if (user != null) {
            editTextLogin.setText(user.getLogin());
            // The user's BsisKind and permission are turned into two booleans, matching the last
            // two positions used by the manual login.
            login(user.getLogin(), user.getPasswordHash(), user.getCcOrgId(), user.getBsisId(), user.getBsisOuId(),
                    user.getBsisKind() == BsisKind.VEHICLE, user.hasPermission(Permission.SHOW_DESCRIPTION));
        }
    }

    /**
     * The button stays disabled while the task runs so a second login cannot start. onPostExecute
     * re-enables it whatever the result.
     */
    private void login(Object... params) {
        buttonLogin.setEnabled(false);
        textViewError.setText("");
        new BackgroundLoginTask(this, PreferenceManager.getDefaultSharedPreferences(this), true, false) {
            @Override
            protected void onPostExecute(ApiGetResponse response) {
                super.onPostExecute(response);
                buttonLogin.setEnabled(true);
                if (response != null && response.getResult() == ApiSendStatus.OK) {
                    showMainActivity();
                } else {
                    // A null response, or one without an error text, falls back to the generic
                    // wrong-credentials message.
                    textViewError.setText(response != null && response.getError() != null ? response.getError()
                            : "Błąd! Nieprawidłowy login lub hasło!");
                }
            }
        }.execute(params);
    }

    private void showMainActivity() {
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        // CLEAR_TOP removes activities above an existing MainActivity, and finish() removes this
        // screen, so Back does not return to the login form. The extras of the Intent that started
        // the login are copied over.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtras(getIntent());
        startActivity(intent);
        finish();
    }

    /**
     * Skrót hasła wysyłany w nagłówku JWT: SHA-256 zapisany szesnastkowo.
     */
    private static String hashPassword(String password) {
        try {
            StringBuilder hash = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8))) {
                // Each digest byte becomes two lowercase hex digits: byte -1 (0xff) gives "ff" and
                // 10 gives "0a". The 32-byte SHA-256 digest therefore yields a 64-character
                // string.
                hash.append(String.format("%02x", b));
            }
            return hash.toString();
        } catch (Exception e) {
            // The checked exception from MessageDigest is wrapped unchecked, so callers need no
            // handler.
            throw new IllegalStateException(e);
        }
    }
}
