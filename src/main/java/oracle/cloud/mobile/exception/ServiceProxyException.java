package oracle.cloud.mobile.exception;

/**
 * A failure of a service proxy's call to the mobile backend.
 */
public class ServiceProxyException extends Exception {

    /**
     * Carries only a message, so callers get no cause to inspect.
     */
    public ServiceProxyException(String message) {
        super(message);
    }
}
