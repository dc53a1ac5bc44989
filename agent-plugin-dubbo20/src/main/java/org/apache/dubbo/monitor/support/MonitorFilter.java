package org.apache.dubbo.monitor.support;

import com.zenbevex.agent.plugin.apache.dubbo20.InboundWrapper;
import com.zenbevex.agent.plugin.apache.dubbo20.OutboundWrapper;
import com.zenbevex.agent.plugin.apache.dubbo20.RequestWrapper;
import com.tingyun.agent.proxy.ActionNamePriority;
import com.tingyun.agent.proxy.AgentProxy;
import com.tingyun.api.agent.Trace;
import com.tingyun.api.agent.TracedMethod;
import com.tingyun.api.agent.datastore.RPCParameters;
import com.tingyun.api.agent.inspect.Inspect;
import com.tingyun.api.agent.inspect.Inspecter;

import java.util.Map;

import org.apache.dubbo.common.URL;
import org.apache.dubbo.rpc.Invocation;
import org.apache.dubbo.rpc.Invoker;
import org.apache.dubbo.rpc.Result;
import org.apache.dubbo.rpc.RpcContext;
import org.apache.dubbo.rpc.RpcException;

/**
 * Woven into Dubbo's MonitorFilter; every call is traced as a web action and then handed to the
 * original invoke.
 */
@Inspect
public class MonitorFilter {
    @Trace(dispatcher = true, actionType = "web")
    public Result invoke( Invoker<?> invoker, Invocation invocation) throws RpcException {

        try {
            RpcContext rpcContext = RpcContext.getContext();
            boolean isConsumer = rpcContext.isConsumerSide();
            URL requestURL = invoker.getUrl();
            TracedMethod tracedMethod = AgentProxy.getAgent().getTracedMethod();
            String protocol = requestURL.getProtocol();

            // Consumer calls are reported as external RPC and carry agent headers out; provider
            // calls become the traced web request.
            if (isConsumer) {
                tracedMethod.reportAsExternal(RPCParameters.vendor("Dubbo").protocol(protocol).instance(requestURL.getHost(), requestURL.getPort()).path(requestURL.getAbsolutePath()).operator(invocation.getMethodName()).noOutboundHeaders().build());
                // The wrapper writes into the invocation's own attachment map, so the headers are
                // in place before the original invoke sends it.
                tracedMethod.addOutboundRequestHeaders(new OutboundWrapper(invocation.getAttachments(),protocol));
            } else {
                Map<String, String> attachments = invocation.getAttachments();
                // Without attachments there are no headers to read, but the action is still named.
                if (attachments != null) {
                    AgentProxy.getAgent().getAction().setWebRequest(new RequestWrapper(requestURL, attachments, invocation.getMethodName()));
                    AgentProxy.getAgent().getAction().provideHeaders(new InboundWrapper(attachments,protocol));
                }
                // Named path/method, e.g. DubboProvider with java.lang.Runnable/run.
                AgentProxy.getAgent().getAction().setActionName(ActionNamePriority.FRAMEWORK, false, "DubboProvider", generateOperationName(requestURL, invocation));
            }
        }catch (Throwable e) {
            AgentProxy.getAgent().getLogger().debug(e, "Failed to execute MonitorFilter invoke.");
        }

        // Reached even when tracing failed, so agent errors never stop the RPC.
        return Inspecter.callOriginal();
    }


    private String generateOperationName(URL requestURL, Invocation invocation) {
        StringBuilder  operationName = new StringBuilder();
        operationName.append(requestURL.getPath());
        operationName.append("/" + invocation.getMethodName());
        return operationName.toString();
    }
}
