package oracle.cloud.mobile.mobilebackend;

import oracle.cloud.mobile.config.IConfig;

/**
 * A client of one backend service, joined to the app's {@link MobileBackend} by
 * {@link MobileBackend#getServiceProxy(Class)}.
 */
public abstract class ServiceProxy {

    /**
     * Package-private, so Notifications, in another package, cannot set it. It stays null on a
     * proxy not built by getServiceProxy.
     */
    MobileBackend mobileBackend;

    public MobileBackend getMobileBackend() {
        return mobileBackend;
    }

    /**
     * @return this service's configuration, read from the backend's settings
     */
    protected abstract IConfig initConcreteConfig();
}
