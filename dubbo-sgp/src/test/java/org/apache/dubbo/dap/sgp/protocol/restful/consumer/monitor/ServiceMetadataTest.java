package org.apache.dubbo.dap.sgp.protocol.restful.consumer.monitor;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.apache.cxf.message.Exchange;
import org.apache.cxf.message.ExchangeImpl;
import org.apache.cxf.message.Message;
import org.apache.cxf.message.MessageImpl;
import org.apache.dubbo.common.URL;
import org.apache.dubbo.dap.sgp.protocol.restful.RequestBean;
import org.apache.dubbo.rpc.Invocation;
import org.apache.dubbo.rpc.Invoker;
import org.apache.dubbo.rpc.RpcInvocation;
import org.apache.dubbo.rpc.support.MockInvoker;
import org.junit.jupiter.api.Test;

class ServiceMetadataTest {

    /**
     * "bad template" has no method prefix. The constructor must still accept this list.
     */
    private static final String TEMPLATES = "GET:/users/{id},GET:/users/admin,POST:/users,bad template,PUT:/users/{id}/{field}";

    private static String parse(ServiceMetadata metadata, String httpMethod, String path) {
        RequestBean request = new RequestBean();
        request.setHttpMethod(httpMethod);
        request.setMethodPath(path);
        return metadata.parseMethodPath(request);
    }

    @Test
    void theBestMatchingTemplateNamesTheMethod() {
        ServiceMetadata metadata = new ServiceMetadata(TEMPLATES, "svc", "1.0");
        // The method is matched without regard to case and the trailing slash is ignored. The
        // literal segment admin wins over {id}.
        assertEquals("GET:/users/admin", parse(metadata, "get", "users/admin/"));
        // A null method is taken as GET, and the spaces around the path are trimmed.
        assertEquals("GET:/users/{id}", parse(metadata, null, " /users/42 "));
        assertEquals("POST:/users", parse(metadata, "POST", "/users"));
        assertEquals("PUT:/users/{id}/{field}", parse(metadata, "PUT", "/users/42/name"));
        // A template with a regular expression is returned as written.
        assertEquals("GET:/items/{id:[0-9]+}", parse(new ServiceMetadata("GET:/items/{id:[0-9]+}", "svc", "1.0"), "GET", "/items/42"));
    }

    @Test
    void anUnknownPathOrVersionStarGivesUnknow() {
        ServiceMetadata metadata = new ServiceMetadata(TEMPLATES, "svc", "1.0");
        // A known path with a method that has no template gives unknow under the request's method.
        assertEquals("DELETE:/unknow", parse(metadata, "DELETE", "/users/42"));
        // {id} matches one segment only, and no GET template has two.
        assertEquals("GET:/unknow", parse(metadata, "GET", "/users/42/name"));
        // Version "*" never names a method, even for a path that matches exactly.
        assertEquals("GET:/unknow", parse(new ServiceMetadata(TEMPLATES, "svc", "*"), "GET", "/users/admin"));
    }

    @Test
    void anAnswerToARequestTheMonitorFilterDidNotCountIsLeftAlone() {
        // The exchange holds an invoker and an invocation but nothing the monitor filter counted.
        Message message = new MessageImpl();
        Exchange exchange = new ExchangeImpl();
        message.setExchange(exchange);
        exchange.put(Invoker.class, new MockInvoker<>(URL.valueOf("mock://127.0.0.1/svc"), Object.class));
        exchange.put(Invocation.class, new RpcInvocation());
        assertDoesNotThrow(() -> new MonitorInInterceptor().handleMessage(message));
    }
}
