package examples.sgp;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.dubbo.common.URL;
import org.apache.dubbo.monitor.Monitor;
import org.apache.dubbo.monitor.MonitorFactory;

/**
 * Dubbo monitor "recording" (dubbo:monitor address="recording://127.0.0.1"): keeps the statistics that Dubbo's
 * MonitorFilter collects, so that a run can show them.
 */
public class RecordingMonitorFactory implements MonitorFactory {

    /** The statistics collected so far, one URL a call (interface, method, side, elapsed, ...). */
    public static final List<URL> COLLECTED = new CopyOnWriteArrayList<>();

    @Override
    public Monitor getMonitor(final URL url) {
        return new Monitor() {
            @Override
            public URL getUrl() {
                return url;
            }

            @Override
            public boolean isAvailable() {
                return true;
            }

            @Override
            public void destroy() {
            }

            @Override
            public void collect(URL statistics) {
                COLLECTED.add(statistics);
            }

            @Override
            public List<URL> lookup(URL query) {
                return new ArrayList<>(COLLECTED);
            }
        };
    }
}
