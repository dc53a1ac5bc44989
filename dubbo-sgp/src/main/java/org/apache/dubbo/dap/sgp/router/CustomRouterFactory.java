package org.apache.dubbo.dap.sgp.router;

import org.apache.dubbo.common.URL;
import org.apache.dubbo.rpc.cluster.Router;
import org.apache.dubbo.rpc.cluster.RouterFactory;

public class CustomRouterFactory implements RouterFactory {
    public static final String NAME = "parameter";

    @Override
    public Router getRouter(URL url) {
        // Each call builds a new router bound to the given URL.
        return new CustomRouter(url);
    }
}
