package examples.tingyun;

import com.tingyun.agent.proxy.AgentProxy;
import com.tingyun.api.agent.inspect.Inspecter;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.concurrent.CompletableFuture;

import org.apache.dubbo.common.URL;
import org.apache.dubbo.monitor.support.MonitorFilter;
import org.apache.dubbo.remoting.Channel;
import org.apache.dubbo.rpc.AppResponse;
import org.apache.dubbo.rpc.Invocation;
import org.apache.dubbo.rpc.Invoker;
import org.apache.dubbo.rpc.RpcContext;
import org.apache.dubbo.rpc.RpcInvocation;
import org.apache.dubbo.rpc.protocol.dubbo.FutureAdapter;
import org.apache.dubbo.rpc.proxy.AbstractProxyInvoker;

/**
 * Plays the Tingyun agent's part for the agent-plugin-dubbo20 plug-in: calls its woven methods with real Dubbo 2.7.23 URL and
 * RpcInvocation objects (handing in the original bodies, which are Dubbo's own code in a woven run, through the
 * stand-in's Inspecter.original), then prints what the stand-in agent recorded.
 */
public class TingyunExample {

    public interface GreetingService {
        String greet(String name);
    }

    static class GreetingServiceImpl implements GreetingService {
        public String greet(String name) {
            return "hello " + name;
        }
    }

    /** The provider's invoker; its invoke and getUrl are the plug-in's woven versions. */
    static class GreetingInvoker extends AbstractProxyInvoker<GreetingService> implements Invoker<GreetingService> {
        final GreetingService service = new GreetingServiceImpl();

        public Class<GreetingService> getInterface() {
            return GreetingService.class;
        }

        public boolean isAvailable() {
            return true;
        }

        public void destroy() {
        }

        Object call(Invocation invocation) throws Throwable {
            return doInvoke(service, invocation.getMethodName(), invocation.getParameterTypes(), invocation.getArguments());
        }
    }

    public static void main(String[] args) throws Exception {
        // The version in the URL matches the version attachment set on the provider's invocation.
        URL url = URL.valueOf("dubbo://127.0.0.1:20880/" + GreetingService.class.getName() + "?version=1.0.0");
        GreetingInvoker invoker = new GreetingInvoker();

        // provider: MonitorFilter -> AbstractProxyInvoker.invoke -> doInvoke -> the service
        RpcInvocation provided = invocation("provider");
        provided.setAttachment("path", GreetingService.class.getName());
        provided.setAttachment("dubbo", "2.0.2");
        provided.setAttachment("interface", GreetingService.class.getName());
        provided.setAttachment("version", "1.0.0");
        // This is the trace header as it would arrive from an upstream caller.
        provided.setAttachment("TingyunID", "x=upstream");
        provided.setAttachment("tenant", "acme");
        // Each body registered under a key runs where the woven method would run Dubbo's own code
        // for that key.
        Inspecter.original("MonitorFilter.invoke", () -> invoker.invoke(provided));
        Inspecter.original("AbstractProxyInvoker.getUrl", () -> url);
        Inspecter.original("AbstractProxyInvoker.invoke", () -> new AppResponse(invoker.call(provided)));
        Inspecter.original("AbstractProxyInvoker.doInvoke", () -> invoker.service.greet("provider"));
        // RpcContext takes the side from this URL. No side parameter means provider side, and
        // side=consumer below means consumer side.
        RpcContext.getContext().setUrl(url);
        System.out.println("provider result: " + new MonitorFilter().invoke(invoker, provided).getValue());

        // consumer: MonitorFilter on the consumer side
        RpcInvocation consumed = invocation("consumer");
        Inspecter.original("MonitorFilter.invoke", () -> new AppResponse(invoker.service.greet("consumer")));
        RpcContext.getContext().setUrl(url.addParameter("side", "consumer"));
        System.out.println("consumer result: " + new MonitorFilter().invoke(invoker, consumed).getValue());
        // The consumer invocation started with an empty map, so whatever it now holds was added
        // during the call.
        System.out.println("consumer attachments: " + consumed.getAttachments());

        // consumer over a channel: ChannelWrappedInvoker, twice
        InetSocketAddress remote = new InetSocketAddress(InetAddress.getLoopbackAddress(), url.getPort());
        Channel channel = (Channel) Proxy.newProxyInstance(Channel.class.getClassLoader(), new Class<?>[]{Channel.class},
                (proxy, method, methodArgs) -> "getRemoteAddress".equals(method.getName()) ? remote : null);
        // Reflection is used because ChannelWrappedInvoker and its doInvoke are not public.
        Class<?> type = Class.forName("org.apache.dubbo.rpc.protocol.dubbo.ChannelWrappedInvoker");
        Constructor<?> constructor = type.getDeclaredConstructor(Class.class, Channel.class, URL.class, String.class);
        constructor.setAccessible(true);
        Object channelInvoker = constructor.newInstance(GreetingService.class, channel, url, GreetingService.class.getName());
        Method doInvoke = type.getDeclaredMethod("doInvoke", Invocation.class);
        doInvoke.setAccessible(true);
        Inspecter.original("ChannelWrappedInvoker.doInvoke", () -> new AppResponse(invoker.service.greet("channel")));
        RpcInvocation first = invocation("channel");
        // Two separate invocations, so the attachments of each call can be compared.
        RpcInvocation second = invocation("channel");
        doInvoke.invoke(channelInvoker, first);
        doInvoke.invoke(channelInvoker, second);
        System.out.println("channel attachments, first call: " + first.getAttachments() + ", second call: " + second.getAttachments());

        // async response: FutureAdapter, its future completed on another thread
        CompletableFuture<AppResponse> future = new CompletableFuture<>();
        // The adapter is only constructed and not kept; its future is completed afterwards on
        // another thread.
        new FutureAdapter<Object>(future) {
        };
        // join makes the completion happen before the records are printed.
        CompletableFuture.runAsync(() -> future.complete(new AppResponse("hello async"))).join();

        System.out.println("--- recorded by the agent ---");
        AgentProxy.getAgent().records().forEach(System.out::println);
    }

    private static RpcInvocation invocation(String name) {
        RpcInvocation invocation = new RpcInvocation();
        invocation.setMethodName("greet");
        invocation.setParameterTypes(new Class<?>[]{String.class});
        invocation.setArguments(new Object[]{name});
        // A fresh mutable map, so attachments can be added during the calls.
        invocation.setObjectAttachments(new HashMap<>());
        return invocation;
    }
}
