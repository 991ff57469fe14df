package oracle.cloud.mobile.mobilebackend;

import oracle.cloud.mobile.config.BaseConfig;
import oracle.cloud.mobile.exception.ServiceProxyException;

/**
 * The app's mobile backend: its settings, and the service proxies that use them.
 */
public class MobileBackend {

    private final BaseConfig config;

    public MobileBackend(BaseConfig config) {
        this.config = config;
    }

    public BaseConfig getConfig() {
        return config;
    }

    /**
     * @param type a service proxy class with a public no-argument constructor, such as
     *             Notifications
     * @return a new proxy of that class joined to this backend
     */
    public <T extends ServiceProxy> T getServiceProxy(Class<T> type) throws ServiceProxyException {
        try {
            // A private, absent, abstract or throwing no-argument constructor ends in
            // ServiceProxyException.
            T proxy = type.getDeclaredConstructor().newInstance();
            // Set after construction, so the proxy's own constructor still sees a null backend.
            proxy.mobileBackend = this;
            return proxy;
        } catch (ReflectiveOperationException e) {
            throw new ServiceProxyException("Can`t create " + type.getSimpleName() + ": " + e);
        }
    }
}
