/*
 * Talks to the map server's geoapi service: reverse geocoding, geocoding, finding the nearest
 * hydrants and estimating travel time. Every public query follows the same path. A URL is built
 * from a format string, the service address and the unit id, and fetched with
 * requestStringFromUrl. The XML reply is parsed by loadXMLFromString, and an error element is
 * turned into an IOException before the rows are mapped to result objects. The service address
 * comes from the shared preferences given to setSettings, so that static call must come before
 * construction for a stored address to take effect.
 */
package pl.net.cylator.eremiza.map;

import android.content.SharedPreferences;
import android.location.Address;
import android.net.Uri;

import java.io.IOException;
import java.io.StringReader;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import pl.net.cylator.eremiza.framework.HttpConnection;
import pl.net.cylator.eremiza.framework.Utils;
import pl.net.cylator.eremiza.model.HydrantDescription;
import pl.net.cylator.eremiza.model.User;
import pl.net.cylator.eremiza.model.enums.HydrantKinds;

/**
 * Geokodowanie, degeokodowanie, wyszukiwanie hydrantów i czasu dojazdu przez usługę geoapi serwera map.
 */
public class GeocoderCylator
{
	private static final String CYLATOR_SERVICE_URL = "https://geo-service.example/";
	private static final String DEGEOCODE_URL_FORMAT = "%sgeoapi/revgeocode?ounr=%s&ctx=eRemiza&lat=%f&lon=%f&distance=%d";
	private static final String GEOCODE_URL_FORMAT = "%sgeoapi/geocode?ounr=%s&ctx=eRemiza&state=%s&district=%s&commune=%s&city=%s&street=%s&number=%s";
	private static final String NEAREST_HYDRANTS_URL_FORMAT = "%sgeoapi/nearesthydrant?ounr=%s&ctx=eRemiza&inpLat=%f&inpLon=%f&inpSrid=4326&inpDist=%d&inpLimit=%d";
	private static final String QUICKEST_ROUTE_URL_FORMAT = "%sgeoapi/quickestroute?ounr=%s&ctx=eRemiza&start_lat=%f&start_lon=%f&stop_lat=%f&stop_lon=%f&epsg=4326&way=0";
	/**
	 * Static and shared by all instances; it is read only in init, so changing it later does not
	 * affect instances that already exist.
	 */
	private static SharedPreferences settings;
	private static String serviceUrlSetting;
	/**
	 * The organisational unit id sent as ounr in every request; it is 0 when no user was given.
	 */
	private long ouId;
	private String serviceUrl;
	/**
	 * Controls the decimal separator that %f writes into URLs and the one NumberFormat accepts
	 * when reading coordinates back, so the server's number format must match it.
	 */
	private Locale locale;

	public GeocoderCylator(User user)
	{
		// Locale.ENGLISH makes %f write a dot, e.g. 52.2297 becomes 52.229700 in the URL.
		init(user, Locale.ENGLISH);
	}

	public GeocoderCylator(User user, Locale locale)
	{
		init(user, locale);
	}

	private void init(User user, Locale locale)
	{
		ouId = user != null ? user.getBsisOuId() : 0;
		this.locale = locale;
		// Falls back to the built-in address when no preferences are set or the key has no value;
		// setService can still override it afterwards.
		setService(settings != null ? settings.getString(serviceUrlSetting, CYLATOR_SERVICE_URL) : CYLATOR_SERVICE_URL);
	}

    /**
     * Ustawia ustawienia programu, z których brany jest adres serwera
     */
    public static void setSettings(SharedPreferences preferences, String urlSettingKey) {
        settings = preferences;
        serviceUrlSetting = urlSettingKey;
    }

    /**
     * Ustawia serwer
     * @param baseUrl Adres serwera
     */
    public void setService(String baseUrl) {
        serviceUrl = baseUrl;
    }

	/**
	 * Zwraca z serwera adresy dla podanych koordynatow
	 * @param latitude (szerekosc geograficzna)
	 * @param longitude (dlugosc geograficzna)
	 * @param distance odleglosc wyszukiwania
	 * @return lista adresow
	 * @throws IOException - bledy pobrania danych z serwera, lub bledy walidacji
	 */
	public List<Address> getFromLocation(double latitude, double longitude, int distance) throws IOException {
        // Returns a list, possibly empty, or throws; a null return cannot happen because every
        // failure path throws.
        List<Address> result = null;

        String url = String.format(locale, DEGEOCODE_URL_FORMAT, serviceUrl,
            ouId, latitude, longitude, distance);
        String response = requestStringFromUrl(url);
        if (response == null) {
            throw new IOException("Błędna odpowiedź dla żądania: " + url);
        }
        else
        {
            try
            {
                // Any exception here is rewrapped, including the IOException from an error
                // element, so the server's message ends up inside the text after the URL.
                Document document = loadXMLFromString(response);
                result = buildAddressList(document, "revgeocode");
            }
            catch (Exception e)
            {
                throw new IOException("Błąd parsowania degeokodowania (URL: " + url + "): " + e);
            }
        }

        return result;
    }

