// Stand-in for the Tingyun APM agent (proprietary, not served): only what the agent-plugin-dubbo20 plug-in calls.
package com.tingyun.api.agent.datastore;

/** What an external RPC call is reported as. */
public class RPCParameters {
    private final String vendor;
    private final String protocol;
    private final String host;
    private final int port;
    private final String path;
    private final String operator;

    private RPCParameters(Builder b) {
        vendor = b.vendor;
        protocol = b.protocol;
        host = b.host;
        port = b.port;
        path = b.path;
        operator = b.operator;
    }

    public static Builder vendor(String vendor) {
        Builder b = new Builder();
        b.vendor = vendor;
        return b;
    }

    @Override
    public String toString() {
        return vendor + " " + protocol + "://" + host + ":" + port + path + " " + operator;
    }

    public static class Builder {
        private String vendor;
        private String protocol;
        private String host;
        private int port;
        private String path;
        private String operator;

        public Builder protocol(String protocol) {
            this.protocol = protocol;
            return this;
        }

        public Builder instance(String host, int port) {
            this.host = host;
            this.port = port;
            return this;
        }

        public Builder path(String path) {
            this.path = path;
            return this;
        }

        public Builder operator(String operator) {
            this.operator = operator;
            return this;
        }

        /** The caller writes the outbound headers itself (addOutboundRequestHeaders); this stand-in never adds them here. */
        public Builder noOutboundHeaders() {
            return this;
        }

        public RPCParameters build() {
            return new RPCParameters(this);
        }
    }
}
