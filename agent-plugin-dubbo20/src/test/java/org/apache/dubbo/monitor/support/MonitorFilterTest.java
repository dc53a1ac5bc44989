package org.apache.dubbo.monitor.support;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tingyun.agent.proxy.AgentProxy;
import com.tingyun.api.agent.inspect.Inspecter;

import java.lang.reflect.Proxy;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.apache.dubbo.common.URL;
import org.apache.dubbo.rpc.AppResponse;
import org.apache.dubbo.rpc.Invoker;
import org.apache.dubbo.rpc.RpcContext;
import org.apache.dubbo.rpc.RpcInvocation;
import org.apache.dubbo.rpc.proxy.AbstractProxyInvoker;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class MonitorFilterTest {
    private static final URL DUBBO = URL.valueOf("dubbo://127.0.0.1:20880/java.lang.Runnable");
    private static final URL REST = URL.valueOf("rest://127.0.0.1:8080/java.lang.Runnable");

    @BeforeEach
    void clear() {
        AgentProxy.getAgent().clear();
        // Every test starts with no records and an original invoke that answers ok.
        Inspecter.original("MonitorFilter.invoke", () -> new AppResponse("ok"));
    }

    @Test
    void providerCallIsTracedAsWebAction() {
        // Framework keys and TingyunID are filtered from parameters, so only tenant should appear
        // in the web request.
        Map<String, String> attachments = Map.of("path", "java.lang.Runnable", "dubbo", "2.0.2", "interface", "java.lang.Runnable",
                "version", "1.0.0", "TingyunID", "x=up", "tenant", "acme");
        invoke(DUBBO, DUBBO, attachments);
        recorded("web request: dubbo://127.0.0.1:20880/java.lang.Runnable.run {tenant=acme}");
        recorded("inbound headers (MESSAGE): TingyunID=x=up");
        recorded("action name (FRAMEWORK): DubboProvider/java.lang.Runnable/run");

        // The same provider trace through AbstractProxyInvoker, whose URL comes from the stubbed
        // getUrl.
        Inspecter.original("AbstractProxyInvoker.getUrl", () -> DUBBO);
        AbstractProxyInvoker<Runnable> proxyInvoker = new AbstractProxyInvoker<Runnable>() {
            public Class<Runnable> getInterface() {
                return Runnable.class;
            }
        };
        // Cleared so the asserts below see only the second call.
        AgentProxy.getAgent().clear();
        proxyInvoker.invoke(invocation(attachments));
        recorded("web request: dubbo://127.0.0.1:20880/java.lang.Runnable.run {tenant=acme}");
        recorded("action name (FRAMEWORK): DubboProvider/java.lang.Runnable/run");
    }

    @Test
    void consumerCallIsReportedAndCarriesHeaders() {
        // side=consumer on the context URL makes the filter take the consumer branch.
        RpcInvocation invocation = invoke(DUBBO, DUBBO.addParameter("side", "consumer"), Map.of());
        recorded("external RPC: Dubbo dubbo://127.0.0.1:20880/java.lang.Runnable run");
        assertTrue(invocation.getAttachment("TingyunID").startsWith("x="));
    }

    @Test
    void restProtocolGivesBase64Headers() {
        RpcInvocation invocation = invoke(REST, REST.addParameter("side", "consumer"), Map.of());
        recorded("outbound headers (BASE64): TingyunID=" + invocation.getAttachment("TingyunID"));
        assertTrue(new String(Base64.getDecoder().decode(invocation.getAttachment("TingyunID"))).startsWith("x="));

        // The provider side decodes the BASE64 header back to x=up.
        invoke(REST, REST, Map.of("TingyunID", Base64.getEncoder().encodeToString("x=up".getBytes())));
        recorded("inbound headers (BASE64): TingyunID=x=up");
    }

    private static RpcInvocation invoke(URL url, URL contextUrl, Map<String, String> attachments) {
        RpcContext.getContext().setUrl(contextUrl);
        // The proxy answers every Invoker method with url, so getUrl gives the URL under test.
        Invoker<?> invoker = (Invoker<?>) Proxy.newProxyInstance(Invoker.class.getClassLoader(), new Class<?>[]{Invoker.class},
                (proxy, method, args) -> url);
        RpcInvocation invocation = invocation(attachments);
        assertEquals("ok", new MonitorFilter().invoke(invoker, invocation).getValue());
        return invocation;
    }

    private static RpcInvocation invocation(Map<String, String> attachments) {
        RpcInvocation invocation = new RpcInvocation();
        invocation.setMethodName("run");
        // A mutable copy, since Map.of is immutable and the filter writes headers into the
        // attachments.
        invocation.setObjectAttachments(new HashMap<>(attachments));
        return invocation;
    }

    private static void recorded(String line) {
        // Records may carry a prefix, so lines are matched by suffix.
        assertTrue(AgentProxy.getAgent().records().stream().anyMatch(l -> l.endsWith(line)), () -> line + " not in " + AgentProxy.getAgent().records());
    }
}