    /**
     * Reverse of getFromLocation: each address part is URI-encoded so spaces and non-ASCII letters
     * survive in the query string; rows are read from the geocode element.
     */
    public List<Address> getFromLocationName(String state, String district, String commune, String city, String street, String houseNo) throws IOException {
        List<Address> result = null;

            String url = String.format(locale, GEOCODE_URL_FORMAT, serviceUrl, ouId, Uri.encode(state), Uri.encode(district),
                    Uri.encode(commune), Uri.encode(city), Uri.encode(street), Uri.encode(houseNo));
            String response = requestStringFromUrl(url);
            if (response != null)
            {
                try
                {
                    Document document = loadXMLFromString(response);
                    result = buildAddressList(document, "geocode");
                }
                catch (Exception e)
                {
                    throw new IOException("Błąd parsowania geokodowania (URL: " + url + "): " + e);
                }
            }
            else
            {
                throw new IOException("Błędna odpowiedź dla żądania: " + url);
            }

        return result;
    }

    /**
     * Zwraca z serwera najblizsze hydranty dla podanych koordynatow
     *
     * @param latitude (szerekosc geograficzna)
     * @param longitude (dlugosc geograficzna)
     * @param distance odleglosc wyszukiwania
     * @param limit maksymalna liczba hydrantow
     * @return lista hydrantow
     * @throws IOException - bledy pobrania danych z serwera, lub bledy walidacji
     */
public ArrayList<HydrantDescription> getNearestHydrants(double latitude, double longitude, int distance, int limit) throws IOException
	{
		ArrayList<HydrantDescription> result = null;

		// %d for distance and limit means they are sent as plain integers, while the coordinates
		// get six decimal places.
		String url = String.format(locale, NEAREST_HYDRANTS_URL_FORMAT, serviceUrl, ouId, latitude, longitude, distance, limit);
		String response = requestStringFromUrl(url);
		if (response != null)
		{
			try
			{

				Document document = loadXMLFromString(response);
				result = buildHydrantList(document);
			}
			catch (Exception e)
			{
				throw new IOException("Błąd parsowania hydrantów (URL: " + url + "): " + e);
			}
		}
		else
		{
			throw new IOException("Błędna odpowiedź dla żądania: " + url);
		}

		return result;
	}

    /**
     * Zwraca czas dojazdu z serwera od punktu startowego do punktu docelowego dla podanych koordynatow
     *
     * @param startLatitude (szerekosc geograficzna) - punkt startowy
     * @param startLongitude (dlugosc geograficzna) - punkt startowy
     * @param stopLatitude (szerekosc geograficzna) - punkt docelowy
     * @param stopLongitude (dlugosc geograficzna) - punkt docelowy
     * @return czas dojazdu w sekundach
     * @throws IOException - bledy pobrania danych z serwera, lub bledy walidacji
     */
    public Long getTimeCost(double startLatitude, double startLongitude, double stopLatitude, double stopLongitude) throws IOException
    {
        Long result = null;

        String url = String.format(locale, QUICKEST_ROUTE_URL_FORMAT, serviceUrl, ouId, startLatitude, startLongitude, stopLatitude, stopLongitude);
        String response = requestStringFromUrl(url);
        if (response != null)
        {
            try
            {
                Document document = loadXMLFromString(response);
                // Same error and row handling as buildAddressList, but only the first row of the
                // first quickestRoute element is read.
                Element root = document.getDocumentElement();

                NodeList nodes = root.getElementsByTagName("error");
                if (nodes != null && nodes.getLength() > 0)
                {
                    if (Utils.isStringNullOrEmpty(nodes.item(0).getTextContent()))
                    {
                        // An empty error element still counts as failure; a non-empty one has its
                        // ERROR: prefix stripped and becomes the message.
                        throw new IOException("Błąd wyszukiwania czasu dojazdu");
                    }
                    else
                    {
                        throw new IOException(nodes.item(0).getTextContent().replace("ERROR:", "").trim());
                    }
                }

                nodes = root.getElementsByTagName("quickestRoute");
                if (nodes != null && nodes.getLength() > 0)
                {
                    NodeList rows = ((Element) nodes.item(0)).getElementsByTagName("row");
                    if (rows != null && rows.getLength() > 0)
                    {
                        String text = getNodeText((Element) rows.item(0), "time_cost");
                        if(!Utils.isStringNullOrEmpty(text))
                        {
                            // The value is treated as hours and converted to whole seconds: a
                            // time_cost of 0.25 gives round(900.0) = 900. A missing or empty
                            // time_cost leaves the result null without throwing.
                            result = Math.round(Double.parseDouble(text)*3600);
                        }
                    }
                }
            }
            catch (Exception e)
            {
                throw new IOException("Błąd parsowania czasu dojazdu (URL: " + url + "): " + e);
            }
        }
        else
        {
            throw new IOException("Błędna odpowiedź dla żądania: " + url);
        }

        return result;
    }

