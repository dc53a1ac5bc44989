package org.apache.dubbo.dap.sgp.protocol.restful.consumer.monitor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.apache.dubbo.dap.sgp.protocol.restful.RequestBean;
import org.junit.jupiter.api.Test;

class ServiceMetadataTest {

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
        assertEquals("GET:/users/admin", parse(metadata, "get", "users/admin/"));
        assertEquals("GET:/users/{id}", parse(metadata, null, " /users/42 "));
        assertEquals("POST:/users", parse(metadata, "POST", "/users"));
        assertEquals("PUT:/users/{id}/{field}", parse(metadata, "PUT", "/users/42/name"));
    }

    @Test
    void anUnknownPathOrVersionStarGivesUnknow() {
        ServiceMetadata metadata = new ServiceMetadata(TEMPLATES, "svc", "1.0");
        assertEquals("DELETE:/unknow", parse(metadata, "DELETE", "/users/42"));
        assertEquals("GET:/unknow", parse(metadata, "GET", "/users/42/name"));
        assertEquals("GET:/unknow", parse(new ServiceMetadata(TEMPLATES, "svc", "*"), "GET", "/users/admin"));
    }
}
