package org.apache.dubbo.rpc.protocol.dubbo;

import com.zenbevex.agent.plugin.apache.dubbo20.IPAndPort;
import com.zenbevex.agent.plugin.apache.dubbo20.OutboundWrapper;
import com.tingyun.agent.proxy.AgentProxy;
import com.tingyun.api.agent.Trace;
import com.tingyun.api.agent.TracedMethod;
import com.tingyun.api.agent.datastore.RPCParameters;
import com.tingyun.api.agent.inspect.Inspect;
import com.tingyun.api.agent.inspect.Inspecter;
import com.tingyun.api.agent.inspect.NewField;

import java.net.InetSocketAddress;

import org.apache.dubbo.common.URL;
import org.apache.dubbo.remoting.Channel;
import org.apache.dubbo.rpc.Invocation;
import org.apache.dubbo.rpc.Result;
import org.apache.dubbo.rpc.protocol.AbstractInvoker;

/**
 * Woven into Dubbo's ChannelWrappedInvoker; the remote address is captured once per invoker and
 * reported on every call.
 */
@Inspect
class ChannelWrappedInvoker<T> extends AbstractInvoker {
    @NewField
    private OutboundWrapper outboundWrapper;
    @NewField
    private IPAndPort ipAndPort;

    ChannelWrappedInvoker(Class<T> serviceType, Channel channel, URL url, String serviceKey) {
        try {
            InetSocketAddress address = channel.getRemoteAddress();
            String addressText = address.getAddress().toString();
            int index = addressText.indexOf("/", 1);
            // The reported port is the channel's remote port, not the URL's.
            ipAndPort = new IPAndPort(index > 0 ? addressText.substring(index + 1) : addressText.substring(1), address.getPort(), url);
        } catch (Throwable e) {
            // On failure both fields stay null, so doInvoke reports nothing.
            outboundWrapper = null;
            ipAndPort = null;
            AgentProxy.getAgent().getLogger().debug(e, "Failed to execute ChannelWrappedInvoker constructor method");
        }
    }

    @Trace
    protected Result doInvoke( Invocation invocation) throws Throwable {
        try {
            if (this.ipAndPort != null) {
                URL url = this.ipAndPort.getUrl();
                String protocol = url.getProtocol();
                TracedMethod tracedMethod = AgentProxy.getAgent().getTracedMethod();
                tracedMethod.reportAsExternal(RPCParameters.vendor("Dubbo").protocol(protocol).instance(this.ipAndPort.getIp(), this.ipAndPort.getPort()).path(url.getAbsolutePath()).operator(invocation.getMethodName()).noOutboundHeaders().build());
                // A new wrapper per call, writing into this invocation's attachments.
                this.outboundWrapper = new OutboundWrapper(invocation.getAttachments(), protocol);
                tracedMethod.addOutboundRequestHeaders(this.outboundWrapper);

            } else if (this.outboundWrapper != null) {
                // Without an address, headers held by an earlier wrapper are copied into this
                // invocation.
                invocation.getAttachments().putAll(this.outboundWrapper.getAttachements());
            }
        } catch (Throwable e) {
            AgentProxy.getAgent().getLogger().debug(e, "Failed to execute ChannelWrappedInvoker doInvoke method");
        }
        return Inspecter.callOriginal();
    }


    public void destroy() {
        // Drops the held headers before the original destroy runs.
        outboundWrapper = null;
        Inspecter.callOriginal();
    }
}
