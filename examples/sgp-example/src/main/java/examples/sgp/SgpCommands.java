/*
 * Turns one command line into a text answer by calling into the launcher's Spring beans, the
 * provider tools, the general RESTfulDispatcher consumer, the ZooKeeper registry or the recording
 * monitor. run catches every exception and reports it as text. The helpers are shared across
 * commands. request builds the RequestBean used by "general" and "async". dispatcher waits until
 * the static consumer cache knows the service, and consumers relies on that wait.
 * waitUntilAnswered probes the typed reference so that "export" and "unexport" return only after
 * consumers see the change.
 */
package examples.sgp;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.ws.rs.client.InvocationCallback;
import javax.ws.rs.core.Response;

import org.apache.dubbo.common.URL;
import org.apache.dubbo.common.extension.ExtensionLoader;
import org.apache.dubbo.dap.sgp.protocol.restful.RequestBean;
import org.apache.dubbo.dap.sgp.protocol.restful.consumer.dispatcher.ConsumerReferenceCache;
import org.apache.dubbo.dap.sgp.protocol.restful.consumer.dispatcher.RESTfulDispatcher;
import org.apache.dubbo.dap.sgp.protocol.restful.provider.ProviderTools;
import org.apache.dubbo.dap.sgp.router.ParametersMap;
import org.apache.dubbo.registry.RegistryFactory;

/**
 * The launcher's commands, one a line:
 * "typed NAME" (typed dubbo:reference of version 1.0.0), "unexport", "export", "health",
 * "route NAMES" (router "parameter" sending the comma separated NAMES to 2.0.0), "routed NAME" (typed reference of
 * any version, routed), "general NAME [VERSION]" and "async NAME [VERSION]" (general request through
 * RESTfulDispatcher, synchronous and asynchronous), "count [VERSION]" (provider instances seen by the general
 * consumer; "*" for all versions), "monitor" (general requests collected by Dubbo's MonitorFilter).
 */
public final class SgpCommands {

    /**
     * The service's interface name is the key used in request beans, in consumer cache lookups and
     * in the router URL path.
     */
    public static final String SERVICE = HelloService.class.getName();

    private SgpCommands() {
    }

    public static String run(String line) {
        // Splitting on whitespace runs of an empty line or one with leading blanks gives "" as the
        // first word, which falls to "unknown command".
        String[] words = line.split("\\s+");
        // The second word defaults to "world" and the third to "1.0.0". For example, "general bob
        // 2.0.0" gives arg bob and version 2.0.0.
        String arg = words.length > 1 ? words[1] : "world";
        String version = words.length > 2 ? words[2] : "1.0.0";
        try {
            switch (words[0]) {
                case "typed":
                    return typed("helloRef").hello(arg);
                case "routed":
                    return typed("helloAnyRef").hello(arg);
                case "route":
                    route(arg);
                    return "router parameter: " + arg + " go to 2.0.0";
                case "unexport":
                    ProviderTools.unexportServices();
                    // This returns once the probe fails, or after the 20 s deadline with no error.
                    waitUntilAnswered(false);
                    return "services un-exported";
                case "export":
                    ProviderTools.exportServices();
                    waitUntilAnswered(true);
                    return "services re-exported";
                case "health":
                    return "registry healthy: " + ProviderTools.isRegistryHealthy();
                case "general":
                    // A second request bean is built only to show which method path the dispatcher
                    // parses from it.
                    Response response = consumers().getConsumerReference(SERVICE, version).request(request(arg, version));
                    return "HTTP " + response.getStatus() + ": " + response.readEntity(String.class)
                            + " (method " + RESTfulDispatcher.parseMethodPath(request(arg, version), version) + ")";
                case "async":
                    // Waits at most 10 s. A TimeoutException or a failed callback reaches the
                    // catch below as "failed: ...".
                    return "HTTP 200 (async): " + async(arg, version).get(10, TimeUnit.SECONDS);
                case "count":
                    // Here the version is the second word, not the third, so "count 2.0.0" counts
                    // that version.
                    String countVersion = words.length > 1 ? words[1] : "1.0.0";
                    return "provider instances of version " + countVersion + ": "
                            + consumers().getProviderInstanceNumber(SERVICE, countVersion);
                case "monitor":
                    StringBuilder collected = new StringBuilder("general requests collected by Dubbo's monitor filter:");
                    for (URL statistics : RecordingMonitorFactory.COLLECTED) {
                        // Only general requests are listed, so the typed reference calls recorded
                        // by the same monitor are skipped.
                        if (statistics.getServiceInterface().endsWith("GeneralRequestItf")) {
                            collected.append("\n  ").append(statistics.getParameter("method")).append(" to ")
                                    .append(statistics.getParameter("provider")).append(" elapsed=")
                                    .append(statistics.getParameter("elapsed")).append(" ms");
                        }
                    }
                    return collected.toString();
                default:
                    return "unknown command: " + line;
            }
        } catch (Exception e) {
            // The command loop always gets a line back, even when a call, timeout or registry
            // write fails.
            return "failed: " + e;
        }
    }

