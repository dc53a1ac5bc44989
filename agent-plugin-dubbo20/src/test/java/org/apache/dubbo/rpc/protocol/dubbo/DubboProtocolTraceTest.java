package org.apache.dubbo.rpc.protocol.dubbo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tingyun.agent.proxy.AgentProxy;
import com.tingyun.api.agent.inspect.Inspecter;

import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.apache.dubbo.common.URL;
import org.apache.dubbo.remoting.Channel;
import org.apache.dubbo.rpc.AppResponse;
import org.apache.dubbo.rpc.RpcInvocation;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class DubboProtocolTraceTest {

    @BeforeEach
    void clear() {
        AgentProxy.getAgent().clear();
    }

    @Test
    void channelInvokerReportsEachCallAndWritesItsOutboundHeaders() throws Throwable {
        InetSocketAddress remote = new InetSocketAddress(InetAddress.getLoopbackAddress(), 20881);
        // Answers every Channel method with the remote address, so getRemoteAddress gives port
        // 20881.
        Channel channel = (Channel) Proxy.newProxyInstance(Channel.class.getClassLoader(), new Class<?>[]{Channel.class},
                (proxy, method, args) -> remote);
        URL url = URL.valueOf("dubbo://127.0.0.1:20880/java.lang.Runnable");
        ChannelWrappedInvoker<Runnable> invoker = new ChannelWrappedInvoker<>(Runnable.class, channel, url, "java.lang.Runnable");
        Inspecter.original("ChannelWrappedInvoker.doInvoke", () -> new AppResponse("ok"));

        RpcInvocation first = invocation();
        RpcInvocation second = invocation();
        assertEquals("ok", invoker.doInvoke(first).getValue());
        invoker.doInvoke(second);

        List<String> records = AgentProxy.getAgent().records();
        // Two calls give two reports, both with the channel port 20881 rather than the URL's
        // 20880.
        assertEquals(2, records.stream().filter("external RPC: Dubbo dubbo://127.0.0.1:20881/java.lang.Runnable run"::equals).count(), records::toString);
        assertTrue(first.getAttachment("TingyunID").startsWith("x="));
        assertTrue(second.getAttachment("TingyunID").startsWith("x="));
    }

    @Test
    void asyncSegmentEndsWhenFutureCompletes() {
        AgentProxy.getAgent().getAction();
        CompletableFuture<AppResponse> future = new CompletableFuture<>();
        // Constructing the adapter alone must not end the segment; it ends only when the future
        // completes.
        new FutureAdapter<Object>(future) {
        };
        assertFalse(AgentProxy.getAgent().records().stream().anyMatch(l -> l.startsWith("segment ended")));

        // Completed from another thread; the timeout keeps a hang from blocking the test.
        CompletableFuture.runAsync(() -> future.complete(new AppResponse("ok"))).orTimeout(5, TimeUnit.SECONDS).join();
        List<String> records = AgentProxy.getAgent().records();
        assertTrue(records.stream().anyMatch(l -> l.startsWith("segment ended: dubbo/response/complete")), records::toString);
        assertTrue(records.stream().anyMatch(l -> l.startsWith("token expired")), records::toString);
    }

    private static RpcInvocation invocation() {
        RpcInvocation invocation = new RpcInvocation();
        invocation.setMethodName("run");
        // Mutable, since the invoker writes headers into it.
        invocation.setObjectAttachments(new HashMap<>());
        return invocation;
    }
}
