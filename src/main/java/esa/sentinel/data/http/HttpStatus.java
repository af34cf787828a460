/*
 * A mutable holder for a success flag, a numeric code and a message; nothing here ties the three
 * together, so callers set each value on its own.
 */
package esa.sentinel.data.http;

public class HttpStatus  {

    private boolean success;
    private int code;

    private String message;


    public HttpStatus() {}

    public String getMessage() {
        return message;
    }

    public int getCode() {
        return code;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public void onError(String message) {
    }
}
