package com.zenbevex.agent.plugin.apache.dubbo20;

import org.apache.dubbo.common.URL;

/**
 * Remote address resolved from the channel, kept with the invoker URL; all fields are fixed at
 * construction.
 */
public class IPAndPort {
    private final String ip;
    private final int port;
    private final URL url;

    public IPAndPort(String ip, int port, URL url) {
        this.ip = ip;
        this.port = port;
        this.url = url;
    }

    public String getIp() {
        return ip;
    }

    public int getPort() {
        return port;
    }

    public URL getUrl() {
        return url;
    }
}