    private Document loadXMLFromString(String response) throws ParserConfigurationException, SAXException, IOException
	{
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Zewnetrzne encje nie sa rozwijane, jesli parser na to pozwala
		try
		{
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		}
		catch (ParserConfigurationException e)
		{
			// A parser that rejects these features only gets a log entry, and parsing goes on with
			// its default settings.
			Utils.log(e);
		}
		DocumentBuilder builder = factory.newDocumentBuilder();
		InputSource is = new InputSource(new StringReader(response));

		return builder.parse(is);
	}

	private List<Address> buildAddressList(Document document, String rootName) throws IOException
	{
		List<Address> result = new ArrayList<Address>();
		Element root = document.getDocumentElement();

		// getElementsByTagName searches all descendants, so an error element anywhere in the reply
		// aborts the whole list.
		NodeList nodes = root.getElementsByTagName("error");
		if (nodes != null && nodes.getLength() > 0)
		{
			if (Utils.isStringNullOrEmpty(nodes.item(0).getTextContent()))
			{
				throw new IOException("Błąd wyszukiwania adresu");
			}
			else
			{
				throw new IOException(nodes.item(0).getTextContent().replace("ERROR:", "").trim());
			}
		}

		// Only rows under the first element named rootName are used; a reply without it yields an
		// empty list, not an exception.
		nodes = root.getElementsByTagName(rootName);
		if (nodes != null && nodes.getLength() > 0)
		{
			NodeList rows = ((Element) nodes.item(0)).getElementsByTagName("row");
			if (rows != null && rows.getLength() > 0)
			{
				for (int i=0; i<rows.getLength(); i++)
				{
					Element row = (Element) rows.item(i);
					// Each address gets the geocoder's locale, which is also used by fillAddress
					// for case conversion and number parsing.
					Address address = new Address(locale);
					fillAddress(row, address);
					result.add(address);
				}
			}
		}

		return result;
	}

	private ArrayList<HydrantDescription> buildHydrantList(Document document) throws IOException
	{
		ArrayList<HydrantDescription> result = new ArrayList<HydrantDescription>();
		Element root = document.getDocumentElement();

		NodeList nodes = root.getElementsByTagName("error");
		if (nodes != null && nodes.getLength() > 0)
		{
			if (Utils.isStringNullOrEmpty(nodes.item(0).getTextContent()))
			{
				throw new IOException("Błąd wyszukiwania hydrantów");
			}
			else
			{
				throw new IOException(nodes.item(0).getTextContent().replace("ERROR:", "").trim());
			}
		}

		// Same structure as buildAddressList, fixed to the nearestHydrant element; a reply with no
		// rows gives an empty list.
		nodes = root.getElementsByTagName("nearestHydrant");
		if (nodes != null && nodes.getLength() > 0)
		{
			NodeList rows = ((Element)nodes.item(0)).getElementsByTagName("row");
			if (rows != null && rows.getLength() > 0)
			{
				for (int i=0; i<rows.getLength(); i++)
				{
					Element row = (Element) rows.item(i);
					HydrantDescription hydrant = new HydrantDescription();
					fillHydrantDescription(row, hydrant);
					result.add(hydrant);
				}
			}
		}

		return result;
	}

