/*
 * Result of an API fetch: a status plus an optional error text. The login screen shows that error
 * text when it is present. The int setter maps an HTTP status code through
 * ApiSendStatus.fromStatusCode, the same mapping ApiSendResponse uses.
 */
package pl.net.cylator.eremiza.framework;

public class ApiGetResponse {

    private ApiSendStatus result;
    private String error;

    public ApiGetResponse() {
    }

    public ApiGetResponse(ApiSendStatus result) {
        this.result = result;
    }

    public ApiGetResponse(ApiSendStatus result, String error) {
        this.result = result;
        this.error = error;
    }

    public ApiSendStatus getResult() {
        return result;
    }

    public void setResult(ApiSendStatus result) {
        this.result = result;
    }

    public void setResult(int statusCode) {
        this.result = ApiSendStatus.fromStatusCode(statusCode);
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }
}