    /** Waits (up to 20 s) until the typed reference of version 1.0.0 is answered, or no longer answered. */
    private static void waitUntilAnswered(boolean answered) throws InterruptedException {
        // Polls every 200 ms, so there are at most about 100 probes. When the deadline passes it
        // just returns and the caller reports success anyway.
        long deadline = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < deadline) {
            try {
                // A successful call means the service is answered, and a RuntimeException means it
                // is not. The method returns when the observed state matches the one asked for.
                typed("helloRef").hello("probe");
                if (answered) {
                    return;
                }
            } catch (RuntimeException e) {
                if (!answered) {
                    return;
                }
            }
            Thread.sleep(200);
        }
    }

    public static HelloService typed(String beanName) {
        // Beans come from the context held by SgpLauncher, so that context must be started before
        // any command runs.
        return SgpLauncher.getContext().getBean(beanName, HelloService.class);
    }

    /** GET /hello/NAME of examples.sgp.HelloService in the given version. */
    public static RequestBean request(String name, String version) {
        RequestBean request = new RequestBean();
        request.setServiceName(SERVICE);
        request.setServiceVersion(version);
        request.setHttpMethod("GET");
        // For the name bob this gives "/hello/bob", which matches the @Path "hello/{name}" of
        // HelloService.
        request.setMethodPath("/hello/" + name);
        return request;
    }

    /** The answer to a request sent through RESTfulDispatcher.doAsyncDispatcher, as its callback gets it. */
    public static CompletableFuture<String> async(String name, String version) throws InterruptedException {
        final CompletableFuture<String> answer = new CompletableFuture<>();
        RequestBean request = request(name, version);
        // The future is completed from the dispatcher's callback, so async returns before any
        // answer arrives.
        request.setServiceResponseCallBack(new InvocationCallback<Response>() {
            @Override
            public void completed(Response response) {
                answer.complete(response.readEntity(String.class));
            }

            @Override
            public void failed(Throwable throwable) {
                answer.completeExceptionally(throwable);
            }
        });
        // dispatcher() can block for up to 20 s before the request is sent.
        dispatcher().doAsyncDispatcher(request);
        return answer;
    }

    /** The general consumer (bean restfulDispatcher, made on first use), once it has followed the providers. */
    public static RESTfulDispatcher dispatcher() throws InterruptedException {
        // The bean lookup creates the dispatcher on first use. The loop then polls the static
        // cache until any versions of the service appear. On timeout the dispatcher is still
        // returned, and a later cache lookup may then fail.
        RESTfulDispatcher dispatcher = SgpLauncher.getContext().getBean("restfulDispatcher", RESTfulDispatcher.class);
        long deadline = System.currentTimeMillis() + 20000;
        while (RESTfulDispatcher.getConsumerReferenceCache().getAllVersionOfOneService(SERVICE) == null
                && System.currentTimeMillis() < deadline) {
            Thread.sleep(200);
        }
        return dispatcher;
    }

    public static ConsumerReferenceCache consumers() throws InterruptedException {
        // Called only for its waiting, because the cache is reached through a static accessor.
        dispatcher();
        return RESTfulDispatcher.getConsumerReferenceCache();
    }

    /** Router rule of router "parameter" for the service, written to the registry. */
    public static void route(String v2Names) {
        ParametersMap rule = new ParametersMap();
        // NameVersionSelector splits this value on commas. After "route alice,bob", "routed alice"
        // goes to 2.0.0 and "routed carol" goes to 1.0.0.
        rule.put(NameVersionSelector.V2_NAMES, v2Names);
        // The rule is encoded into the "rule" parameter of a routers-category URL whose path is
        // the service name.
        URL routerUrl = URL.valueOf("route://0.0.0.0/" + SERVICE + "?category=routers&router=parameter&dynamic=false"
                + "&force=true").addParameter("rule", rule.encode());
        // The adaptive RegistryFactory picks its implementation from the URL protocol, here
        // zookeeper on the port the launcher exposes.
        ExtensionLoader.getExtensionLoader(RegistryFactory.class).getAdaptiveExtension()
                .getRegistry(URL.valueOf("zookeeper://127.0.0.1:" + SgpLauncher.getZookeeperPort()))
                .register(routerUrl);
    }

}
