package org.apache.dubbo.rpc.proxy;

import com.zenbevex.agent.plugin.apache.dubbo20.InboundWrapper;
import com.zenbevex.agent.plugin.apache.dubbo20.RequestWrapper;
import com.tingyun.agent.proxy.ActionNamePriority;
import com.tingyun.agent.proxy.AgentProxy;
import com.tingyun.agent.proxy.reflect.Invoker;
import com.tingyun.api.agent.Trace;
import com.tingyun.api.agent.inspect.Inspect;
import com.tingyun.api.agent.inspect.Inspecter;
import com.tingyun.api.agent.inspect.MatchType;

import java.util.Map;

import org.apache.dubbo.common.URL;
import org.apache.dubbo.rpc.Invocation;
import org.apache.dubbo.rpc.Result;
import org.apache.dubbo.rpc.RpcException;

/**
 * Applied to every subclass of Dubbo's AbstractProxyInvoker on the provider side.
 */
@Inspect(
   type = MatchType.BaseClass
)
public abstract class AbstractProxyInvoker<T> {
   protected Object doInvoke(T proxy, String methodName, Class<?>[] parameterTypes, Object[] arguments) throws Throwable {
      try {
         // Instruments the actual service method, found on the proxy by name and parameter types,
         // under DubboProvider.
         AgentProxy.instrumentation.instrument(Invoker.getAccessibleMethodByName(proxy, methodName, parameterTypes), "DubboProvider");
      } catch (Throwable e) {
         AgentProxy.getAgent().getLogger().debug(e, "Failed to execute AbstractProxyInvoker doInvoke method.", new Object[0]);
      }

      return Inspecter.callOriginal();
   }

   @Trace(
      dispatcher = true,
      actionType = "web"
   )
   public Result invoke(Invocation invocation) throws RpcException {
      try {
         // The path is replaced by the interface name, so the action name is interface/method even
         // when the URL path differs.
         URL requestURL = this.getRequestURL(this.getUrl(), invocation);
         Map<String, String> attachs = invocation.getAttachments();
         if (attachs != null) {
            AgentProxy.getAgent().getAction().setWebRequest(new RequestWrapper(requestURL, attachs, invocation.getMethodName()));
            AgentProxy.getAgent().getAction().provideHeaders(new InboundWrapper(attachs, requestURL.getProtocol()));
         }

         AgentProxy.getAgent().getAction().setActionName(ActionNamePriority.FRAMEWORK, false, "DubboProvider", new String[]{this.generateOperationName(requestURL, invocation)});
      } catch (Throwable e) {
         AgentProxy.getAgent().getLogger().debug(e, "Failed to execute AbstractProxyInvoker invoke method.", new Object[0]);
      }

      return Inspecter.callOriginal();
   }

   public URL getUrl() {
      // Returns the woven class's own URL.
      return Inspecter.callOriginal();
   }

   public abstract Class<T> getInterface();

   private String generateOperationName(URL requestURL, Invocation invocation) {
      StringBuilder name = new StringBuilder();
      name.append(requestURL.getPath());
      name.append("/" + invocation.getMethodName());
      return name.toString();
   }

   private URL getRequestURL(URL url, Invocation invocation) {
      // Keeps protocol, host, port and parameters of the invoker URL; only the path changes.
      return new URL(url.getProtocol(), url.getHost(), url.getPort(), this.getInterface().getName(), url.getParameters());
   }
}