	private void fillAddress(Element row, Address address)
	{
		String text = getNodeText(row, "country");
		if (!Utils.isStringNullOrEmpty(text))
		{
			// A 2- or 3-letter value is taken as a country code and a longer one as a name. Only
			// PL or POL yields the name Polska, and only POLSKA or POLAND yields the code PL; any
			// other country leaves the other field null.
			if ((text.length() == 2) || (text.length() == 3))
			{
				address.setCountryCode(text);
				address.setCountryName(("PL".equals(text.trim().toUpperCase(locale)) || "POL".equals(text.trim().toUpperCase(locale))) ? "Polska" : null);
			}
			else
			{
				address.setCountryName(text);
				address.setCountryCode(("POLSKA".equals(text.trim().toUpperCase(locale)) || "POLAND".equals(text.trim().toUpperCase(locale))) ? "PL" : null);
			}
		}
		// Each of these is null when its tag is missing, and later steps test for null to decide
		// which address lines to write.
		address.setFeatureName(getNodeText(row, "terc"));
		address.setAdminArea(getNodeText(row, "voivodship"));
		address.setSubAdminArea(getNodeText(row, "district"));
		address.setLocality(getNodeText(row, "borough"));
		address.setSubLocality(getNodeText(row, "city"));
		address.setPostalCode(getNodeText(row, "postcode"));
		address.setThoroughfare(getNodeText(row, "street"));
		address.setPremises(getNodeText(row, "housenumber"));

		String latitude = getNodeText(row, "latitude");
		String longitude = getNodeText(row, "longitude");

		if (!Utils.isStringNullOrEmpty(latitude) && !Utils.isStringNullOrEmpty(longitude))
		{
			try
			{
				// If either coordinate fails to parse, both are cleared so the address never holds
				// just one of them.
				address.setLatitude(NumberFormat.getInstance(locale).parse(latitude).doubleValue());
				address.setLongitude(NumberFormat.getInstance(locale).parse(longitude).doubleValue());
			}
			catch (Exception e)
			{
				address.clearLatitude();
				address.clearLongitude();
				e.printStackTrace();
			}
		}

		// Build the 'AddressLine' property based on the address
		int index = 0;
		if (address.getThoroughfare() != null)
		{
			address.setAddressLine(index++, address.getThoroughfare() + (address.getPremises() != null ? (" " + address.getPremises()) : ""));
		}
		if (address.getPostalCode() != null)
		{
			address.setAddressLine(index++, address.getPostalCode());
		}
		if (address.getSubLocality() != null)
		{
			address.setAddressLine(index++, address.getSubLocality() + (address.getPremises() != null && address.getThoroughfare() == null ? (" " + address.getPremises()) : ""));
		}
		if (address.getLocality() != null && !address.getLocality().equals(address.getSubLocality()))
		{
			address.setAddressLine(index++, address.getLocality());
		}
		if (address.getSubAdminArea() != null && !address.getSubAdminArea().equals(address.getLocality()))
		{
			address.setAddressLine(index++, address.getSubAdminArea());
		}
	}

    private void fillHydrantDescription(Element row, HydrantDescription description)
    {
        // Each numeric field is parsed in its own try, so a missing or malformed value leaves only
        // that field unset. A missing tag gives null, which Integer.valueOf rejects with a
        // NumberFormatException.
        description.setPosition(getNodeText(row, "position"));

        try
        {
            description.setDirection(Integer.valueOf(getNodeText(row, "direction")));
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        try
        {
            description.setDistance(Integer.valueOf(getNodeText(row, "distance")));
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        try
        {
            description.setDiameter(Integer.valueOf(getNodeText(row, "diameter")));
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        try
        {
            description.setKind(HydrantKinds.fromString(getNodeText(row, "type")));
        }
        catch (Exception e)
        {
            // An unknown or missing type falls back to OTHER instead of leaving the kind unset.
            description.setKind(HydrantKinds.OTHER);
        }

        try
        {
            // Latitude and longitude share one try, so if lat fails, lon is not set either.
            description.setLatitude(NumberFormat.getInstance(locale).parse(getNodeText(row, "lat")).doubleValue());
            description.setLongitude(NumberFormat.getInstance(locale).parse(getNodeText(row, "lon")).doubleValue());
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Returns the text of the first descendant with this tag, nested or not, or null when there is
     * none; an empty element gives an empty string, not null.
     */
    private String getNodeText(Element parent, String tagName)
	{
		String result = null;
		NodeList nodes = parent.getElementsByTagName(tagName);
		if (nodes != null && nodes.getLength() > 0)
		{
			result = nodes.item(0).getTextContent();
		}
		return result;
	}

	/**
	 * Dzwiga polaczenie z serwerem (<b>serviceUrl</b>)
	 * Zwraca odpowiedz na dane zapytanie (<b>url</b>)
	 * @param url - zapytanie do serwera
	 * @return null albo odpowiedz serwera
	 */
	private String requestStringFromUrl(String url)
	{
		// Null means either a failed execute or an exception, which is only logged; callers turn
		// null into an IOException that carries the URL.
		String result = null;
		HttpConnection httpConnection = new HttpConnection();

		try
		{
			httpConnection.open(url, HttpConnection.RequestMethod.GET, 60000);
			if (httpConnection.execute())
			{
				result = httpConnection.getResponse();
			}
		}
		catch (Exception e)
		{
			Utils.log(e);
		}
		finally
		{
			// Runs on every path so the connection is released even after open or execute throws.
			httpConnection.close();
		}

		return result;
	}
}
