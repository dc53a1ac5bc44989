package cloud.ixlalor.gateway.config.api;

/**
 * Implementations begin watching in initWatcher and release their watches in close.
 */
public interface ConfigCenterService extends AutoCloseable {

    void initWatcher();
}
