package es.mimerio.android.request.exception;

/**
 * Error status of an API reply: the server's code and message.
 */
public class ApiException extends Exception {

    /**
     * As thrown by RegistrationResponseParser, this is never 0. It is -1 when the reply had no
     * code.
     */
    private int code;

    public ApiException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }

}
