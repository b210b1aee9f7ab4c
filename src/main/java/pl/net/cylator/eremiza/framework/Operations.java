/*
 * Ties the UI, the bound terminal service, the REST API, the local database and an optional
 * navigation service bound through AutomapaApiV2 into one process-wide object. Callers get the
 * single instance and load the configuration and user with setUp or login. They then call start,
 * which binds the services and launches the background sender thread; close or logout undo this.
 * Reads go straight to the API through getDataFromApiSync. Writes either block in
 * sendDataToApiSync or are queued as datagrams for the sender thread. Results reach the UI through
 * typed listeners held in one EventListenerList, and every thread shares the fields for the
 * current user, location and service binder.
 */
package pl.net.cylator.eremiza.framework;

import android.app.Activity;
import android.app.Fragment;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Pair;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.mapsforge.map.layer.cache.TileCache;

import pl.galnovex.common.api.AutomapaApiV2;
import pl.galnovex.common.api.AutomapaApiV2Callback;
import pl.galnovex.common.api.model.ApiVersionInfo;
import pl.galnovex.common.api.model.GeoPoint;
import pl.galnovex.common.api.model.ResultStatus;
import pl.galnovex.common.api.model.RoadInfo;
import pl.galnovex.common.api.model.RoadParameters;
import pl.galnovex.common.api.model.RoadPoint;
import pl.galnovex.common.api.model.RoadSave;
import pl.galnovex.common.api.model.VersionInfo;
import pl.net.cylator.eremiza.LoginActivity;
import pl.net.cylator.eremiza.R;
import pl.net.cylator.eremiza.events.ConnectionStateChangedEventObject;
import pl.net.cylator.eremiza.events.ExceptionEventObject;
import pl.net.cylator.eremiza.events.GpxRecordingChangedEventObject;
import pl.net.cylator.eremiza.events.IConnectionStateChangedListener;
import pl.net.cylator.eremiza.events.IExceptionOccuredListener;
import pl.net.cylator.eremiza.events.IGpxRecordingChangedListener;
import pl.net.cylator.eremiza.events.ILocationReceivedListener;
import pl.net.cylator.eremiza.events.IMediaEntryChangedListener;
import pl.net.cylator.eremiza.events.IShowTextListener;
import pl.net.cylator.eremiza.events.IStatusSentListener;
import pl.net.cylator.eremiza.events.ISyncMessageReceivedListener;
import pl.net.cylator.eremiza.events.LocationEventObject;
import pl.net.cylator.eremiza.events.MediaEntryEventObject;
import pl.net.cylator.eremiza.events.ShowTextEventObject;
import pl.net.cylator.eremiza.events.StatusEventObject;
import pl.net.cylator.eremiza.events.SyncMessageEventObject;
import pl.net.cylator.eremiza.map.GeocoderCylator;
import pl.net.cylator.eremiza.model.Adm;
import pl.net.cylator.eremiza.model.Alarm;
import pl.net.cylator.eremiza.model.AlarmedPerson;
import pl.net.cylator.eremiza.model.BaseUser;
import pl.net.cylator.eremiza.model.Bsis;
import pl.net.cylator.eremiza.model.CatalogValue;
import pl.net.cylator.eremiza.model.ChatMessage;
import pl.net.cylator.eremiza.model.GeoPos;
import pl.net.cylator.eremiza.model.Gps;
import pl.net.cylator.eremiza.model.MediaEntry;
import pl.net.cylator.eremiza.model.Note;
import pl.net.cylator.eremiza.model.Status;
import pl.net.cylator.eremiza.model.SyncMessage;
import pl.net.cylator.eremiza.model.User;
import pl.net.cylator.eremiza.model.enums.AlarmKind;
import pl.net.cylator.eremiza.model.enums.AlarmNotificationStatus;
import pl.net.cylator.eremiza.model.enums.BsisKind;
import pl.net.cylator.eremiza.model.enums.CatalogKind;
import pl.net.cylator.eremiza.model.enums.NoteStatus;
import pl.net.cylator.eremiza.model.enums.Permission;
import pl.net.cylator.eremiza.model.enums.StatusEvent;
import pl.net.cylator.eremiza.model.enums.StatusState;
import pl.net.cylator.eremiza.model.enums.SyncKind;
import pl.net.cylator.eremiza.service.TerminalService;
import pl.net.cylator.eremiza.service.ipc.ITerminalService;
import pl.net.cylator.eremiza.service.ipc.ITerminalServiceCallback;
import pl.net.cylator.eremiza.service.ipc.ServiceConfiguration;

/**
 * Centrum dowodzenia operacjami programu.
 * <p/>
 * Używane do prezentacji danych oraz wysyłania danych do API.
 *
 * Wykorzystuje wzorzec projektowy obserwator.
 */
public class Operations
{
	/**
	 * Lazily created singleton; every caller, including the nested listeners and the broadcast
	 * receiver, works against this one instance.
	 */
	private static Operations instance;

	private Operations()
	{
	}

	public static Operations getInstance()
	{
		if (instance == null) instance = new Operations();
		return instance;
	}

	/**
	 * Read by the sender thread on every loop pass. It starts true, so isStarted reports false
	 * until start runs, and close sets it back to end the loop.
	 */
	private volatile boolean shouldStop = true;
	/**
	 * Outgoing requests queued by sendDataToApiAsync and taken one at a time by SenderMethod.
	 * close empties it, so nothing queued in one session is sent after it.
	 */
	private LinkedBlockingQueue<Datagram> datagramQueue = new LinkedBlockingQueue<Datagram>();

	//region Fields

