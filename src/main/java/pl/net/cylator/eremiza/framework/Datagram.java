/*
 * Describes one API request: the HTTP method, the API path, the payload object, texts for success
 * and failure, and a listener for the response. All fields are final, so the description cannot
 * change after construction. getJsonData serializes the payload with Gson each time it is called.
 */
package pl.net.cylator.eremiza.framework;

import com.google.gson.GsonBuilder;

/**
 * Dane do wysłania do API wraz z adresem, metodą i tekstami komunikatów.
 */
public class Datagram {

    /**
     * Receives the datagram together with its ApiSendResponse once the request has been handled.
     */
    public interface OnProcessedListener {
        void onProcessed(Datagram datagram, ApiSendResponse response);
    }

    private final HttpConnection.RequestMethod requestMethod;
    private final String apiUri;
    private final Object data;
    private final String successText;
    private final String errorText;
    private final OnProcessedListener processedListener;

    public Datagram(HttpConnection.RequestMethod requestMethod, String apiUri, Object data, String successText, String errorText) {
        // Without a listener the processedListener field is null, so callers of
        // getProcessedListener must check for null.
        this(requestMethod, apiUri, data, successText, errorText, null);
    }

    public Datagram(HttpConnection.RequestMethod requestMethod, String apiUri, Object data, String successText, String errorText,
                    OnProcessedListener processedListener) {
        this.requestMethod = requestMethod;
        this.apiUri = apiUri;
        this.data = data;
        this.successText = successText;
        this.errorText = errorText;
        this.processedListener = processedListener;
    }

    public HttpConnection.RequestMethod getRequestMethod() {
        return requestMethod;
    }

    public String getApiUri() {
        return apiUri;
    }

    public Object getSerializableObject() {
        return data;
    }

    /**
     * @return Dane w formacie JSON lub null, gdy nie ma czego wysłać.
     */
    public String getJsonData() {
        if (data == null) {
            return null;
        }
        // A new Gson is built on every call, so each call serializes the current state of data.
        // Date fields are written with millisecond precision and the numeric zone offset of the
        // pattern.
        return new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").create().toJson(data);
    }

    public String getSuccessText() {
        return successText;
    }

    public String getErrorText() {
        return errorText;
    }

    public OnProcessedListener getProcessedListener() {
        return processedListener;
    }
}
