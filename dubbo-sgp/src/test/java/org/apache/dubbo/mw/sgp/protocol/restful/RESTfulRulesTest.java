package org.apache.dubbo.mw.sgp.protocol.restful;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.HashSet;

import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;

import org.apache.cxf.jaxrs.client.WebClient;
import org.apache.dubbo.common.URL;
import org.apache.dubbo.mw.sgp.security.authority.AuthorityCheckHelper;
import org.apache.dubbo.rpc.RpcException;
import org.junit.jupiter.api.Test;

class RESTfulRulesTest {

    interface Resource {
        @GET
        @Path("users/{id}/")
        String get(String id);

        @POST
        String create(String body);

        @Path("/")
        @GET
        String root();

        /**
         * This method has no HTTP annotation, so it is left out of the names.
         */
        String notRestful();
    }

    @Test
    void restfulMethodNamesComeFromTheAnnotations() {
        String names = RESTfulUtils.getRestfulMethodNames(Resource.class);
        // Order is not asserted. "users/{id}/" loses its trailing slash and gains a leading one,
        // POST without @Path gives an empty path, and "/" stays "/".
        assertEquals(new HashSet<>(Arrays.asList("GET:/users/{id}", "POST:", "GET:/")),
                new HashSet<>(Arrays.asList(names.split(","))));
    }

    @Test
    void rpcExceptionCodesFourAndSevenAreForbidden() {
        // Codes 4 and 7 give 403 whether the RpcException is thrown directly or wrapped as a
        // cause.
        assertEquals(403, RpcExceptionCodeHTTPCodeChanger.getHTTPCodeFromRpcException(new RpcException(4, "x")));
        assertEquals(403, RpcExceptionCodeHTTPCodeChanger.getHTTPCodeFromRpcException(
                new IllegalStateException(new RpcException(7, "x"))));
        // -1 means no HTTP code applies.
        assertEquals(-1, RpcExceptionCodeHTTPCodeChanger.getHTTPCodeFromRpcException(new RpcException(2, "x")));
        assertEquals(-1, RpcExceptionCodeHTTPCodeChanger.getHTTPCodeFromRpcException(new IllegalStateException()));
    }

    @Test
    void onlyFiveLevelsOfTheCauseChainAreSearched() {
        // After four wrappers, the RpcException is the fifth level and is still found. One more
        // wrapper hides it.
        Throwable depth4 = new RpcException(4, "x");
        for (int i = 0; i < 4; i++) {
            depth4 = new RuntimeException(depth4);
        }
        assertEquals(403, RpcExceptionCodeHTTPCodeChanger.getHTTPCodeFromRpcException(depth4));
        assertEquals(-1, RpcExceptionCodeHTTPCodeChanger.getHTTPCodeFromRpcException(new RuntimeException(depth4)));
    }

    @Test
    void aConsumerProxyAddressesTheServiceOnceWhateverTheProviderInterface() {
        String provider = "restful://127.0.0.1:8080/demo.Itf?servicename=demo&version=1.0.0&warname=demo-war";
        RESTfulProtocol protocol = new RESTfulProtocol();
        // With or without ProviderInterface, the base URI is host, warname, "sgp", servicename and
        // version.
        for (String url : new String[] {provider, provider + "&ProviderInterface=com.huawei.dap.wrapper.WrapperServiceItf"}) {
            Resource ref = protocol.createConsumerProxy(Resource.class, URL.valueOf(url));
            assertEquals("http://127.0.0.1:8080/demo-war/sgp/demo/1.0.0", WebClient.client(ref).getBaseURI().toString());
        }
    }

    @Test
    void theServiceNameIsThePathBetweenSgpAndTheVersion() {
        // Only the part between "/sgp" and the version is returned, with its leading slash. A full
        // URL and a trailing slash are both accepted.
        assertEquals("/demo", AuthorityCheckHelper.getServiceName("/demo-war/sgp/demo/1.0.0"));
        assertEquals("/demo/1.0.0", AuthorityCheckHelper.getServiceName("http://127.0.0.1:8080/demo-war/sgp/demo/1.0.0/"));
    }
}