		private Activity mainActivity;
		/**
		 * Application context kept between start and close. Most database and preference code
		 * returns early or does nothing while it is null.
		 */
		private Context mainContext;
		/**
		 * Handler on the main looper, used to post sync notifications 500 ms later. It is null
		 * after a full close or logout, and then notifications are delivered on the calling
		 * thread.
		 */
		private Handler mainHandler;
		private NotificationManager notificationManager;
		private User currentUser;
		/**
		 * Configuration given before the terminal service was bound. onServiceConnected applies it
		 * with restart set to true and then clears it.
		 */
		private ServiceConfiguration pendingConfig;
		/**
		 * Alarm to show, with its manual-sync flag, when synchronizeAlarms ran before the service
		 * binder was available.
		 */
		private Pair<Alarm, Boolean> pendingAlarm;
		/**
		 * Latest device position. start fills it from cached fixes, setCurrentLocation and the
		 * service GPS callback update it, and status, alarm and navigation code read it.
		 */
		private Location currentLocation;
		/**
		 * Id of the media entry the service last reported as processed.
		 */
		private Long currentProcessedMediaId;
		private boolean connected;
		/**
		 * Destination of the most recent navigation request. onInit reads it to build the route,
		 * and isNaviWithDirectionsRunning treats null as no navigation in progress.
		 */
		private GeoPos previousGeoPos;
		private LocationManager locationManager;
		/**
		 * When true, failures raise exception events with details; when false, most failures only
		 * produce a short text event.
		 */
		private boolean showErrors;
		/**
		 * Base URL that every request path is appended to, and the file server address, kept with
		 * a trailing slash by synchronizeFileDbAddress.
		 */
		private String apiPath, fileDbAddress;
		private Thread senderThread;
		private EventListenerList listenerList = new EventListenerList();
		/**
		 * Binder to the terminal service. It is null until onServiceConnected and again after
		 * close or disconnection, and every service wrapper checks it first.
		 */
		private ITerminalService serviceInterface;
		/**
		 * Volatile because the navigation thread sets these flags and binder callbacks read them.
		 * exists becomes true once a callback is registered, running records whether navigation
		 * was already up, and started keeps onInit from building the route twice.
		 */
		private volatile boolean automapaExists, automapaRunning, automapaStarted;
		private AutomapaApiV2 automapaInterface;
		/**
		 * Monitor on which sendAlarm waits for an accurate fix and which handleNewGpsData notifies
		 * when one arrives.
		 */
		private final Object alarmWaitObject = new Object();
		private final List<TileCache> mapTileCaches = new ArrayList<TileCache>();
		/**
		 * Same pattern as the Gson date format in getDataFromApiSync, so dates sent in queries and
		 * parsed from send responses match what the API returns.
		 */
		private SimpleDateFormat jsonDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.getDefault());

	//endregion

	//region Public properties

		public Location getCurrentLocation() { return this.currentLocation; }

		public void setCurrentLocation(Location currentLocation)
		{
			// A null argument never replaces the stored location, and a fix with the same
			// timestamp as the stored one is ignored, so repeated delivery of one fix keeps the
			// original object.
			if (currentLocation != null)
			{
				if (this.currentLocation == null)
					this.currentLocation = currentLocation;
				else if (currentLocation.getTime() != this.currentLocation.getTime())
					this.currentLocation = currentLocation;
			}
			// Listeners are notified on every call. They get the stored location, or null when
			// null was passed, together with the service reporting state, which is 0 while
			// unbound.
			onLocationReceived(new LocationEventObject(this,
				currentLocation == null ? null : this.currentLocation, getLocationReportingState()));
		}

		public User getCurrentUser() { return currentUser; }

		public List<TileCache> getMapTileCaches() { return mapTileCaches; }

		public boolean isStarted() { return !shouldStop; }

		public boolean isConnected() { return connected; }

		public boolean isFileDbConfigured() { return !Utils.isStringNullOrEmpty(fileDbAddress); }

		public Long getCurrentProcessedMediaId() { return currentProcessedMediaId; }

	//endregion

	/**
	 * Metoda używana przy logowaniu.
	 * @param configuration Wstępna konfiguracja.
	 * @param restartService Czy usługa ma być ponownie uruchomiona z nową konfiguracją?
	 */
	public void setUp(ServiceConfiguration configuration, boolean restartService)
	{
		// Delegates with no context, so only the configuration fields and the service are updated.
		setUp(null, configuration, restartService);
	}

	/**
	 * Metoda używana przy logowaniu.
	 * @param mainContext Kontekst aplikacji do zapisania jako kontekst główny.
	 * @param configuration Wstępna konfiguracja.
	 * @param restartService Czy usługa ma być ponownie uruchomiona z nową konfiguracją?
	 */
	public void setUp(Context mainContext, ServiceConfiguration configuration, boolean restartService)
	{
		// A null context keeps the previous context and handler, so login and preference changes
		// can reconfigure without replacing them.
		if (mainContext != null)
		{
			this.mainContext = mainContext;
			mainHandler = new Handler(this.mainContext.getMainLooper());
		}
		if (configuration != null)
		{
			apiPath = configuration.getApiPath();
			showErrors = configuration.getShowErrors();
			fileDbAddress = configuration.getFileDbAddress();
			// Before the service is bound the configuration is parked in pendingConfig.
			// restartService is not kept in that case, because onServiceConnected always
			// configures with restart.
			if (serviceInterface != null)
			{
				try
				{
					serviceInterface.configure(configuration, restartService);
				}
				catch (Exception e)
				{
					Utils.log(e, "Błąd przesyłania konfiguracji usługi: ");
					if (showErrors)
						onExceptionOccured(new ExceptionEventObject(this, e, "Błąd przesyłania konfiguracji usługi: "));
					else
						onShowText(new ShowTextEventObject(this, "Błąd przesyłania konfiguracji usługi"));
				}
			}
			else
				this.pendingConfig = configuration;
		}
	}

	/**
	 * Przekazuje usłudze konfigurację z bieżących ustawień i zalogowanego użytkownika.
	 * @param preferences Ustawienia programu.
	 * @param resources Zasoby z nazwami ustawień.
	 */
	public void setUpFromPreferences(SharedPreferences preferences, Resources resources)
	{
		// Needs the logged-in user, because the login, password hash and bsis identifiers all come
		// from it; the service is not restarted for these updates.
		if (currentUser == null) return;
		setUp(Utils.createConfig(preferences, resources, currentUser.getLogin(), currentUser.getPasswordHash(),
				currentUser.getCcOrgId(), currentUser.getBsisId(), currentUser.getBsisOuId(),
				currentUser.getBsisKind() == BsisKind.VEHICLE, currentUser.hasPermission(Permission.SHOW_DESCRIPTION)), false);
	}

	/**
	 * Ustawia aktualną główną aktywność.
	 * @param mainActivity Aktualna aktywność.
	 */
	public void setMainActivity(Activity mainActivity) { this.mainActivity = mainActivity; }

	/**
	 * Uruchomienie operacji rozpoczynających pracę programu.
	 * @param mainActivity Aktywność główna programu.
	 */
	public void start(Activity mainActivity)
	{
		// The activity is kept for logout, which starts the login screen from it; the rest of
		// start uses only the application context.
		this.mainActivity = mainActivity;
		start(this.mainActivity.getApplicationContext());
	}

	/**
	 * Uruchomienie operacji rozpoczynających pracę programu.
	 * @param mainContext Kontekst aplikacji.
	 */
	public void start(Context mainContext)
	{
		// Cleared first so the sender thread created below does not exit on its first check.
		shouldStop = false;
		this.mainContext = mainContext;
		mainHandler = new Handler(this.mainContext.getMainLooper());
		// Connection state is sampled once here; later changes arrive through the broadcast
		// receiver registered at the end.
		connected = Connectivity.isConnected(this.mainContext);
		locationManager = (LocationManager)this.mainContext.getSystemService(Context.LOCATION_SERVICE);
		notificationManager = (NotificationManager)this.mainContext.getSystemService(Context.NOTIFICATION_SERVICE);
		// Only one sender thread is kept; a later start reuses the existing one while the field is
		// set.
		if (senderThread == null)
		{
			senderThread = new Thread(new SenderMethod());
			senderThread.start();
		}
		final Intent serviceIntent = new Intent(this.mainContext, TerminalService.class);
		// From Android O a service started from the background must be a foreground service, hence
		// the version check.
		if (!TerminalService.isRunning())
		{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
				this.mainContext.startForegroundService(serviceIntent);
			else
				this.mainContext.startService(serviceIntent);
		}

		// Binding completes asynchronously in serviceConnection. serviceInterface is therefore
		// still null when start returns, and calls made right after start take their unbound path.
		if (serviceInterface == null)
			this.mainContext.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);

		if (automapaInterface == null)
		{
			try
			{
				// Binding uses an explicit package. A failure is logged and leaves the interface
				// null, so navigation falls back to Google Maps.
				final Intent automapaIntent = new Intent("pl.galnovex.automapa.API_V2");
				automapaIntent.setPackage("pl.galnovex.automapa");
				this.mainContext.bindService(automapaIntent, automapaConnection, Context.BIND_AUTO_CREATE);
			}
			catch (Exception e)
			{
				Utils.log(e);
				this.automapaInterface = null;
			}
		}

		// Seeds currentLocation from cached fixes only when fine location permission is granted,
		// because getLastKnownLocation needs it.
		if (ContextCompat.checkSelfPermission(this.mainContext, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
		{
			final List<String> providers = locationManager.getAllProviders();
			// Sorting by provider name gives a fixed order of providers, so the choice between
			// fixes with close timestamps does not vary between runs.
			Collections.sort(providers);
			Location lastLocation;
			for(String provider : providers)
			{
				lastLocation = locationManager.getLastKnownLocation(provider);
				if (lastLocation != null)
				{
					// toDays truncates, so a fix 7 days and 23 hours old is still used while one 8
					// days old is skipped. The absolute value also drops fixes stamped more than a
					// week in the future.
					if (TimeUnit.MILLISECONDS.toDays(Math.abs(lastLocation.getTime() - System.currentTimeMillis())) > 7)
						continue;
					// The first usable fix is taken. A later provider replaces it only when its
					// fix is more than 180 seconds newer, so a fix 2 minutes newer leaves the
					// earlier one.
					if (currentLocation == null)
						currentLocation = lastLocation;
					else if (lastLocation.getTime() - currentLocation.getTime() > 180 * 1000)
						currentLocation = lastLocation;
				}
			}
		}

		// Registered on each start; close unregisters it and only logs the error when it was not
		// registered.
		this.mainContext.registerReceiver(networkStateBroadcastReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	/**
	 * Zamknięcie operacji programu.
	 * @param fullClose Czy pełne zamknięcie (wszystkie obiekty zniszczone)?
	 */
	public void close(boolean fullClose)
	{
		// Set first so the sender thread stops taking datagrams before the binder and context are
		// released.
		shouldStop = true;

		if (mainContext != null)
		{
			try
			{
				mainContext.unregisterReceiver(networkStateBroadcastReceiver);
			}
			catch (Exception e)
			{
				Utils.log(e);
			}
		}

		// The status button and GPX recording are handled before unbinding, because both go
		// through serviceInterface, which is cleared below.
		dismissStatusButton();

		// Only state 1 triggers a stop, and the track is saved.
		if (getGpxRecordingState() == 1)
			stopGpxRecording(true);

		if (serviceInterface != null)
		{
			try
			{
				// The callback is unregistered before unbinding so the service stops calling into
				// this instance.
				serviceInterface.unregisterCallback(serviceCallback);
			}
			catch (Exception e)
			{
				Utils.log(e);
			}
			try
			{
				if (mainContext != null)
					mainContext.unbindService(serviceConnection);
			}
			catch (Exception ignored)
			{
			}
			finally
			{
				// Cleared in finally, so a failed unbind still leaves the wrappers on their
				// unbound path.
				serviceInterface = null;
			}
		}

		if (automapaInterface != null)
		{
			try
			{
				automapaInterface.unregisterCallback();
				automapaInterface.close();
			}
			catch (Exception e)
			{
				Utils.log(e);
			}
		}
		// Unbinding is attempted even when no interface arrived, because binding may have been
		// requested without a connection ever completing. An exception for an unknown binding is
		// ignored.
		try
		{
			if (mainContext != null)
				mainContext.unbindService(automapaConnection);
		}
		catch (Exception ignored)
		{
		}
		finally
		{
			automapaInterface = null;
		}
		if (senderThread != null)
		{
			try
			{
				// Gives the sender up to one second to finish its current request, then interrupts
				// it to end any sleep or poll.
				senderThread.join(1000);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			senderThread.interrupt();
			senderThread = null;
		}

		// Tile caches registered by map screens are destroyed and forgotten, so a later session
		// starts with none.
		for (final TileCache cache : mapTileCaches)
		{
			cache.destroy();
		}
		mapTileCaches.clear();

		// Pending statuses of this user are removed from the database, matching the datagram queue
		// being emptied just after.
		if (currentUser != null && mainContext != null)
			new DatabaseAdapter(mainContext).clearPendingStatuses(currentUser.getBsisId());

		datagramQueue.clear();

		// A partial close keeps the user, context and activity for the caller, as logout needs.
		if (fullClose)
		{
			currentUser = null;
			mainContext = null;
			mainActivity = null;
			mainHandler = null;
		}
	}

	/**
	 * Wylogowuje użytkownika z programu.
	 * @param deleteData Czy dane mają zostać wymazane?
	 * @param addExtras Bundle, który ma zostać dodany do intencji uruchamiającej aktywność logowania.
	 */
	public void logout(Boolean deleteData, Intent addExtras)
	{
		// A partial close keeps mainContext and currentUser, which the next steps need to stop the
		// service and update the stored user.
		close(false);
		if (mainContext != null)
		{
			mainContext.stopService(new Intent(mainContext, TerminalService.class));
			// A null deleteData leaves the stored user untouched. true erases the user's data, and
			// false only marks the user logged out.
			if (currentUser != null && deleteData != null)
			{
				if (deleteData)
					new DatabaseAdapter(mainContext).clearUser(currentUser.getId());
				else
					new DatabaseAdapter(mainContext).logoutUser(currentUser.getId());
			}
		}
		currentUser = null;
		// From an activity the login screen replaces it. Starting from a bare context needs the
		// new-task flag.
		if (mainActivity != null)
		{
			final Intent intent = new Intent(mainActivity, LoginActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			if (addExtras != null)
				intent.putExtras(addExtras);
			mainActivity.startActivity(intent);
			mainActivity.finish();
		}
		else if (mainContext != null)
		{
			final Intent intent = new Intent(mainContext, LoginActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			if (addExtras != null)
				intent.putExtras(addExtras);
			mainContext.startActivity(intent);
		}
		// References are dropped only after the login screen has been started from them.
		mainContext = null;
		mainActivity = null;
		mainHandler = null;
	}

	/**
	 * Pobiera użytkownika z serwera API.
	 * Używana w czasie logowania.
	 */
	public ApiGetResponse login(SharedPreferences preferences, String login, String passwordHash)
	{
		// Connectivity is checked once. An online attempt that ends with NETWORK_ERROR also falls
		// through to the offline path below.
		final boolean isConnected = Connectivity.isConnected(mainContext);
		boolean success = false;
		final ApiGetResponse response = new ApiGetResponse();
		final DatabaseAdapter db = new DatabaseAdapter(mainContext);
		if (isConnected)
		{
			// Uses the credential overload because currentUser is not set yet, and response
			// receives the result.
			currentUser = getDataFromApiSync("User/GetUser", "", new TypeToken<User>(){}, login, passwordHash, response);
			if (currentUser != null)
			{
				currentUser.setLoggedIn(true);
				currentUser.setPasswordHash(passwordHash);
			}
			success = response.getResult() == ApiSendStatus.OK;
		}
		// Offline fallback: a stored user is accepted only when its password hash matches exactly.
		// success is then true only when that user was not already marked logged in, and this
		// decides below whether it is saved again.
		if (!isConnected || response.getResult() == ApiSendStatus.NETWORK_ERROR)
		{
			currentUser = null;
			final User storedUser = db.getUser(login);
			if (storedUser != null)
			{
				if (passwordHash.equals(storedUser.getPasswordHash()))
				{
					currentUser = storedUser;
					success = !storedUser.getLoggedIn();
					currentUser.setLoggedIn(true);
				}
			}
			else
				if (response.getResult() != ApiSendStatus.NETWORK_ERROR)
					return new ApiGetResponse(ApiSendStatus.NETWORK_ERROR, "Błąd! Brak połączenia z API!");
		}
		// With no user resolved, the reason is picked in this order. A network failure returns the
		// filled response, a precondition failure returns a message about the device date, time
		// and time zone, and anything else is reported as a wrong login or password.
		if (currentUser == null)
		{
			if (response.getResult() == ApiSendStatus.NETWORK_ERROR)
				return response;
			if (response.getResult() == ApiSendStatus.API_PRECON_FAILED)
				return new ApiGetResponse(ApiSendStatus.API_PRECON_FAILED, "Błąd! Proszę ustawić poprawną datę i godzinę oraz strefę czasową!");
			return new ApiGetResponse(ApiSendStatus.API_ERROR, "Błąd! Nieprawidłowy login lub hasło!");
		}
		else
		{
			// A resolved user is still rejected when unauthorized, without mobile access or with a
			// disabled organisation. Each case removes the local copy, so a later offline login
			// cannot succeed with it.
			if (!currentUser.getAuthorized())
			{
				db.clearUser(currentUser.getId());
				return new ApiGetResponse(ApiSendStatus.API_ERROR, "Uwaga! Użytkownik nie został jeszcze zautoryzowany!");
			}
			if (!currentUser.getMobileAccess())
			{
				db.clearUser(currentUser.getId());
				return new ApiGetResponse(ApiSendStatus.API_ERROR, "Uwaga! Użytkownik nie posiada dostępu mobilnego!");
			}
			if (!currentUser.getOrgEnabled())
			{
				db.clearUser(currentUser.getId());
				return new ApiGetResponse(ApiSendStatus.API_ERROR, "Uwaga! Konto jednostki " +
						currentUser.getOrgName() + " w systemie e-Remiza jest nieaktywne. " +
						"Aby korzystać z systemu, należy skontaktować się z producentem w celu ponownej rejestracji!");
			}
		}

		// Only a successful login is written to the database.
		if (success) db.saveUser(currentUser);
		// The service is reconfigured with restart so it runs under the new user. Without a
		// context no configuration can be built, and the call reports a network error even though
		// currentUser stays set.
		if (mainContext != null)
		{
			setUp(Utils.createConfig(preferences, mainContext.getResources(),
					currentUser.getLogin(), currentUser.getPasswordHash(), currentUser.getCcOrgId(),
					currentUser.getBsisId(), currentUser.getBsisOuId(),
					currentUser.getBsisKind() == BsisKind.VEHICLE,
					currentUser.hasPermission(Permission.SHOW_DESCRIPTION)), true);
			return new ApiGetResponse(ApiSendStatus.OK);
		}
		return new ApiGetResponse(ApiSendStatus.NETWORK_ERROR, "Błąd! Brak połączenia z API!");
	}

	/**
	 * Pobiera listę ADM z serwera API, która jest aktualna od ostatniej modyfikacji wprowadzonej do lokalnej bazy.
	 */
	public List<Adm> getAdmList(Date lastSynchronized)
	{
		// Without a last-sync date the full list is requested; with one, only entries modified
		// after it.
		String path = "Synchronization/GetAdmList";
		try
		{
			// The date is formatted with a Z offset such as +0100, whose plus sign must be
			// URL-encoded or the server would read it as a space.
			path += lastSynchronized != null ? "?lastModified=" + URLEncoder.encode(jsonDateFormat.format(lastSynchronized), "UTF-8") : "";
		}
		catch (UnsupportedEncodingException e)
		{
			Utils.log(e);
		}
		return getDataFromApiSync(path, "Błąd pobierania listy ADM", new TypeToken<ArrayList<Adm>>(){});
	}

	/**
	 * Pobiera listę alarmów jednostki, do której należy aktualny użytkownik.
	 */
	public List<Alarm> getAlarmList(int count, int offset)
	{
		// Returns an empty list without a user. Otherwise it relies on getDataFromApiSync, which
		// also yields an empty list when offline or on failure.
		if (currentUser == null) return new ArrayList<>();
		return getDataFromApiSync("Alarm/GetAlarmList?ouId=" + currentUser.getBsisOuId() +
					"&count=" + count + "&offset=" + offset, "Błąd pobierania listy alarmów", new TypeToken<ArrayList<Alarm>>(){});
	}

	/**
	 * Pobiera listę powiadomień o alarmach przesłanych do jednostki użytkownika.
	 */
	public List<Alarm> getCcNotificationList(int count, int offset)
	{
		if (currentUser == null) return new ArrayList<>();
		return getDataFromApiSync("Commune/GetNotificationList?orgId=" + currentUser.getCcOrgId() +
				"&ouId=" + currentUser.getBsisOuId() + "&count=" + count + "&offset=" + offset,
				"Błąd pobierania listy powiadomień", new TypeToken<ArrayList<Alarm>>(){});
	}

	/**
	 * Pobiera listę zaalarmowanych osób dla podanego alarmu.
	 */
	public List<AlarmedPerson> getAlarmedPersonList(long alarmId) {
		// Has no user check of its own, but getDataFromApiSync still skips the request and returns
		// an empty list when there are no credentials.
		return getDataFromApiSync("Alarm/GetAlarmedPersonList?alarmId=" + alarmId,
				"Błąd pobierania listy zaalarmowanych osób", new TypeToken<ArrayList<AlarmedPerson>>(){});
	}

	/**
	 * Pobiera listę notatek.
	 */
	public List<Note> getNoteList(int count, int offset)
	{
		if (currentUser == null) return new ArrayList<>();
		return getDataFromApiSync("Note/GetNoteList?bsisId=" + currentUser.getBsisId() +
					"&count=" + count + "&offset=" + offset, "Błąd pobierania listy notatek", new TypeToken<ArrayList<Note>>(){});
	}

	/**
	 * Pobiera listę wiadomosci.
	 */
	public List<ChatMessage> getChatMessageList(int count, int offset)
	{
		if (currentUser == null) return new ArrayList<>();
		return getDataFromApiSync("ChatMessage/GetChatMessageList?ouId=" + currentUser.getBsisOuId() +
				"&count=" + count + "&offset=" + offset, "Błąd pobierania listy wiadomości", new TypeToken<ArrayList<ChatMessage>>(){});
	}

	/**
	 * Pobiera listę osób i pojazdów.
	 */
	public List<Bsis> getSimpleBsisList(BsisKind bsisKind)
	{
		if (currentUser == null) return new ArrayList<>();
		return getDataFromApiSync("Bsis/GetSimpleBsisList?ouId=" + currentUser.getBsisOuId() +
					"&kind=" + bsisKind.getNumber(), "Błąd pobierania listy elementów BSIS", new TypeToken<ArrayList<Bsis>>(){});
	}

	/**
	 * Pobiera listę niezautoryzowanych użytkowników.
	 */
	public List<BaseUser> getUnauthorizedUserList(ApiGetResponse response)
	{
		// response, when given, receives the outcome, so callers can tell an empty list from a
		// failed request.
		return getDataFromApiSync("User/GetUnauthorizedUserList", "Błąd pobierania listy użytkowników", new TypeToken<ArrayList<BaseUser>>(){}, response);
	}

	/**
	 * Pobiera listę elementów katalogu, który jest aktualny od ostatniej modyfikacji wprowadzonej do lokalnej bazy.
	 */
	public List<CatalogValue> getCatalogValueList(CatalogKind kind, Date lastSynchronized)
	{
		// Same incremental scheme as getAdmList, joined with an ampersand because kind already
		// opens the query.
		if (currentUser == null) return new ArrayList<>();
		String path = "Synchronization/GetCatalogValueList?kind=" + kind.getNumber();
		try
		{
			path += lastSynchronized != null ? "&lastModified=" + URLEncoder.encode(jsonDateFormat.format(lastSynchronized), "UTF-8") : "";
		}
		catch (UnsupportedEncodingException e)
		{
			Utils.log(e);
		}
		return getDataFromApiSync(path, "Błąd pobierania katalogu " + kind, new TypeToken<ArrayList<CatalogValue>>(){});
	}

	/**
	 * Pobiera listę pozycji SiS w promieniu `distance` od aktualnej pozycji,
	 * opcjonalnie ograniczoną do wskazanego rodzaju SiS.
	 */
	public ArrayList<Gps> getSisPosList(int distance, BsisKind kind, ApiGetResponse response)
	{
		// Without a user or a known position an empty list is returned and response is left
		// untouched.
		if (currentUser == null || currentLocation == null)
			return new ArrayList<>();
		String path;
		// Users tied to a commune centre query by their organisation id; others use the terminal
		// endpoint with only distance and position. A null kind adds no kind filter.
		if (currentUser.getCcOrgId() != null)
		{
			path = "Commune/GetSisPosList?orgId=" + currentUser.getCcOrgId() +
					"&distance=" + distance + "&longitude=" + currentLocation.getLongitude() +
					"&latitude=" + currentLocation.getLatitude();
		}
		else
		{
			path = "Terminal/GetSisPosList?distance=" + distance +
					"&longitude=" + currentLocation.getLongitude() +
					"&latitude=" + currentLocation.getLatitude();
		}
		if (kind != null)
			path += "&kind=" + kind.getNumber();
		return getDataFromApiSync(path, "Błąd pobierania lokalizacji SiS", new TypeToken<ArrayList<Gps>>() {}, response);
	}

	/**
	 * Synchronizuje adres serwera FileDB.
	 */
	public void synchronizeFileDbAddress()
	{
		// Uses the same JWT header as API calls; the raw text body is taken as the address.
		if (currentUser == null || mainContext == null) return;
		final HttpConnection httpConnection = new HttpConnection();
		try
		{
			httpConnection.open(apiPath + "Terminal/GetFileDbAddress", HttpConnection.RequestMethod.GET);
			httpConnection.setHeader("Content-Type", "text/plain");
			httpConnection.setHeader("JWT", Utils.createJwtHeader(currentUser.getLogin(), currentUser.getPasswordHash()));
			if (!httpConnection.execute())
			{
				throw new NetworkException("Status code = " + httpConnection.getResponseCode() + ". " + httpConnection.getResponse(),
						httpConnection.getResponseCode());
			}
			final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mainContext);
			fileDbAddress = httpConnection.getResponse();
			// A trailing slash is added when missing, so files becomes files/ and paths can be
			// appended directly. An empty body is stored as it is.
			if (!Utils.isStringNullOrEmpty(fileDbAddress))
				fileDbAddress = fileDbAddress.endsWith("/") ? fileDbAddress : fileDbAddress + "/";
			// commit writes synchronously, so setUpFromPreferences on the next line reads the new
			// address.
			preferences.edit().putString(mainContext.getString(R.string.FILE_DB_ADDRESS_SETTING), fileDbAddress).commit();
			// Adres trafia też do konfiguracji usługi, która wysyła multimedia
			setUpFromPreferences(preferences, mainContext.getResources());
		}
		catch (Exception e)
		{
			// Exceptions that are not HTTP failures count as 503 for this check, so they are
			// reported.
			int statusCode = e instanceof NetworkException ? ((NetworkException) e).getStatusCode() : HttpURLConnection.HTTP_UNAVAILABLE;
			// 405 (method not allowed) nie jest zgłaszany
			if (statusCode != HttpURLConnection.HTTP_BAD_METHOD)
			{
				Utils.log(e, "Błąd pobierania adresu FileDB: ");
				if (showErrors)
					onExceptionOccured(new ExceptionEventObject(this, e, "Błąd pobierania adresu serwera FileDB: "));
				else
					onShowText(new ShowTextEventObject(this, "Błąd pobierania adresu serwera FileDB"));
			}
		}
		finally
		{
			httpConnection.close();
		}
	}

	/**
	 * Synchronizuje katalogi z bazą danych.
	 */
	public void synchronizeCatalogs()
	{
		// Message templates and ADM entries are fetched incrementally from the latest modification
		// dates already stored. Each item is saved separately, so one bad record does not stop the
		// rest.
		if (mainContext == null) return;
		// Zapisywanie do lokalnej bazy szablonów wiadomości
		final DatabaseAdapter database = new DatabaseAdapter(mainContext);
		for (CatalogValue catalogValue : getInstance().getCatalogValueList(CatalogKind.CHAT_MESSAGE_TEMPLATE, database.getLastCatalogValueModified(CatalogKind.CHAT_MESSAGE_TEMPLATE)))
		{
			try
			{
				database.saveCatalogValue(catalogValue);
			}
			catch (Exception e)
			{
				Utils.log(e);
			}
		}
		// Zapisywanie do lokalnej bazy ADM
		for (Adm adm : getInstance().getAdmList(database.getLastAdmModified()))
		{
			try
			{
				database.saveAdm(adm);
			}
			catch (Exception e)
			{
				Utils.log(e);
			}
		}
	}

	/**
	 * Synchronizuje alarmy z bazą danych.
	 */
	public synchronized void synchronizeAlarms(boolean manualSync)
	{
		if (currentUser == null || mainContext == null) return;
		final DatabaseAdapter database = new DatabaseAdapter(mainContext);
		AlarmNotificationStatus status = null;
		Alarm notifiedAlarm = null;
		// Takes the 9 newest alarms. Each is handled in its own try block, so a failure skips only
		// that alarm.
		for (Alarm alarm : getAlarmList(9, 0))
		{
			try
			{
				if (alarm.isValid())
				{
					final boolean persisted = database.isAlarmPersisted(alarm);
					// An alarm is notifiable when none was chosen yet in this pass and it is not
					// deleted, not from this user's own bsis, not expired and not stored. At most
					// one alarm per pass qualifies: the first in the list.
					final boolean notifiable = notifiedAlarm == null && !alarm.isDeleted() && (alarm.getBsisId() == null || alarm.getBsisId() != currentUser.getBsisId()) && System.currentTimeMillis() < alarm.getExpiration().getTime() && !persisted;
					// A stored alarm keeps its saved travel time. A new notifiable one gets a
					// travel time from the geocoder when both its position and the device position
					// are known.
					if (persisted)
						alarm.setTimeCost(database.getAlarmTimeCost(alarm.getId()));
					else if (notifiable && alarm.getLatLong() != null && currentLocation != null)
					{
						try
						{
							alarm.setTimeCost(new GeocoderCylator(currentUser).getTimeCost(alarm.getLatitude(), alarm.getLongitude(), currentLocation.getLatitude(), currentLocation.getLongitude()));
						}
						catch (Exception e)
						{
							Utils.log(e);
						}
					}
					// Vehicles never get an alarm shown. Manual sync only remembers the status the
					// server reported. Automatic sync turns a NOTIFIED alarm into CONFIRMED
					// locally and raises delivered and confirmed by one each.
					if (notifiable && currentUser.getBsisKind() != BsisKind.VEHICLE)
					{
						if (manualSync)
							status = alarm.getStatus();
						else
						{
							if (alarm.getStatus() == AlarmNotificationStatus.NOTIFIED)
							{
								alarm.setDelivered(alarm.getDelivered() + 1);
								alarm.setConfirmed(alarm.getConfirmed() + 1);
								alarm.setStatus(AlarmNotificationStatus.CONFIRMED);
							}
						}
					}
					database.saveAlarm(alarm);
					// New alarms and those still NOTIFIED get a DELIVERED status queued to the
					// API. With manualSync the response later updates the alarm and emits a sync
					// message.
					if (!persisted || alarm.getStatus() == AlarmNotificationStatus.NOTIFIED)
						sendAlarmStatusAsync(alarm, AlarmNotificationStatus.DELIVERED, manualSync);
					// Wybór pierwszego nowego alarmu do pokazania
					if (notifiable && currentUser.getBsisKind() != BsisKind.VEHICLE)
						notifiedAlarm = alarm;
				}
			}
			catch (Exception e)
			{
				Utils.log(e);
			}
		}
		// Pokazanie aktualnego alarmu
		if (notifiedAlarm != null && (!manualSync || status == AlarmNotificationStatus.NOTIFIED))
		{
			if (serviceInterface != null)
			{
				try
				{
					serviceInterface.showOngoingAlarm(notifiedAlarm, manualSync);
				}
				catch (Exception e)
				{
					Utils.log(e, "Błąd pokazywania nowego alarmu: ");
					if (showErrors)
						onExceptionOccured(new ExceptionEventObject(this, e, "Błąd pokazywania nowego alarmu: "));
					else
						onShowText(new ShowTextEventObject(this, "Błąd pokazywania nowego alarmu"));
				}
			}
			else
				pendingAlarm = new Pair<>(notifiedAlarm, manualSync);
		}

		// The ALARM sync message is posted 500 ms later on the main thread when a handler exists,
		// otherwise delivered at once on the calling thread.
		if (mainHandler != null)
			mainHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					onSyncMessageReceived(new SyncMessageEventObject(Operations.this, new SyncMessage(SyncKind.ALARM)));
				}
			}, 500);
		else onSyncMessageReceived(new SyncMessageEventObject(Operations.this, new SyncMessage(SyncKind.ALARM)));
	}

	/**
	 * Synchronizuje powiadomienia z OSP.
	 */
	public synchronized void synchronizeCcNotifications()
	{
		// Only users tied to a commune centre have such notifications. The 5 newest are stored as
		// delivered alarms under the user's own bsis.
		if (currentUser == null || currentUser.getCcOrgId() == null || mainContext == null) return;
		final DatabaseAdapter database = new DatabaseAdapter(mainContext);
		for (Alarm ccNotification : getCcNotificationList(5, 0))
		{
			try
			{
				if (ccNotification.isValid())
				{
					ccNotification.setStatus(AlarmNotificationStatus.DELIVERED);
					ccNotification.setBsisId(currentUser.getBsisId());
					database.saveAlarm(ccNotification);
				}
			}
			catch (Exception e)
			{
				Utils.log(e);
			}
		}
	}

	/**
	 * Synchronizuje notatki z bazą danych.
	 */
	public synchronized void synchronizeNotes()
	{
		// synchronized, so concurrent calls run one at a time. Locally changed notes are sent
		// first through sendNote without restamping, then the 10 newest notes are downloaded.
		if (currentUser == null || mainContext == null) return;
		final DatabaseAdapter database = new DatabaseAdapter(mainContext);

		// Aktualizacja notatek ze zmienionym statusem
		for (Note note : database.getNoteToSynchronizeList(currentUser.getBsisId()))
			sendNote(note, false);

		// Pobieranie paczki notatek z API
		for (Note note : getNoteList(10, 0))
		{
			try
			{
				if (note.isValid())
				{
					// The local id looked up for the remote id is set before saving, and the note
					// is marked SENT because it came from the server.
					note.setId(database.getNoteId(note.getRemizaId()));
					note.setStatus(NoteStatus.SENT);
					database.saveNote(note);
				}
			}
			catch (Exception e)
			{
				Utils.log(e);
			}
		}
		if (mainHandler != null)
			mainHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					onSyncMessageReceived(new SyncMessageEventObject(Operations.this, new SyncMessage(SyncKind.NOTE)));
				}
			}, 500);
		else onSyncMessageReceived(new SyncMessageEventObject(Operations.this, new SyncMessage(SyncKind.NOTE)));
	}

	/**
	 * Synchronizuje wiadomości z bazą danych.
	 */
	public synchronized void synchronizeChatMessages()
	{
		if (currentUser == null || mainContext == null) return;
		final DatabaseAdapter database = new DatabaseAdapter(mainContext);

		// Aktualizacja wiadomości ze zmienionym statusem
		for (ChatMessage message : database.getChatMessageToSynchronizeList(currentUser.getBsisId()))
			sendChatMessage(message, false);

		// Pobieranie paczki wiadomości z API
		for (ChatMessage message : getChatMessageList(10, 0))
		{
			try
			{
				if (message.isValid())
				{
					// As with notes, but the read flag is taken from the stored copy, so
					// downloading does not reset a message the user has already read.
					message.setId(database.getChatMessageId(message.getRemizaId()));
					message.setRead(database.isChatMessageRead(message.getId()));
					message.setStatus(NoteStatus.SENT);
					database.saveChatMessage(message);
				}
			}
			catch (Exception e)
			{
				Utils.log(e);
			}
		}
		if (mainHandler != null)
			mainHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					onSyncMessageReceived(new SyncMessageEventObject(Operations.this, new SyncMessage(SyncKind.CHAT_MESSAGE)));
				}
			}, 500);
		else onSyncMessageReceived(new SyncMessageEventObject(Operations.this, new SyncMessage(SyncKind.CHAT_MESSAGE)));
	}

	/**
	 * Usuwa notyfikację systemową.
	 * @param notificationId Id notyfikacji.
	 */
	public void clearNotification(int notificationId)
	{
		// Does nothing before start has obtained the notification manager.
		if (notificationManager != null)
		{
			notificationManager.cancel(notificationId);
		}
	}

	/**
	 * Usuwa notyfikację systemową.
	 * @param tag String zawierający tag dla niektórych SDK
	 * @param notificationId Id notyfikacji.
	 */
	public void clearNotification(String tag, int notificationId)
	{
		if (notificationManager != null)
		{
			notificationManager.cancel(tag, notificationId);
		}
	}

	/**
	 * Synchronizuje dane adminstracyjne z bazą danych.
	 */
	public synchronized void synchronizeAdmin()
	{
		if (currentUser == null || mainContext == null) return;

		// With null passed, a failed request and an empty list both give false to the warning
		// flag.
		final List<BaseUser> usersToAuthorize = getUnauthorizedUserList(null);
		if (mainContext != null)
		{
			PreferenceManager.
					getDefaultSharedPreferences(mainContext).
					edit().putBoolean(mainContext.getString(R.string.ADMIN_WARNING_SETTING), usersToAuthorize != null && usersToAuthorize.size() > 0).
					commit();
		}
		if (mainHandler != null)
			mainHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					onSyncMessageReceived(new SyncMessageEventObject(Operations.this, new SyncMessage(SyncKind.NEW_USER)));
				}
			}, 500);
		else onSyncMessageReceived(new SyncMessageEventObject(Operations.this, new SyncMessage(SyncKind.NEW_USER)));
	}

	/**
	 * Zwraca ustawioną metodę śledzenia pozycji.
	 */
	public int getLocationReportingState()
	{
		// Returns 0 when the service is not bound or the call fails; setCurrentLocation passes
		// this value on to listeners.
		if (serviceInterface != null)
		{
			try
			{
				return serviceInterface.getLocationReportingState();
			}
			catch (Exception e)
			{
				Utils.log(e, "Błąd pobierania stanu funkcji raportowania pozycji: ");
				if (showErrors)
					onExceptionOccured(new ExceptionEventObject(this, e, "Błąd pobierania stanu funkcji raportowania pozycji: "));
				else
					onShowText(new ShowTextEventObject(this, "Błąd pobierania stanu funkcji raportowania pozycji"));
			}
		}
		return 0;
	}

	/**
	 * Ustawia metodę śledzenia pozycji.
	 * @param mode Jeden z trybów śledzenia pozycji.
	 * @param interval Wymagany interwał czasowy pomiędzy kolejnymi rejestracjami pozycji przez system.
	 * @param distance Wymagany interwał dystansowy pomiędzy kolejnymi rejestracjami pozycji przez system.
	 */
	public void setLocationReporting(int mode, int interval, int distance)
	{
		if (serviceInterface != null)
		{
			try
			{
				serviceInterface.setLocationReporting(mode, interval, distance);
			}
			catch (Exception e)
			{
				Utils.log(e, "Błąd zmiany funkcji raportowania pozycji: ");
				if (showErrors)
					onExceptionOccured(new ExceptionEventObject(this, e, "Błąd zmiany funkcji raportowania pozycji: "));
				else
					onShowText(new ShowTextEventObject(this, "Błąd zmiany funkcji raportowania pozycji"));
			}
		}
	}

	/**
	 * Asks the service to restore the reporting mode that was in effect before the last change;
	 * sendAlarm pairs this with setLocationReporting around its wait for a fix.
	 */
	public void setPrevLocationReporting()
	{
		if (serviceInterface != null)
		{
			try
			{
				serviceInterface.setPrevLocationReporting();
			}
			catch (Exception e)
			{
				Utils.log(e, "Błąd zmiany funkcji raportowania pozycji: ");
				if (showErrors)
					onExceptionOccured(new ExceptionEventObject(this, e, "Błąd zmiany funkcji raportowania pozycji: "));
				else
					onShowText(new ShowTextEventObject(this, "Błąd zmiany funkcji raportowania pozycji"));
			}
		}
	}

	/**
	 * Zwraca bieżącą trasę GPX.
	 */
	public List<GeoPos> getGpxRecording()
	{
		// null means no service or a failed call, not an empty track.
		if (serviceInterface != null)
		{
			try
			{
				return serviceInterface.getGpxRecording();
			}
			catch (Exception e)
			{
				Utils.log(e, "Błąd pobierania aktualnej trasy GPX: ");
				if (showErrors)
					onExceptionOccured(new ExceptionEventObject(this, e, "Błąd pobierania aktualnej trasy GPX: "));
				else
					onShowText(new ShowTextEventObject(this, "Błąd pobierania aktualnej trasy GPX"));
			}
		}
		return null;
	}

	/**
	 * Zwraca stan rejestracji trasy GPX.
	 */
	public int getGpxRecordingState()
	{
		if (serviceInterface != null)
		{
			try
			{
				// close compares this value with 1 to decide whether a recording must be stopped.
				return serviceInterface.getGpxRecordingState();
			}
			catch (Exception e)
			{
				Utils.log(e, "Błąd pobierania stanu nagrywania trasy GPX: ");
				if (showErrors)
					onExceptionOccured(new ExceptionEventObject(this, e, "Błąd pobierania stanu nagrywania trasy GPX: "));
				else
					onShowText(new ShowTextEventObject(this, "Błąd pobierania stanu nagrywania trasy GPX"));
			}
		}
		return 0;
	}

	/**
	 * Uruchamia rejestrację trasy GPX.
	 */
	public void startGpxRecording(boolean append)
	{
		if (serviceInterface != null)
		{
			try
			{
				serviceInterface.startGpxRecording(append);
			}
			catch (Exception e)
			{
				Utils.log(e, "Błąd włączania nagrywania trasy GPX: ");
				if (showErrors)
					onExceptionOccured(new ExceptionEventObject(this, e, "Błąd włączania nagrywania trasy GPX: "));
				else
					onShowText(new ShowTextEventObject(this, "Błąd włączania nagrywania trasy GPX"));
			}
			// Runs only while bound, and fires even when the remote call threw. The event has
			// state 1, with distance 0 for a fresh track and null when appending.
			onGpxRecordingStateChanged(new GpxRecordingChangedEventObject(this, 1, append ? null : 0F));
		}
	}

	/**
	 * Zatrzymuje rejestrację trasy GPX.
	 */
	public void stopGpxRecording(boolean saveGpx)
	{
		if (serviceInterface != null)
		{
			try
			{
				serviceInterface.stopGpxRecording(saveGpx);
			}
			catch (Exception e)
			{
				Utils.log(e, "Błąd wyłączania nagrywania trasy GPX: ");
				if (showErrors)
					onExceptionOccured(new ExceptionEventObject(this, e, "Błąd wyłączania nagrywania trasy GPX: "));
				else
					onShowText(new ShowTextEventObject(this, "Błąd wyłączania nagrywania trasy GPX"));
			}
			// Saving reports state 0 with distance 0; stopping without saving reports state 2 with
			// no distance.
			onGpxRecordingStateChanged(new GpxRecordingChangedEventObject(this, saveGpx ? 0 : 2, saveGpx ? 0F : null));
		}
	}

	/**
	 * Zwraca czy uruchomiony jest program nawigacyjny.
	 * @param skipGoogleMaps Czy pominąć sprawdzanie programu Mapy Google (<b>true</b>)?
	 */
	public boolean isNaviWithDirectionsRunning(boolean skipGoogleMaps)
	{
		// Google Maps counts only when it is not skipped and no AutomapaApiV2 binder is bound. The
		// bound app counts only while a destination is held in previousGeoPos.
		return (!skipGoogleMaps && automapaInterface == null && Utils.isGoogleMapsRunning(mainContext)) ||
				(automapaInterface != null && previousGeoPos != null && Utils.isAutomapaRunning(mainContext));
	}

	/**
	 * Uruchamia nawigację do wskazanego poprzez GeoPos położenia i z wyznaczeniem trasy przejazdu.
	 *
	 * @param refFragment Fragment, wzgledem którego odbywa się uruchomienie aplikacji.
	 * @param location Obiekt GeoPos reprezentujący punkt docelowy.
	 * @return Czy udało się uruchomić program nawigacyjny?
	 */
	public boolean navigateWithDirections(final Fragment refFragment, final GeoPos location, boolean requestLocation)
	{
		// The checks run in order. Disabled GPS opens the settings dialog with request code 9001,
		// then a missing device position and a missing destination each show a long toast. All
		// three return false without starting anything.
		if (requestLocation && !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
		{
			Utils.showDialogGpsDisabled(refFragment, 9001);
			return false;
		}
		else if (currentLocation == null)
		{
			Toast.makeText(refFragment.getActivity(), "Brak lokalizacji.\nProszę spróbować za chwilę",
					Toast.LENGTH_LONG).show();
			return false;
		}
		else if (location == null)
		{
			Toast.makeText(refFragment.getActivity(), "Alarm nie posiada lokalizacji.\nNawigacja jest niemożliwa!",
					Toast.LENGTH_LONG).show();
			return false;
		}
		else
		{
			// Wyznaczenie trasy przejazdu i uruchomienie aplikacji nawigacyjnej
			new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					// When the navigation service was found earlier but its binder is not back
					// yet, the thread waits 500 ms and then polls every 100 ms for up to 25
					// rounds, about 3 seconds in all.
					if (automapaExists && automapaInterface == null)
					{
						try
						{
							Thread.sleep(500);
							int count = 25;
							while (count > 0 && automapaInterface == null)
							{
								Thread.sleep(100);
								--count;
							}
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}
					if (automapaInterface != null)
					{
						try
						{
							// Resets started so onInit builds a route for this destination.
							// init(true) is called only when navigation was not already running,
							// followed by a one-second pause before init(false); onInit sets the
							// route points later.
							automapaStarted = false;
							previousGeoPos = location;
							automapaRunning = isNaviWithDirectionsRunning(true);
							if (!automapaRunning && automapaInterface != null)
							{
								automapaInterface.init(true);
								Thread.sleep(1000);
							}
							if (automapaInterface != null)
								automapaInterface.init(false);
						}
						catch (Exception e)
						{
							Utils.log(e);
							if (showErrors)
								onExceptionOccured(new ExceptionEventObject(Operations.this, e, "Błąd uruchamiania programu AutoMapa: "));
							else
								onShowText(new ShowTextEventObject(Operations.this, "Błąd uruchamiania programu AutoMapa"));
						}
					}
					else
					{
						try
						{
							// Fallback: a maps view intent with the destination coordinates and an
							// optional URI-encoded label in parentheses. refFragment must still be
							// attached, because its activity starts the intent.
							final String label = location.getDescription();
							String uriPath = "http://maps.google.com/maps?daddr=" + location.getLatitude() + "," + location.getLongitude();
							if (!Utils.isStringNullOrEmpty(label)) uriPath += " (" + Uri.encode(label) + ")";
							final boolean wasRunning = isNaviWithDirectionsRunning(false);
							final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uriPath));
							intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
							refFragment.getActivity().startActivity(intent);
							// Waits 1.5 s when maps was already running and 3 s otherwise before
							// showing the floating status button over it.
							Thread.sleep(wasRunning ? 1500 : 3000);
							showStatusButton(false);
						}
						catch (Exception e)
						{
							Utils.log(e);
							if (showErrors)
								onExceptionOccured(new ExceptionEventObject(Operations.this, e, "Błąd uruchamiania programu Mapy Google: "));
							else
								onShowText(new ShowTextEventObject(Operations.this, "Błąd uruchamiania programu Mapy Google"));
						}
					}
				}
			}).start();
			// true means only that a launch attempt started on the background thread; its outcome
			// is reported through events.
			return true;
		}
	}

	/**
	 * Pokazuje uruchomioną nawigację i przycisk statusu.
	 * @param showStatusAfter Czy pokazywać przycisk statusu po uruchomieniu nawigacji?
	 */
	public void showNaviWithDirections(final boolean showStatusAfter)
	{
		// The navigation package's launch intent is tried first and the maps package second; with
		// neither installed nothing happens. The sleep below runs on the calling thread.
		try
		{
			// Domyślnie uruchamiana jest Automapa
			Intent intent = mainContext.getPackageManager().getLaunchIntentForPackage("pl.galnovex.automapa");
			// Gdy Automapa nie jest dostępna, wtedy uruchamiane są Mapy Google
			boolean automapa = false;
			if (intent == null)
				intent = mainContext.getPackageManager().getLaunchIntentForPackage("com.google.android.apps.maps");
			else
				automapa = true;
			// Pokazanie nawigacji
			if (intent != null)
			{
				mainContext.startActivity(intent);
				if (showStatusAfter)
				{
					// Waits 1 s when navigation is already running and 2.5 s otherwise before the
					// button is shown.
					Thread.sleep(isNaviWithDirectionsRunning(false) ? 1000 : 2500);
					showStatusButton(automapa);
				}
			}
		}
		catch (Exception e)
		{
			Utils.log(e, "Błąd uruchamiania programu nawigacyjnego: ");
		}
	}

	/**
	 * Wyświetla pływający przycisk statusu.
	 * @param automapa Czy aplikacja nawigacyjna to AutoMapa (<b>true</b>), czy Mapy Google (<b>false</b>)?
	 */
	public void showStatusButton(boolean automapa)
	{
		// Does nothing without a bound service, and call errors are only logged.
		if (serviceInterface != null)
		{
			try
			{
				serviceInterface.showStatusButton(automapa);
			}
			catch (Exception e)
			{
				Utils.log(e, "Błąd pokazywania przycisku statusu: ");
			}
		}
	}

	/**
	 * Chowa pływający przycisk statusu.
	 */
	public void dismissStatusButton()
	{
		if (serviceInterface != null)
		{
			try
			{
				serviceInterface.dismissStatusButton();
			}
			catch (Exception e)
			{
				Utils.log(e, "Błąd ukrywania przycisku statusu: ");
			}
		}
	}

	/**
	 * Dodaje nasłuchiwacz na powstanie wyjątku.
	 * @param listener Obiekt implementujący interfejs {@link IExceptionOccuredListener}, który ma być nasłuchiwaczem.
	 */
	public void addExceptionOccuredListener(IExceptionOccuredListener listener) {
		// Listeners are stored per interface class in one shared list; the fire methods below pick
		// the matching entries.
		listenerList.add(IExceptionOccuredListener.class, listener);
	}

	/**
	 * Usuwa nasłuchiwacz wyjątków.
	 * @param listener Obiekt implementujący interfejs {@link IExceptionOccuredListener}, który ma zostać usunięty.
	 */
	public void removeExceptionOccuredListener(IExceptionOccuredListener listener) {
		listenerList.remove(IExceptionOccuredListener.class, listener);
	}

	/**
	 * Dodaje nasłuchiwacz na wyświetlenie wiadomości.
	 * @param listener Obiekt implementujący interfejs {@link IShowTextListener}, który ma być nasłuchiwaczem.
	 */
	public void addShowTextListener(IShowTextListener listener) {
		listenerList.add(IShowTextListener.class, listener);
	}

	/**
	 * Usuwa nasłuchiwacz wiadomości.
	 * @param listener Obiekt implementujący interfejs {@link IShowTextListener}, który ma zostać usunięty.
	 */
	public void removeShowTextListener(IShowTextListener listener) {
		listenerList.remove(IShowTextListener.class, listener);
	}

	/**
	 * Dodaje nasłuchiwacz na wysłanie nowego statusu.
	 * @param listener Obiekt implementujący interfejs {@link IStatusSentListener}, który ma być nasłuchiwaczem.
	 */
	public void addStatusSentListener(IStatusSentListener listener)
	{
		listenerList.add(IStatusSentListener.class, listener);
	}

	/**
	 * Usuwa nasłuchiwacz statusów.
	 * @param listener Obiekt implementujący interfejs {@link IStatusSentListener}, który ma zostać usunięty.
	 */
	public void removeStatusSentListener(IStatusSentListener listener)
	{
		listenerList.remove(IStatusSentListener.class, listener);
	}

	/**
	 * Dodaje nasłuchiwacz na odebranie nowej lokalizacji.
	 * @param listener Obiekt implementujący interfejs {@link ILocationReceivedListener}, który ma być nasłuchiwaczem.
	 */
	public void addLocationReceivedListener(ILocationReceivedListener listener) {
		listenerList.add(ILocationReceivedListener.class, listener);
	}

	/**
	 * Usuwa nasłuchiwacz lokalizacji.
	 * @param listener Obiekt implementujący interfejs {@link ILocationReceivedListener}, który ma zostać usunięty.
	 */
	public void removeLocationReceivedListener(ILocationReceivedListener listener) {
		listenerList.remove(ILocationReceivedListener.class, listener);
	}

	/**
	 * Dodaje nasłuchiwacz na odebranie nowych informacji.
	 * @param listener Obiekt implementujący interfejs {@link ISyncMessageReceivedListener}, który ma być nasłuchiwaczem.
	 */
	public void addSyncMessageReceivedListener(ISyncMessageReceivedListener listener) {
		listenerList.add(ISyncMessageReceivedListener.class, listener);
	}

	/**
	 * Usuwa nasłuchiwacz informacji.
	 * @param listener Obiekt implementujący interfejs {@link ISyncMessageReceivedListener}, który ma zostać usunięty.
	 */
	public void removeSyncMessageReceivedListener(ISyncMessageReceivedListener listener) {
		listenerList.remove(ISyncMessageReceivedListener.class, listener);
	}

	/**
	 * Dodaje nasłuchiwacz na zmianę stanu połączenia z Internetem.
	 * @param listener Obiekt implementujący interfejs {@link IConnectionStateChangedListener}, który ma być nasłuchiwaczem.
	 */
	public void addConnectionStateChangedListener(IConnectionStateChangedListener listener)
	{
		listenerList.add(IConnectionStateChangedListener.class, listener);
	}

	/**
	 * Usuwa nasłuchiwacz stanów połączen.
	 * @param listener Obiekt implementujący interfejs {@link IConnectionStateChangedListener}, który ma zostać usunięty.
	 */
	public void removeConnectionStateChangedListener(IConnectionStateChangedListener listener)
	{
		listenerList.remove(IConnectionStateChangedListener.class, listener);
	}
	/**
	 * Dodaje nasłuchiwacz na zmianę statusu wiadomości mediowej.
	 * @param listener Obiekt implementujący interfejs {@link IMediaEntryChangedListener}, który ma być nasłuchiwaczem.
	 */
	public void addMediaEntryChangedListener(IMediaEntryChangedListener listener)
	{
		listenerList.add(IMediaEntryChangedListener.class, listener);
	}

	/**
	 * Usuwa nasłuchiwacz wiadomości mediowych.
	 * @param listener Obiekt implementujący interfejs {@link IMediaEntryChangedListener}, który ma zostać usunięty.
	 */
	public void removeMediaEntryChangedListener(IMediaEntryChangedListener listener)
	{
		listenerList.remove(IMediaEntryChangedListener.class, listener);
	}

	/**
	 * Dodaje nasłuchiwacz na zmianę statusu nagrywania trasy GPX.
	 * @param listener Obiekt implementujący interfejs {@link IGpxRecordingChangedListener}, który ma być nasłuchiwaczem.
	 */
	public void addGpxRecordingChangedListener(IGpxRecordingChangedListener listener)
	{
		listenerList.add(IGpxRecordingChangedListener.class, listener);
	}

	/**
	 * Usuwa nasłuchiwacz nagrywania tras GPX.
	 * @param listener Obiekt implementujący interfejs {@link IGpxRecordingChangedListener}, który ma zostać usunięty.
	 */
	public void removeGpxRecordingChangedListener(IGpxRecordingChangedListener listener)
	{
		listenerList.remove(IGpxRecordingChangedListener.class, listener);
	}

	/**
	 * Obsługuje zmianę stanu połączenia z Internetem.
	 * Po odzyskaniu połączenia uruchamia synchronizację danych i wysyła token FCM.
	 */
	public synchronized void setConnectionStateChanged(ConnectionStateChangedEventObject ev)
	{
		// Broadcasts with an unchanged state are ignored, so syncing and listener calls happen
		// only on real transitions.
		if (ev == null || ev.isConnected() == connected) return;
		connected = ev.isConnected();
		if (serviceInterface != null)
		{
			try
			{
				serviceInterface.setConnectionState(connected);
			}
			catch (Exception e)
			{
				Utils.log(e, "Błąd zmiany stanu połączenia: ");
			}
		}
		if (connected && mainContext != null)
		{
			// Sync runs on a new thread because each step makes blocking HTTP calls. Alarms sync
			// in manual mode, notes only for persons, and the admin list only for organisation
			// admins among them.
			new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					if (currentUser != null && currentUser.getCcOrgId() != null)
						Operations.getInstance().synchronizeCcNotifications();
					synchronizeAlarms(true);
					synchronizeChatMessages();
					if (currentUser != null && currentUser.getBsisKind() == BsisKind.PERSON)
					{
						synchronizeNotes();
						if (currentUser != null && currentUser.getOrgAdmin())
							synchronizeAdmin();
					}
				}
			}).start();
			// The current FCM token is sent after every reconnect; an empty token is skipped.
			FirebaseMessaging.getInstance().getToken().addOnSuccessListener(token -> {
				if (!Utils.isStringNullOrEmpty(token))
					sendFcmId(token);
			});
		}
		// Listeners are told about losses as well as gains of connection.
		Object[] listeners = listenerList.getListenerList();
		// Each listener occupies two elements - the first is the listener class
		// and the second is the listener instance
		for (int i = 0; i < listeners.length; i += 2)
		{
			if (listeners[i] == IConnectionStateChangedListener.class)
			{
				((IConnectionStateChangedListener) listeners[i + 1]).onConnectionStateChanged(ev);
			}
		}
	}

	/**
	 * Czyści lokalną bazę z wszystkich statusów.
	 */
	public void clearStatuses()
	{
		// Database statuses are removed, and listeners get an OK event with no status so they can
		// refresh.
		if (currentUser == null || mainContext == null) return;
		new DatabaseAdapter(mainContext).clearStatuses(currentUser.getBsisId());
		onStatusSent(new StatusEventObject(this, null, ApiSendStatus.OK));
	}

	/**
	 * Zmienia status użytkownika dla BSIS.
	 * @param name Nazwa nowego statusu.
	 */
	public void sendStatus(StatusEvent name)
	{
		// Stamped with the current time.
		sendStatus(name, Calendar.getInstance().getTime());
	}

	public void sendStatus(StatusEvent name, Date modified)
	{
		// The status is written as PENDING before sending so it shows at once. The processed
		// listener later saves it again as SET or ERROR with the same bsis, event and time.
		if (currentUser == null) return;
		final Status status = new Status();
		status.setAquireTime(modified);
		status.setStatusEvent(name);
		status.setState(StatusState.PENDING);
		// Pobieram lokalną bazę danych i zapisuję status do lokalnej bazy
		final DatabaseAdapter database = new DatabaseAdapter(mainContext);
		database.saveStatus(currentUser.getBsisId(),
				status.getStatusEvent(), status.getAquireTime(), status.getState());
		// Zapisanie współrzędnych GPS dla statusu
		if (isLocationAccurate())
		{
			// Coordinates are attached only when the fix passes Utils.isLocationAccurate. Accuracy
			// is truncated to whole metres when present.
			status.setLatitude(currentLocation.getLatitude());
			status.setLongitude(currentLocation.getLongitude());
			status.setAccuracy(currentLocation.hasAccuracy() ? (int)currentLocation.getAccuracy() : null);
		}
		// Wysłanie statusu do API
		sendDataToApiAsync(status, "Terminal/CreateStatus", HttpConnection.RequestMethod.PUT,
				"Pomyślnie wysłano status \"" + name + "\"", "Błąd wysyłania statusu \"" + name + "\"", new StatusProcessedListener(status, currentUser));
	}

	/**
	 * Blocking: it performs HTTP and may wait up to 15 seconds for a fix, so it has to run off the
	 * main thread.
	 */
	public ApiSendStatus sendAlarm(Alarm alarm, boolean manualSync)
	{
		if (currentUser == null)
			return ApiSendStatus.NETWORK_ERROR;
		// The alarm is stamped with the current time and the sender's bsis, name and unit.
		alarm.setAquired(Calendar.getInstance().getTime());
		alarm.setBsisId(currentUser.getBsisId());
		alarm.setBsisName(currentUser.getBsisName());
		alarm.setOuId(currentUser.getBsisOuId());
		// Test gotowości nie jest uzupełniany o aktualną pozycję
		if (alarm.getKind() != AlarmKind.COMBAT_TEST && (alarm.getLatitude() == null || alarm.getLongitude() == null))
		{
			// With no accurate fix, GPS enabled and the localize setting on, reporting switches to
			// mode 3 with interval 20 and distance 0. The thread then waits up to 15 s for
			// handleNewGpsData to signal an accurate fix. The previous mode is restored afterwards
			// unless it already was 3.
			boolean accurate = isLocationAccurate();
			if (!accurate && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) &&
					PreferenceManager.getDefaultSharedPreferences(mainContext).getBoolean(mainContext.getString(R.string.LOCALIZE_SETTING), true))
			{
				int reportingState = Operations.getInstance().getLocationReportingState();
				if (reportingState != 3)
					setLocationReporting(3, 20, 0);
				try
				{
					synchronized (alarmWaitObject)
					{
						alarmWaitObject.wait(15000);
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				accurate = isLocationAccurate();
				if (reportingState != 3)
					setPrevLocationReporting();
			}
			if (accurate)
			{
				alarm.setLatitude(currentLocation.getLatitude());
				alarm.setLongitude(currentLocation.getLongitude());
			}
		}

		// With a position, the first reverse-geocoded address fills the administrative code,
		// locality, street and address point. Feature names of one character or less are dropped.
		if (alarm.getLatitude() != null && alarm.getLongitude() != null)
		{
			final GeocoderCylator geocoder = new GeocoderCylator(currentUser);
			try
			{
				List<Address> addresses = geocoder.getFromLocation(alarm.getLatitude(), alarm.getLongitude(), 300);
				if (addresses != null && addresses.size() > 0)
				{
					String admTeryt = addresses.get(0).getFeatureName();
					admTeryt = admTeryt == null || admTeryt.length() <= 1 ? null : admTeryt;
					alarm.setAdmTeryt(admTeryt);
					alarm.setLocality(addresses.get(0).getSubLocality());
					alarm.setStreet(addresses.get(0).getThoroughfare());
					alarm.setAddrPoint(addresses.get(0).getPremises());
				}
			}
			catch (Exception e)
			{
				Utils.log(e);
			}
			// Travel time is computed from the device position to the alarm position, when the
			// device position is known.
			if (currentLocation != null)
			{
				try
				{
					alarm.setTimeCost(geocoder.getTimeCost(alarm.getLatitude(), alarm.getLongitude(), currentLocation.getLatitude(), currentLocation.getLongitude()));
				}
				catch (Exception e)
				{
					Utils.log(e);
				}
			}
		}

		final Datagram datagram = new Datagram(HttpConnection.RequestMethod.PUT, apiPath + "Alarm/Create", alarm,
				"Pomyślnie utworzono " + (alarm.getKind() != AlarmKind.COMBAT_TEST ? "alarm" : "test gotowości"), "");
		final ApiSendResponse response = sendDataToApiSync(datagram);
		ApiSendStatus result = response.getSendStatus();
		// A success answer without an id in its JSON is treated as an API error, because the alarm
		// could not be linked to a server record.
		if (result == ApiSendStatus.OK && (response.getResponseJson() == null || !response.getResponseJson().has("id")))
			result = ApiSendStatus.API_ERROR;

		// Gdy poprawnie wysłano alarm, dostanie i przetworzenie odpowiedzi z API może się udać, ale i nie
		if (result == ApiSendStatus.OK)
		{
			// Each response field is read separately with its own fallback. id becomes null,
			// delivered 0, recVerNo the local value plus one, modified the current time and
			// expiration that time plus 5 minutes; an alarm sent at 12:00 with no expiration
			// returned expires at 12:05.
			try
			{
				alarm.setId(response.getResponseJson().getLong("id"));
			}
			catch (Exception e)
			{
				alarm.setId(null);
			}
			try
			{
				alarm.setDelivered(response.getResponseJson().getInt("notified"));
			}
			catch (Exception e)
			{
				alarm.setDelivered(0);
			}
			try
			{
				alarm.setRecVerNo(response.getResponseJson().getLong("recVerNo"));
			}
			catch (Exception e)
			{
				alarm.setRecVerNo(alarm.getRecVerNo() + 1);
			}
			Calendar calendar = Calendar.getInstance();
			try
			{
				alarm.setModified(jsonDateFormat.parse(response.getResponseJson().getString("modified")));
			}
			catch (Exception e)
			{
				alarm.setModified(calendar.getTime());
			}
			try
			{
				alarm.setExpiration(jsonDateFormat.parse(response.getResponseJson().getString("expiration")));
			}
			catch (Exception e)
			{
				calendar.add(Calendar.MINUTE, 5);
				alarm.setExpiration(calendar.getTime());
			}
			try
			{
				new DatabaseAdapter(mainContext).saveAlarm(alarm);
			}
			catch (Exception e)
			{
				Utils.log(e);
			}
			// Only manual sends emit a sync message for the created alarm.
			if (manualSync)
				onSyncMessageReceived(new SyncMessageEventObject(this, new SyncMessage(alarm)));
		}
		return result;
	}

	/**
	 * Wysyła nowy status dla alarmu do API.
	 */
	public void sendAlarmStatusAsync(final Alarm alarm, AlarmNotificationStatus status, boolean manualSync)
	{
		// Queued rather than sent, with the position added only when accurate. Without manualSync
		// no listener is attached and the response is discarded.
		if (currentUser == null) return;
		String path = "Alarm/Status?bsisId=" + currentUser.getBsisId() +
				"&alarmId=" + alarm.getId() + "&status=" + status.getNumber();
		if (isLocationAccurate())
			path += "&latitude=" + currentLocation.getLatitude() + "&longitude=" + currentLocation.getLongitude();
		sendDataToApiAsync(null, path, HttpConnection.RequestMethod.POST, "",
				"Błąd wysłyłania statusu " + (alarm.getKind() != AlarmKind.COMBAT_TEST ? "alarmu" : "testu gotowości"),
				!manualSync ? null : new AlarmStatusProcessedListener(alarm, status));
	}

	/**
	 * Wysyła nowy status dla alarmu do API.
	 */
	public ApiSendStatus sendAlarmStatusSync(final Alarm alarm, AlarmNotificationStatus status, boolean manualSync)
	{
		// Blocking counterpart of sendAlarmStatusAsync; success also needs a JSON body.
		if (currentUser == null)
			return ApiSendStatus.NETWORK_ERROR;
		String path = "Alarm/Status?bsisId=" + currentUser.getBsisId() +
				"&alarmId=" + alarm.getId() + "&status=" + status.getNumber();
		if (isLocationAccurate())
			path += "&latitude=" + currentLocation.getLatitude() + "&longitude=" + currentLocation.getLongitude();
		final Datagram datagram = new Datagram(HttpConnection.RequestMethod.POST, apiPath + path, null,
				"Pomyślnie wysłano status " + (alarm.getKind() != AlarmKind.COMBAT_TEST ? "alarmu" : "testu gotowości"), "");
		final ApiSendResponse response = sendDataToApiSync(datagram);
		ApiSendStatus result = response.getSendStatus();
		if (result == ApiSendStatus.OK && response.getResponseJson() == null)
			result = ApiSendStatus.API_ERROR;

		// Gdy poprawnie wysłano status i poprawnie przetworzono odpowiedź z API
		if (result == ApiSendStatus.OK)
		{
			// Each counter is read on its own, so a missing field keeps the previous value and is
			// only logged.
			alarm.setStatus(status);
			try
			{
				alarm.setDelivered(response.getResponseJson().getInt("notified"));
			}
			catch (Exception e)
			{
				Utils.log(e);
			}
			try
			{
				alarm.setConfirmed(response.getResponseJson().getInt("confirmed"));
			}
			catch (Exception e)
			{
				Utils.log(e);
			}
			try
			{
				alarm.setDeclined(response.getResponseJson().getInt("declined"));
			}
			catch (Exception e)
			{
				Utils.log(e);
			}
			try
			{
				alarm.setCommanders(response.getResponseJson().getInt("commanders"));
			}
			catch (Exception e)
			{
				Utils.log(e);
			}
			try
			{
				alarm.setDrivers(response.getResponseJson().getInt("drivers"));
			}
			catch (Exception e)
			{
				Utils.log(e);
			}
			try
			{
				alarm.setDriversCatC(response.getResponseJson().getInt("driversCatC"));
			}
			catch (Exception e)
			{
				Utils.log(e);
			}
			try
			{
				alarm.setFirstAid(response.getResponseJson().getInt("firstAid"));
			}
			catch (Exception e)
			{
				Utils.log(e);
			}
			try
			{
				new DatabaseAdapter(mainContext).saveAlarm(alarm);
			}
			catch (Exception e)
			{
				Utils.log(e);
			}
			// Confirming switches location reporting to mode 3 with interval 900 and distance
			// 2700, unless the auto position reporting setting, on by default, is off.
			if (status == AlarmNotificationStatus.CONFIRMED && PreferenceManager.
							getDefaultSharedPreferences(mainContext).
							getBoolean(mainContext.getString(R.string.AUTO_POSITION_REPORTING_SETTING), true))
			{
				setLocationReporting(3, 15 * 60, 45 * 60);
			}
			if (manualSync)
				onSyncMessageReceived(new SyncMessageEventObject(this, new SyncMessage(alarm)));
		}
		return result;
	}

	/**
	 * Wysyła do API nową notatkę.
	 * @param save Czy zapisać notatkę w bazie po zmianie?
	 */
	public ApiSendStatus sendNote(Note note, boolean save)
	{
		// Blocking; returns NETWORK_ERROR without a user.
		if (currentUser == null)
			return ApiSendStatus.NETWORK_ERROR;
		final DatabaseAdapter database = new DatabaseAdapter(mainContext);
		// With save, the note is stamped and stored first. A note with neither a local nor a
		// remote id is new and gets the acquire time, bsis and recVerNo 1; any other note is
		// marked CHANGED. The id returned by saveNote is kept, so the final save updates the same
		// row.
		if (save)
		{
			note.setModified(Calendar.getInstance().getTime());
			if (note.getId() == null && note.getRemizaId() == null)
			{
				note.setAquired(note.getModified());
				note.setBsisId(currentUser.getBsisId());
				note.setRecVerNo(1);
			}
			else
				note.setStatus(NoteStatus.CHANGED);
			try
			{
				note.setId(database.saveNote(note));
			}
			catch (Exception e)
			{
				Utils.log(e);
			}
		}

		// A note that already has a remote id is edited with POST; otherwise it is created with
		// PUT.
		HttpConnection.RequestMethod method = note.getRemizaId() != null ? HttpConnection.RequestMethod.POST : HttpConnection.RequestMethod.PUT;
		final String path = note.getRemizaId() != null ? "Note/Edit" : "Note/Create";
		final Datagram apiDatagram = new Datagram(method, apiPath + path, note,
				"Pomyślnie wysłano notatkę", "");
		final ApiSendResponse response = sendDataToApiSync(apiDatagram);
		ApiSendStatus result = response.getSendStatus();
		if (result == ApiSendStatus.OK && (response.getResponseJson() == null || !response.getResponseJson().has("id")))
			result = ApiSendStatus.API_ERROR;

		// Gdy poprawnie wysłano notatkę, może ale nie musi się udać dostać i przetworzyć odpowiedzi z API
		if (result == ApiSendStatus.OK)
		{
			// Same per-field fallbacks as sendAlarm; a missing recVerNo increments the local one.
			try
			{
				note.setRemizaId(response.getResponseJson().getLong("id"));
			}
			catch (Exception e)
			{
				note.setRemizaId(null);
			}
			try
			{
				note.setRecVerNo(response.getResponseJson().getLong("recVerNo"));
			}
			catch (Exception e)
			{
				note.setRecVerNo(note.getRecVerNo() + 1);
			}
			try
			{
				note.setModified(jsonDateFormat.parse(response.getResponseJson().getString("modified")));
			}
			catch (Exception e)
			{
				note.setModified(Calendar.getInstance().getTime());
			}
			note.setStatus(NoteStatus.SENT);
		}
		else if (result == ApiSendStatus.API_ERROR)
			note.setStatus(NoteStatus.ERROR);

		// After success the note is SENT and after an API error it is ERROR. After a network error
		// it keeps its previous status, and it is saved again in every case.
		try
		{
			database.saveNote(note);
		}
		catch (Exception e)
		{
			Utils.log(e);
		}
		return result;
	}

	/**
	 * Wysyła do API nową wiadomość.
	 * @param save Czy zapisać wiadomość w bazie po zmianie?
	 */
	public ApiSendStatus sendChatMessage(ChatMessage message, boolean save)
	{
		// Same flow as sendNote, except that a new message also takes the sender's unit and name.
		if (currentUser == null)
			return ApiSendStatus.NETWORK_ERROR;
		final DatabaseAdapter database = new DatabaseAdapter(mainContext);
		if (save)
		{
			message.setModified(Calendar.getInstance().getTime());
			if (message.getId() == null && message.getRemizaId() == null)
			{
				message.setAquired(message.getModified());
				message.setOuId(currentUser.getBsisOuId());
				message.setBsisId(currentUser.getBsisId());
				message.setBsisName(currentUser.getBsisName());
				message.setRecVerNo(1);
			}
			else
				message.setStatus(NoteStatus.CHANGED);
			try
			{
				message.setId(database.saveChatMessage(message));
			}
			catch (Exception e)
			{
				Utils.log(e);
			}
		}
		HttpConnection.RequestMethod method = message.getRemizaId() != null ? HttpConnection.RequestMethod.POST : HttpConnection.RequestMethod.PUT;
		final String path = message.getRemizaId() != null ? "ChatMessage/Edit" : "ChatMessage/Create";
		final Datagram apiDatagram = new Datagram(method, apiPath + path, message,
				"Pomyślnie wysłano wiadomość", "");
		final ApiSendResponse response = sendDataToApiSync(apiDatagram);
		ApiSendStatus result = response.getSendStatus();
		if (result == ApiSendStatus.OK && (response.getResponseJson() == null || !response.getResponseJson().has("id")))
			result = ApiSendStatus.API_ERROR;

		// Gdy poprawnie wysłano wiadomość, może ale nie musi się udać dostać i przetworzyć odpowiedzi z API
		if (result == ApiSendStatus.OK)
		{
			try
			{
				message.setRemizaId(response.getResponseJson().getLong("id"));
			}
			catch (Exception e)
			{
				message.setRemizaId(null);
			}
			try
			{
				message.setRecVerNo(response.getResponseJson().getLong("recVerNo"));
			}
			catch (Exception e)
			{
				message.setRecVerNo(message.getRecVerNo() + 1);
			}
			try
			{
				message.setModified(jsonDateFormat.parse(response.getResponseJson().getString("modified")));
			}
			catch (Exception e)
			{
				message.setModified(Calendar.getInstance().getTime());
			}
			message.setStatus(NoteStatus.SENT);
		}
		else if (result == ApiSendStatus.API_ERROR)
			message.setStatus(NoteStatus.ERROR);

		try
		{
			database.saveChatMessage(message);
		}
		catch (Exception e)
		{
			Utils.log(e);
		}
		return result;
	}

	/**
	 * Wysyła do API informacje o autoryzacji użytkownika.
	 */
	public ApiSendStatus sendUser(BaseUser user)
	{
		if (currentUser == null)
			return ApiSendStatus.NETWORK_ERROR;
		// Only two combinations send a request: authorized and not deleted authorizes,
		// unauthorized and deleted rejects. Any other combination returns API_ERROR without
		// contacting the API.
		if (user.getAuthorized() && !user.isDeleted())
		{
			final Datagram apiDatagram = new Datagram(HttpConnection.RequestMethod.POST,
					apiPath + "User/SetUserAuthorized?userId=" + user.getId(),
					null, "Pomyślnie zautoryzowano użytkownika", "");
			return sendDataToApiSync(apiDatagram).getSendStatus();
		}
		else
		if (!user.getAuthorized() && user.isDeleted())
		{
			final Datagram apiDatagram = new Datagram(HttpConnection.RequestMethod.POST,
					apiPath + "User/SetUserUnAuthorized?userId=" + user.getId(),
					null, "Pomyślnie odrzucono użytkownika", "");
			return sendDataToApiSync(apiDatagram).getSendStatus();
		}
		return ApiSendStatus.API_ERROR;
	}

	/**
	 * Wysyła do API zmieniony token FCM.
	 */
	public void sendFcmId(String fcmId)
	{
		// Queued; the token goes in the query string and the body is the user's notification
		// configuration.
		final String urlPart = "Terminal/RegisterGcmId?gcmId=" + fcmId;
		sendDataToApiAsync(Utils.createUserNotificationConfig(), urlPart, HttpConnection.RequestMethod.POST,
				"", "Błąd wysyłania identyfikatora FCM", null);
	}

	/**
	 * Dodaje nową wiadomość mediową i wysyła ją do usługi w celu przetworzenia.
	 *
	 * @param filePath Ścieżka lokalna do pliku z wiadomością.
	 * @param contentType Rodzaj zawartości wiadomości mediowej.
	 * @param alarmId Id alarmu, jeśli wiadomość dotyczy alarmu.
	 * @param showInKmKp <b>true</b>, jeśli wiadomość ma być pokazana na KM/KP, <b>false</b> w przeciwnym przypadku.
	 */
	public void sendMedia(String filePath, String contentType, Long alarmId, boolean showInKmKp)
	{
		// The entry is stored before the service is asked to upload it, so it stays in the
		// database even when the service is unbound or the call fails. The position is attached
		// whenever one is known, without an accuracy check.
		if (currentUser == null) return;
		final MediaEntry entry = new MediaEntry();
		entry.setBsisId(currentUser.getBsisId());
		entry.setFilePath(filePath);
		entry.setAquireTime(Calendar.getInstance().getTime());
		entry.setSentToFileDB(false);
		entry.setSentToApi(false);
		entry.setAlarmId(alarmId);
		entry.setContentType(contentType);
		entry.setShowInKmKp(showInKmKp);
		if (currentLocation != null)
		{
			entry.setLatitude(currentLocation.getLatitude());
			entry.setLongitude(currentLocation.getLongitude());
		}
		try
		{
			new DatabaseAdapter(mainContext).saveMediaEntry(entry);
		}
		catch (Exception e)
		{
			Utils.log(e);
		}
		if (serviceInterface != null)
		{
			try
			{
				serviceInterface.sendMedia(entry);
			}
			catch (Exception e)
			{
				Utils.log(e);
			}
		}
	}

	/**
	 * Czyści kolejkę wiadomości mediowych i zatrzymuje wysyłanie.
	 */
	public void clearMediaQueue()
	{
		if (serviceInterface != null)
		{
			try
			{
				serviceInterface.clearMediaQueue();
			}
			catch (Exception e)
			{
				Utils.log(e);
			}
		}
	}

	//region Methods private
	private void sendDataToApiAsync(Object data, String urlPart, HttpConnection.RequestMethod requestMethod, String successText, String errorText, Datagram.OnProcessedListener processedListener)
	{
		// apiPath is resolved now, so a later configuration change does not redirect requests
		// already queued.
		datagramQueue.add(new Datagram(requestMethod, apiPath + urlPart, data, successText, errorText, processedListener));
	}

	private ApiSendResponse sendDataToApiSync(Datagram datagram)
	{
		// Offline or logged-out sends fail at once with status code 503 and no body.
		if (!Connectivity.isConnected(mainContext) || currentUser == null)
			return new ApiSendResponse(HttpURLConnection.HTTP_UNAVAILABLE, null);
		final HttpConnection httpConnection = new HttpConnection();
		try
		{
			httpConnection.open(datagram.getApiUri(), datagram.getRequestMethod());
			httpConnection.setHeader("Content-Type", "application/json");
			httpConnection.setHeader("JWT", Utils.createJwtHeader(currentUser.getLogin(), currentUser.getPasswordHash()));
			final String jsonData = datagram.getJsonData();
			// A body is sent when the datagram serialises to non-empty JSON; otherwise the request
			// is executed without one.
			if (!Utils.isStringNullOrEmpty(jsonData))
			{
				httpConnection.send(jsonData);
			}
			else
			{
				httpConnection.execute();
			}
			// Only 200 and 204 count as success; any other code is thrown as a NetworkException
			// carrying it.
			if (httpConnection.getResponseCode() != HttpURLConnection.HTTP_OK &&
					httpConnection.getResponseCode() != HttpURLConnection.HTTP_NO_CONTENT)
			{
				throw new NetworkException("Status code = " + httpConnection.getResponseCode() + ". " + httpConnection.getResponse(),
						httpConnection.getResponseCode());
			}
			if (!Utils.isStringNullOrEmpty(datagram.getSuccessText()))
				onShowText(new ShowTextEventObject(this, datagram.getSuccessText()));
			// The body is parsed as JSON when possible. An empty 204 reply or text that is not a
			// JSON object leaves it null, and callers treat that as no data.
			JSONObject jsonObject = null;
			if (httpConnection.getResponse() != null)
			{
				try
				{
					jsonObject = new JSONObject(httpConnection.getResponse());
				}
				catch (Exception ignored)
				{
				}
			}
			return new ApiSendResponse(httpConnection.getResponseCode(), jsonObject);
		}
		catch (Exception e)
		{
			// Exceptions that are not HTTP failures count as 503. Codes 401, 409, 403 and 412
			// always raise exception events even with showErrors off; other failures only show the
			// error text, if any.
			int responseCode = HttpURLConnection.HTTP_UNAVAILABLE;
			if (e instanceof NetworkException)
				responseCode = ((NetworkException)e).getStatusCode();

			Utils.log(e, (!Utils.isStringNullOrEmpty(datagram.getErrorText()) ?
							datagram.getErrorText() + " (request: " + datagram.getApiUri() + "): " :
							"Request: " + datagram.getApiUri()));

			if (showErrors ||
					responseCode == HttpURLConnection.HTTP_UNAUTHORIZED ||
					responseCode == HttpURLConnection.HTTP_CONFLICT ||
					responseCode == HttpURLConnection.HTTP_FORBIDDEN ||
					responseCode == HttpURLConnection.HTTP_PRECON_FAILED)
				onExceptionOccured(new ExceptionEventObject(this, e, datagram.getErrorText() + ": "));
			else
			{
				if (!Utils.isStringNullOrEmpty(datagram.getErrorText()))
					onShowText(new ShowTextEventObject(this, datagram.getErrorText()));
			}
			return new ApiSendResponse(responseCode, null);
		}
		finally
		{
			httpConnection.close();
		}
	}

	/**
	 * These overloads take the credentials from currentUser. Without a user they pass null, and
	 * the request is skipped.
	 */
	private <T> T getDataFromApiSync(String urlPart, final String errorText, final TypeToken<T> typeToken)
	{
		return getDataFromApiSync(urlPart, errorText, typeToken,
				currentUser != null ? currentUser.getLogin() : null,
				currentUser != null ? currentUser.getPasswordHash() : null, null);
	}

	private <T> T getDataFromApiSync(String urlPart, final String errorText, final TypeToken<T> typeToken, ApiGetResponse apiGetResponse)
	{
		return getDataFromApiSync(urlPart, errorText, typeToken,
				currentUser != null ? currentUser.getLogin() : null,
				currentUser != null ? currentUser.getPasswordHash() : null, apiGetResponse);
	}

	@SuppressWarnings("unchecked")
	private <T> T getDataFromApiSync(String urlPart, final String errorText, final TypeToken<T> typeToken, String login, String passwordHash, ApiGetResponse apiGetResponse)
	{
		// Collection and map types get an empty instance first, so a TypeToken of ArrayList yields
		// an empty ArrayList when offline or on failure. Other types, such as User, yield null.
		T result = null;
		Class<?> requestedClass = typeToken.getRawType();
		if (Collection.class.isAssignableFrom(requestedClass) || Map.class.isAssignableFrom(requestedClass))
		{
			try
			{
				result = (T)requestedClass.newInstance();
			}
			catch (Exception ignored)
			{
			}
		}
		// Without connectivity or credentials no request is made, and response, if given, is set
		// to NETWORK_ERROR.
		if (!Connectivity.isConnected(mainContext) || Utils.isStringNullOrEmpty(login) || Utils.isStringNullOrEmpty(passwordHash))
		{
			if (apiGetResponse != null)
				apiGetResponse.setResult(ApiSendStatus.NETWORK_ERROR);
			return result;
		}
		final HttpConnection httpConnection = new HttpConnection();
		try
		{
			httpConnection.open(apiPath + urlPart, HttpConnection.RequestMethod.GET);
			httpConnection.setHeader("Content-Type", "application/json");
			httpConnection.setHeader("JWT", Utils.createJwtHeader(login, passwordHash));
			if (!httpConnection.execute())
			{
				throw new NetworkException("Status code = " + httpConnection.getResponseCode() + ". " + httpConnection.getResponse(),
						httpConnection.getResponseCode());
			}
			// An empty body keeps the default result and does not mark response as OK.
			if (!Utils.isStringNullOrEmpty(httpConnection.getResponse()))
			{
				if (apiGetResponse != null)
					apiGetResponse.setResult(ApiSendStatus.OK);
				// Gson parses dates with the same pattern as jsonDateFormat.
				result = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").create().fromJson(httpConnection.getResponse(), typeToken.getType());
			}
		}
		catch (Exception e)
		{
			int responseCode = HttpURLConnection.HTTP_UNAVAILABLE;
			if (e instanceof NetworkException)
				responseCode = ((NetworkException)e).getStatusCode();
			if (apiGetResponse != null)
			{
				// The numeric code is passed to setResult, and the no-connection message is added
				// when that gives NETWORK_ERROR.
				apiGetResponse.setResult(responseCode);
				if (apiGetResponse.getResult() == ApiSendStatus.NETWORK_ERROR)
					apiGetResponse.setError("Błąd! Brak połączenia z API!");
			}

			Utils.log(e, (!Utils.isStringNullOrEmpty(errorText) ?
							errorText + " (request: " + urlPart + "): " :
							"Request: " + urlPart));

			if (showErrors ||
					responseCode == HttpURLConnection.HTTP_UNAUTHORIZED ||
					responseCode == HttpURLConnection.HTTP_CONFLICT ||
					responseCode == HttpURLConnection.HTTP_FORBIDDEN ||
					responseCode == HttpURLConnection.HTTP_PRECON_FAILED)
				onExceptionOccured(new ExceptionEventObject(this, e, errorText + ": "));
			else
			{
				if (!Utils.isStringNullOrEmpty(errorText))
					onShowText(new ShowTextEventObject(this, errorText));
			}
		}
		finally
		{
			httpConnection.close();
		}
		return result;
	}

	private boolean isLocationAccurate()
	{
		return Utils.isLocationAccurate(currentLocation);
	}

	/**
	 * Fire methods call listeners synchronously on the calling thread, which may be the sender,
	 * navigation or binder thread, so listeners that touch views have to switch to the main thread
	 * themselves.
	 */
	private void onExceptionOccured(ExceptionEventObject ex)
	{
		Object[] listeners = listenerList.getListenerList();
		// Each listener occupies two elements - the first is the listener class
		// and the second is the listener instance
		for (int i = 0; i < listeners.length; i += 2)
		{
			if (listeners[i] == IExceptionOccuredListener.class)
			{
				((IExceptionOccuredListener) listeners[i + 1]).onExceptionOccured(ex);
			}
		}
	}

	private void onStatusSent(StatusEventObject ev)
	{
		Object[] listeners = listenerList.getListenerList();
		// Each listener occupies two elements - the first is the listener class
		// and the second is the listener instance
		for (int i = 0; i < listeners.length; i += 2)
		{
			if (listeners[i] == IStatusSentListener.class)
			{
				((IStatusSentListener) listeners[i + 1]).onNewStatusSent(ev);
			}
		}
	}

	private void onShowText(ShowTextEventObject ev)
	{
		Object[] listeners = listenerList.getListenerList();
		// Each listener occupies two elements - the first is the listener class
		// and the second is the listener instance
		for (int i = 0; i < listeners.length; i += 2)
		{
			if (listeners[i] == IShowTextListener.class)
			{
				((IShowTextListener) listeners[i + 1]).onShowText(ev);
			}
		}
	}

	private void onLocationReceived(LocationEventObject ev)
	{
		Object[] listeners = listenerList.getListenerList();
		// Each listener occupies two elements - the first is the listener class
		// and the second is the listener instance
		for (int i = 0; i < listeners.length; i += 2)
		{
			if (listeners[i] == ILocationReceivedListener.class)
			{
				((ILocationReceivedListener) listeners[i + 1]).onLocationReceived(ev);
			}
		}
	}

	private void onSyncMessageReceived(SyncMessageEventObject ev)
	{
		Object[] listeners = listenerList.getListenerList();
		// Each listener occupies two elements - the first is the listener class
		// and the second is the listener instance
		for (int i = 0; i < listeners.length; i += 2)
		{
			if (listeners[i] == ISyncMessageReceivedListener.class)
			{
				((ISyncMessageReceivedListener) listeners[i + 1]).onNewSyncMessageReceived(ev);
			}
		}
	}

	private void onMediaEntryChanged(MediaEntryEventObject ev)
	{
		Object[] listeners = listenerList.getListenerList();
		// Each listener occupies two elements - the first is the listener class
		// and the second is the listener instance
		for (int i = 0; i < listeners.length; i += 2)
		{
			if (listeners[i] == IMediaEntryChangedListener.class)
			{
				((IMediaEntryChangedListener) listeners[i + 1]).onMediaEntryChanged(ev);
			}
		}
	}

	private void onGpxRecordingStateChanged(GpxRecordingChangedEventObject ev)
	{
		Object[] listeners = listenerList.getListenerList();
		// Each listener occupies two elements - the first is the listener class
		// and the second is the listener instance
		for (int i = 0; i < listeners.length; i += 2)
		{
			if (listeners[i] == IGpxRecordingChangedListener.class)
			{
				((IGpxRecordingChangedListener) listeners[i + 1]).onGpxRecordingStateChanged(ev);
			}
		}
	}

	/**
	 * Track points reuse the GPX listener interface but call its point method.
	 */
	private void onGpxTrackPointAdded(GpxRecordingChangedEventObject ev)
	{
		Object[] listeners = listenerList.getListenerList();
		// Each listener occupies two elements - the first is the listener class
		// and the second is the listener instance
		for (int i = 0; i < listeners.length; i += 2)
		{
			if (listeners[i] == IGpxRecordingChangedListener.class)
			{
				((IGpxRecordingChangedListener) listeners[i + 1]).onGpxTrackPointAdded(ev);
			}
		}
	}
	//endregion

	//region Broadcast receivers private
	private BroadcastReceiver networkStateBroadcastReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Reacts only between start and close. The event's source is the receiver itself, not
			// this instance.
			if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction()))
			{
				if (isStarted())
					setConnectionStateChanged(new ConnectionStateChangedEventObject(this, Connectivity.isConnected(context)));
			}
		}
	};
	//endregion

	//region Service connection and callback private
	private ServiceConnection serviceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// On binding, the callback is registered first; then the parked configuration and
			// alarm are replayed in that order and cleared. An exception stops the rest of the
			// replay.
			serviceInterface = ITerminalService.Stub.asInterface(service);
			try
			{
				serviceInterface.registerCallback(serviceCallback);
				if (pendingConfig != null)
				{
					serviceInterface.configure(pendingConfig, true);
					pendingConfig = null;
				}
				if (pendingAlarm != null)
				{
					serviceInterface.showOngoingAlarm(pendingAlarm.first, pendingAlarm.second);
					pendingAlarm = null;
				}
			}
			catch (Exception e)
			{
				Utils.log(e);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Dropping the binder sends every wrapper back to its unbound path.
			serviceInterface = null;
		}
	};

	private ServiceConnection automapaConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// automapaExists is set only after registration succeeds and is not reset on
			// disconnect, so navigateWithDirections keeps waiting for a new binding.
			automapaInterface = AutomapaApiV2.Stub.asInterface(service);
			try
			{
				automapaInterface.registerCallback(automapaCallback);
				automapaExists = true;
			}
			catch (Exception e)
			{
				Utils.log(e);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			automapaInterface = null;
		}
	};

	/**
	 * The service calls these methods on binder threads.
	 */
	private ITerminalServiceCallback serviceCallback = new ITerminalServiceCallback.Stub()
	{
		@Override
		public void handleNewGpsData(Location location, int reportingState)
		{
			// Unlike setCurrentLocation, every fix replaces the stored one, null included. Waiters
			// are woken only when the new fix is accurate.
			currentLocation = location;
			try
			{
				if (isLocationAccurate())
					synchronized (alarmWaitObject)
					{
						alarmWaitObject.notifyAll();
					}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			onLocationReceived(new LocationEventObject(Operations.this, location, reportingState));
		}

		@Override
		public void handleNewSyncMessage(SyncMessage message)
		{
			onSyncMessageReceived(new SyncMessageEventObject(Operations.this, message));
		}

		@Override
		public void handleMediaEntryChanged(MediaEntry mediaEntry, boolean processed)
		{
			// Only processed entries update currentProcessedMediaId; listeners hear of every
			// change.
			if (processed)
				currentProcessedMediaId = mediaEntry.getId();
			onMediaEntryChanged(new MediaEntryEventObject(Operations.this, mediaEntry, processed));
		}

		@Override
		public void handleNewGpxTrackPoint(GeoPos p, float distance)
		{
			onGpxTrackPointAdded(new GpxRecordingChangedEventObject(Operations.this, p, distance));
		}
	};

	/**
	 * Of these callbacks only onInit acts; the version, road and parameter callbacks have empty
	 * bodies.
	 */
	private AutomapaApiV2Callback.Stub automapaCallback = new AutomapaApiV2Callback.Stub()
	{
		@Override
		public void onGetAmApiVersion(ApiVersionInfo versionInfo)
		{

		}

		@Override
		public void onGetAmVersion(VersionInfo versionInfo)
		{

		}

		@Override
		public void onSetRoadPoint(ResultStatus result)
		{

		}

		@Override
		public void onGetRoadPoint(RoadPoint roadPoint)
		{

		}

		@Override
		public void onDeleteRoadPoint(ResultStatus result)
		{

		}

		@Override
		public void onLoadRoad(ResultStatus result)
		{

		}

		@Override
		public void onSaveRoad(RoadSave roadSave)
		{

		}

		@Override
		public void onDeleteRoad(ResultStatus result)
		{

		}

		@Override
		public void onCalculateRoad(ResultStatus result)
		{

		}

		@Override
		public void onGetRoadInfo(RoadInfo roadInfo)
		{

		}

		@Override
		public void onGetRoadParameters(RoadParameters roadParameters)
		{

		}

		@Override
		public void onSetRoadParameters(ResultStatus result)
		{

		}

		@Override
		public void onInit(ResultStatus result)
		{
			// A successful init that reports an instance already running brings navigation to the
			// front without the status button.
			if (result != null && result.isSuccess() && "Already running".equals(result.getMsg()))
				showNaviWithDirections(false);
			final GeoPos location = previousGeoPos;
			// The route is built once per navigateWithDirections call, and only when both a
			// destination and a device position are known. started is set before the thread
			// starts, so later onInit callbacks skip it.
			if (location != null && currentLocation != null && !automapaStarted)
			{
				automapaStarted = true;
				new Thread(new Runnable()
				{
					@Override
					public void run()
					{
						try
						{
							// A freshly started app gets 2.5 s first. The old route is deleted,
							// then the start and end points are set 333 ms apart before the route
							// is calculated and the status button shown. GeoPoint takes longitude
							// before latitude.
							if (!automapaRunning) Thread.sleep(2500);
							if (automapaInterface != null) automapaInterface.deleteRoad();
							Thread.sleep(333);
							// Punkt startowy trasy - aktualna pozycja
							GeoPoint point = new GeoPoint(currentLocation.getLongitude(), currentLocation.getLatitude());
							RoadPoint roadPoint = new RoadPoint(null, point, RoadPoint.ROAD_START, 0, 0);
							if (automapaInterface != null) automapaInterface.setRoadPoint(roadPoint);
							Thread.sleep(333);
							// Punkt docelowy trasy
							point = new GeoPoint(location.getLongitude(), location.getLatitude());
							roadPoint = new RoadPoint(null, point, RoadPoint.ROAD_END, 0, 0);
							if (automapaInterface != null) automapaInterface.setRoadPoint(roadPoint);
							Thread.sleep(333);
							if (automapaInterface != null)
							{
								automapaInterface.calculateRoad();
								showStatusButton(true);
							}
						}
						catch (Exception e)
						{
							Utils.log(e);
						}
					}
				}).start();
			}
		}

		@Override
		public void onClose(ResultStatus result) {

		}
	};
	//endregion

	//region Threads private

	/**
	 * Wątek służący do przesyłania danych do API.
	 */
	private class SenderMethod implements Runnable
	{
		@Override
		public void run()
		{
			// Catching InterruptedException clears the interrupt flag, so the loop ends through
			// shouldStop, which close sets before interrupting.
			while (!shouldStop && !Thread.interrupted())
			{
				try
				{
					// While offline or logged out, waits in one-second steps and adds 3 s once
					// connectivity is seen.
					while (!Connectivity.isConnected(mainContext) || currentUser == null)
					{
						Thread.sleep(1000);
						if (Connectivity.isConnected(mainContext))
							Thread.sleep(3000);
					}
					// A 500 ms poll timeout keeps the shouldStop check frequent while the queue is
					// empty.
					Datagram datagram = datagramQueue.poll(500, TimeUnit.MILLISECONDS);
					if (!shouldStop && datagram != null)
					{
						ApiSendResponse sendResponse = sendDataToApiSync(datagram);
						// The listener runs on this thread right after the request. After a
						// network error the loop pauses 5 s before taking the next datagram.
						if (datagram.getProcessedListener() != null)
							datagram.getProcessedListener().onProcessed(datagram, sendResponse);
						if (sendResponse.getSendStatus() == ApiSendStatus.NETWORK_ERROR)
							Thread.sleep(5000);
					}
				}
				catch (InterruptedException ignored)
				{
				}
				catch (Exception e)
				{
					Utils.log(e);
				}
			}
		}
	}
	//endregion

	//region Event listeners private

	/**
	 * Obsługa operacji po zmianie statusu wysłanego do API.
	 */
	private class StatusProcessedListener implements Datagram.OnProcessedListener
	{
		private Status status;
		/**
		 * Holds the user from the moment of sending, so the database update still has a bsis id if
		 * logout clears the shared user first.
		 */
		private User currentUser;

		public StatusProcessedListener(Status status, User currentUser)
		{
			this.status = status;
			this.currentUser = currentUser;
		}

		@Override
		public void onProcessed(Datagram datagram, ApiSendResponse response)
		{
			if (status != null)
			{
				try
				{
					// Any result other than OK, network errors included, marks the stored status
					// as ERROR, and listeners are notified with the result either way.
					if (response.getSendStatus() == ApiSendStatus.OK)
					{
						// Ustawienie statusu na SET
						new DatabaseAdapter(mainContext).saveStatus(currentUser.getBsisId(),
								status.getStatusEvent(), status.getAquireTime(), StatusState.SET);
					}
					else
					{
						// Ustawienie statusu na ERROR
						new DatabaseAdapter(mainContext).saveStatus(currentUser.getBsisId(),
								status.getStatusEvent(), status.getAquireTime(), StatusState.ERROR);
					}
				}
				catch (Exception e)
				{
					Utils.log(e);
				}
				// Powiadomienie nasłuchiwaczy o zmianie statusu
				onStatusSent(new StatusEventObject(Operations.this, status, response.getSendStatus()));
			}
		}
	}

	/**
	 * Obsługa operacji po zmianie statusu alarmu wysłanego do API.
	 */
	private class AlarmStatusProcessedListener implements Datagram.OnProcessedListener
	{
		private Alarm alarm;
		private AlarmNotificationStatus status;

		public AlarmStatusProcessedListener(Alarm alarm, AlarmNotificationStatus status)
		{
			this.alarm = alarm;
			this.status = status;
		}

		@Override
		public void onProcessed(Datagram datagram, ApiSendResponse response)
		{
			// Failed sends change nothing. On OK the counters are read as in sendAlarmStatusSync,
			// the alarm is saved and a sync message always follows, but location reporting is not
			// changed.
			if (alarm != null && response.getSendStatus() == ApiSendStatus.OK)
			{
				alarm.setStatus(status);
				try
				{
					alarm.setDelivered(response.getResponseJson().getInt("notified"));
				}
				catch (Exception e)
				{
					Utils.log(e);
				}
				try
				{
					alarm.setConfirmed(response.getResponseJson().getInt("confirmed"));
				}
				catch (Exception e)
				{
					Utils.log(e);
				}
				try
				{
					alarm.setDeclined(response.getResponseJson().getInt("declined"));
				}
				catch (Exception e)
				{
					Utils.log(e);
				}
				try
				{
					alarm.setCommanders(response.getResponseJson().getInt("commanders"));
				}
				catch (Exception e)
				{
					Utils.log(e);
				}
				try
				{
					alarm.setDrivers(response.getResponseJson().getInt("drivers"));
				}
				catch (Exception e)
				{
					Utils.log(e);
				}
				try
				{
					alarm.setDriversCatC(response.getResponseJson().getInt("driversCatC"));
				}
				catch (Exception e)
				{
					Utils.log(e);
				}
				try
				{
					alarm.setFirstAid(response.getResponseJson().getInt("firstAid"));
				}
				catch (Exception e)
				{
					Utils.log(e);
				}
				try
				{
					new DatabaseAdapter(mainContext).saveAlarm(alarm);
				}
				catch (Exception e)
				{
					Utils.log(e);
				}
				onSyncMessageReceived(new SyncMessageEventObject(Operations.this, new SyncMessage(alarm)));
			}
		}
	}
	//endregion
}
