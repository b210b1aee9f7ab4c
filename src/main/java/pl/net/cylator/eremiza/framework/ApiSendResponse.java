/*
 * Pairs the raw HTTP status code of a send with its parsed JSON body. The code is stored as is and
 * turned into an ApiSendStatus only when getSendStatus is called.
 */
package pl.net.cylator.eremiza.framework;

import org.json.JSONObject;

public class ApiSendResponse {

    private final int statusCode;
    private final JSONObject responseJson;

    public ApiSendResponse(int statusCode, JSONObject responseJson) {
        this.statusCode = statusCode;
        this.responseJson = responseJson;
    }

    public ApiSendStatus getSendStatus() {
        return ApiSendStatus.fromStatusCode(statusCode);
    }

    public JSONObject getResponseJson() {
        return responseJson;
    }
}
