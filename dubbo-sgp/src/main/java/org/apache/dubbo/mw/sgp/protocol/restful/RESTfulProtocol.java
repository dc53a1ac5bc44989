package org.apache.dubbo.mw.sgp.protocol.restful;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.InternalServerErrorException;
import javax.ws.rs.WebApplicationException;

import org.apache.cxf.Bus;
import org.apache.cxf.BusException;
import org.apache.cxf.BusFactory;
import org.apache.cxf.configuration.jsse.TLSClientParameters;
import org.apache.cxf.endpoint.Server;
import org.apache.cxf.interceptor.Fault;
import org.apache.cxf.interceptor.Interceptor;
import org.apache.cxf.jaxrs.JAXRSServerFactoryBean;
import org.apache.cxf.jaxrs.client.ClientConfiguration;
import org.apache.cxf.jaxrs.client.JAXRSClientFactory;
import org.apache.cxf.jaxrs.client.WebClient;
import org.apache.cxf.jaxrs.lifecycle.SingletonResourceProvider;
import org.apache.cxf.message.Message;
import org.apache.cxf.transport.DestinationFactory;
import org.apache.cxf.transport.DestinationFactoryManager;
import org.apache.cxf.transport.http.HTTPConduit;
import org.apache.cxf.transport.http.HTTPTransportFactory;
import org.apache.cxf.transport.servlet.ServletController;
import org.apache.cxf.transport.servlet.servicelist.ServiceListGeneratorServlet;
import org.apache.dubbo.common.URL;
import org.apache.dubbo.common.logger.Logger;
import org.apache.dubbo.common.logger.LoggerFactory;
import org.apache.dubbo.dap.sgp.protocol.servlet.ServletTools;
import org.apache.dubbo.mw.sgp.security.authority.AuthorityCheckHelper;
import org.apache.dubbo.mw.sgp.security.kerb5.Kerb5AuthHelper;
import org.apache.dubbo.remoting.http.HttpBinder;
import org.apache.dubbo.remoting.http.HttpHandler;
import org.apache.dubbo.remoting.http.HttpServer;
import org.apache.dubbo.remoting.http.servlet.DispatcherServlet;
import org.apache.dubbo.remoting.http.servlet.ServletHttpBinder;
import org.apache.dubbo.rpc.Exporter;
import org.apache.dubbo.rpc.Invocation;
import org.apache.dubbo.rpc.Invoker;
import org.apache.dubbo.rpc.Result;
import org.apache.dubbo.rpc.RpcContext;
import org.apache.dubbo.rpc.RpcException;
import org.apache.dubbo.rpc.protocol.AbstractExporter;
import org.apache.dubbo.rpc.protocol.AbstractProxyProtocol;
import org.apache.dubbo.rpc.proxy.InvokerInvocationHandler;

/**
 * The restful protocol implementation.
 */
public class RESTfulProtocol extends AbstractProxyProtocol {

  /**
   * The default port for restful protocol server.
   */
  public static final int DEFAULT_PORT = 8080;


  private static final Logger LOGGER = LoggerFactory.getLogger(RESTfulProtocol.class);

  /**
   * One HttpServer per ip:port. Later exports on the same address reuse it.
   */
  private final Map<String, HttpServer> serverMap = new ConcurrentHashMap<String, HttpServer>();

  /**
   * Static and keyed by service key, so the JAX-RS resource built once in doExport always reaches
   * the newest invoker, even across protocol instances.
   */
  private static final Map<String, Invoker<?>> webInvokers = new ConcurrentHashMap<>();

  /**
   * Must stay above transportFactory: field initializers run in textual order, and
   * transportFactory is read from this bus.
   */
  private Bus bus = BusFactory.getDefaultBus();

  private final HTTPTransportFactory transportFactory = getDestinationFactoryFromBus(bus);

  private HttpBinder httpBinder;

  private List<Object> jaxRsBasisList = new ArrayList<>();

  private List<Interceptor<? extends Message>> jaxRsBasisInInterceptorList;

  private Interceptor<? extends Message> jaxRsBasisOutInterceptor;

  /**
   * volatile because getTLSClientParameters reads it outside the lock.
   */
  private volatile TLSClientParameters tlsClientPara;



  public RESTfulProtocol() {
    // Registers these types as RPC exceptions for AbstractProxyProtocol. getErrorCode below maps
    // them to codes.
    super(Fault.class, WebApplicationException.class);
    // The providers are shared by exported servers and consumer proxies. With auth, exported
    // servers get the Kerberos-wrapped list instead.
    jaxRsBasisList.add(new JaxrsJsonProvider());
    jaxRsBasisList.add(new CharsetFilterForJson());
    jaxRsBasisInInterceptorList = new ArrayList<>();
    jaxRsBasisInInterceptorList.add(new RESTfulReceiveInterceptor());
    jaxRsBasisOutInterceptor = new RESTfulSendInterceptor();

    httpBinder = new ServletHttpBinder();
  }

  public void setHttpBinder(HttpBinder httpBinder) {
    this.httpBinder = httpBinder;
  }

  @Override
  public int getDefaultPort() {
    return DEFAULT_PORT;
  }

  private class RESTfulServiceHandler implements HttpHandler {

    private volatile ServletController servletController;

    @Override public void handle(HttpServletRequest request, HttpServletResponse response)
        throws IOException, ServletException {
      // Built lazily and only once, because RESTfulDispatcherServlet must be initialised first.
      // Until then each request gets a 500 and nothing is cached, so a later request tries again.
      if (servletController == null) {
        DispatcherServlet instance = RESTfulDispatcherServlet.getInstance();
        if (instance == null) {
          response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
              "No such DispatcherServlet instance.");
          return;
        }

        synchronized (this) {
          if (servletController == null) {
            HttpServlet serviceListGeneratorServlet =
                new ServiceListGeneratorServlet(transportFactory.getRegistry(), bus);
            servletController = new ServletController(transportFactory.getRegistry(),
                instance.getServletConfig(), serviceListGeneratorServlet);
          }
        }
      }
      // The finally clause clears thread state on every path, including the early return after
      // sendError.
      try {
        setRemoteAddress(request);
        servletController.invoke(request, response);
      } catch (RuntimeException ex) {
        // -1 means no HTTP code is mapped, so the exception is rethrown.
        int httpCode = RpcExceptionCodeHTTPCodeChanger.getHTTPCodeFromRpcException(ex);
        if (httpCode != -1) {
          response.sendError(httpCode, ex.getMessage());
          return;
        } else {
          throw ex;
        }
      } finally {
        // remove local thread variables.
        ServletTools.removeLocalThreadVariable();
      }
    }

    private void setRemoteAddress(HttpServletRequest request) {

      // The client-host header, when present, overrides the socket peer address. The port always
      // comes from the socket.
      String clientHost = request.getHeader(RESTfulConstants.CLIENT_HOST_PARAMETER_KEY);

      if (clientHost == null) {
        LOGGER.debug("Request missing ".concat(
            RESTfulConstants.CLIENT_HOST_PARAMETER_KEY.concat(" header.")));
        clientHost = request.getRemoteAddr();
      }
      RpcContext.getContext().setRemoteAddress(clientHost, request.getRemotePort());
    }
  }

  @Override protected <T> Runnable doExport(T impl, Class<T> type, URL url) {
    // The first export on an address binds the server. Later exports on that address only add a
    // JAX-RS endpoint to it.
    String addr = url.getIp() + ":" + url.getPort();
    HttpServer httpServer = serverMap.get(addr);
    if (httpServer == null) {
      httpServer = httpBinder.bind(url, new RESTfulServiceHandler());
      serverMap.put(addr, httpServer);
    }
    // The path is /<servicename>/<version>, for example /greeting/1.0.0. A missing parameter is
    // appended as the text null.
    StringBuilder addrUrl = new StringBuilder("/");
    String servicename = url.getParameter("servicename");
    addrUrl.append(servicename);
    String version = url.getParameter("version");
    addrUrl.append('/').append(version);
    LOGGER.debug("the addrUrl is : " + addrUrl.toString());
    JAXRSServerFactoryBean jaxrsFactoryBean = new JAXRSServerFactoryBean();
    jaxrsFactoryBean.setAddress(addrUrl.toString());
    jaxrsFactoryBean.setResourceClasses(type);
    jaxrsFactoryBean.setResourceProvider(type, new SingletonResourceProvider(impl));

    // With auth, the Kerberos providers wrap the basis list, and authority checks are initialised
    // on each such export.
    Boolean auth = url.getParameter("auth", false);
    if (auth) {
      // kerberos
      jaxrsFactoryBean.setProviders(Kerb5AuthHelper.getKerb5AuthProviderObj(jaxRsBasisList, url));
      AuthorityCheckHelper.init();
    } else {
      jaxrsFactoryBean.setProviders(jaxRsBasisList);
    }

    jaxrsFactoryBean.setBus(bus);
    // add interceptors
    jaxrsFactoryBean.setInInterceptors(jaxRsBasisInInterceptorList);

    // The returned Runnable is the only handle that destroys this endpoint.
    // RestfulExporter.unexport0 runs it.
    final Server jaxrsServer = jaxrsFactoryBean.create();

    return new Runnable() {
      @Override public void run() {
        LOGGER.info("destroy jax-rs server.");
        jaxrsServer.destroy();
      }
    };
  }

  @Override
  public <T> Exporter<T> export(final Invoker<T> invoker) {
      // If an exporter already exists under this key and the URL change does not require a
      // re-export, only the invoker behind the existing resource is swapped and the same exporter
      // is returned.
      String uri = serviceKey(invoker.getUrl());
      Exporter<T> exporter = (Exporter<T>) exporterMap.getExport(uri);
      if (exporter != null) {
        //Checks that the conditions for re-exporting are met.
        if (!URLReexportChecker.isNeedReexport(exporter.getInvoker().getUrl(), invoker.getUrl())) {
          updateInWeb(invoker);
          LOGGER.info("No need to re-export this invoker with the URL is ["
              + invoker.getUrl().toFullString() + "]");
          return exporter;
        } else {
          LOGGER.info("Need to re-export this invoker with the URL is ["
              + invoker.getUrl().toFullString() + "]");
          ((RestfulExporter<T>) exporter).unexport0();
        }
      }
      // Re-read after a possible unexport0, so that an exporter present in the map again is
      // returned instead of exporting twice.
      exporter = (Exporter<T>) exporterMap.getExport(uri);
      if (exporter != null) {
        return exporter;
      }
      // export service.
      updateInWeb(invoker);
      // The proxy wraps WebInvoker, not the invoker itself, so later updateInWeb calls take effect
      // without re-exporting. updateInWeb runs first so the key is already mapped.
      final Runnable runnable = doExport(proxyFactory.getProxy(new WebInvoker<>(invoker, uri)), invoker.getInterface(),
          invoker.getUrl());
      exporter = new RestfulExporter<>(invoker, uri, runnable);
      exporterMap.addExportMap(uri, exporter);
      return exporter;
  }

  @Override public <T> T doRefer(final Class<T> serviceType, final URL url) {
    LOGGER.debug("service provider url:" + url);
    LOGGER.debug("serviceType:" + serviceType);
    // get proxy.
    T ref = createConsumerProxy(serviceType, url);
    // set timeout.
    int timeout = url.getParameter("timeout", 1000);
    // The timeout parameter (default 1000 ms) is used both as the receive timeout and as the
    // connection timeout.
    ClientConfiguration conf = WebClient.getConfig(ref);
    HTTPConduit conduit = conf.getHttpConduit();
    conduit.getClient().setReceiveTimeout(timeout);
    conduit.getClient().setConnectionTimeout(timeout);

    Boolean isAuth = url.getParameter("auth", false);
    // if auth is enabled, add kerberos consumer authentication
    if (isAuth && !isGeneralConsumer(url)) {
      // General consumers never get the Kerberos interceptors, even with auth=true.
      conf.getOutInterceptors().add(Kerb5AuthHelper.getKerb5AuthConsumerOutInterceptor(url));
      conf.getInInterceptors().add(Kerb5AuthHelper.getKerb5AuthConsumerInInterceptor());
    }

    Boolean isEncrypt = url.getParameter("encrypt", false);
    // if encryption is enabled, use TLS client parameters
    if (isEncrypt) {
      conduit.setTlsClientParameters(getTLSClientParameters());
    }

    // CXF closes response streams automatically for this client.
    conf.getRequestContext().put("response.stream.auto.close", "true");

    // Added after any Kerberos out interceptor.
    conf.getOutInterceptors().add(jaxRsBasisOutInterceptor);
    return ref;
  }

  private boolean isGeneralConsumer(URL url){
    // Only the exact, case-sensitive value GeneralConsumer counts.
    return url.getParameter("ConsumerFlag") != null && url.getParameter("ConsumerFlag").equals("GeneralConsumer");
  }

  protected <T> T createConsumerProxy(Class<T> serviceType, URL url) {
    // With lookup=hostname, the hostname parameter replaces the URL's host before the address is
    // built.
    if (url.getParameter("lookup", "ip").equals(
        "hostname")) {

      url = url.setHost(url.getParameter("hostname"));
      LOGGER.info("create proxy use hostname: " + url.toFullString());
    }
    String baseAddress = getBaseAddress(url);
    // the wrapper interface's base address is already the whole address of the service
    if (!"com.huawei.dap.wrapper.WrapperServiceItf".equals(url.getParameter("ProviderInterface"))) {
      baseAddress += url.getParameter("servicename") + "/" + url.getParameter("version");
    }
    // true asks CXF for a thread-safe proxy, so one reference can serve concurrent calls.
    return JAXRSClientFactory.create(baseAddress, serviceType, jaxRsBasisList, true);
  }

  public static String getBaseAddress(URL url) {
      StringBuilder baseAddressSb = new StringBuilder();
      String providerInterface = url.getParameter("ProviderInterface");

      if ("com.huawei.dap.wrapper.WrapperServiceItf".equals(providerInterface)) {
          LOGGER.info("the inter face is " + providerInterface);
          baseAddressSb.append(getMappingHttpScheme(url)).append("://").append(getStandardProviderBasePath(url));
      } else {
          baseAddressSb.append(getMappingHttpScheme(url)).append("://").append(getProviderBasePath(url));
      }

      String baseAddress = baseAddressSb.toString();
      LOGGER.debug("service instance baseAddress:" + baseAddress);
      return baseAddress;
  }

  // restfuls, or restful on a container that listens only on https (encrypt), is reached with https
  private static String getMappingHttpScheme(URL url) {
    return "restfuls".equals(url.getProtocol()) || url.getParameter("encrypt", false) ? "https" : "http";
  }

  // host:port/<war name>/sgp/ : where the provider's web application serves its services
  private static String getProviderBasePath(URL url) {
    return url.getAddress() + "/" + url.getParameter("warname", "") + RESTfulConstants.URLPATTERNS_PREFIX + "/";
  }

  // the whole address of the exported service, as doExport builds it: <provider base path><servicename>/<version>
  private static String getStandardProviderBasePath(URL url) {
    return getProviderBasePath(url) + url.getParameter("servicename") + "/" + url.getParameter("version");
  }

  // the invoker behind the JAX-RS resource of a service key, handed over on re-export
  private <T> void updateInWeb(Invoker<T> invoker) {
    // A later export of the same key overwrites this entry. unexport0 removes it.
    webInvokers.put(serviceKey(invoker.getUrl()), invoker);
  }

  private static void clearMap(String uri) {
    webInvokers.remove(uri);
  }

  /**
   * getInterface and destroy always use the first invoker. invoke, getUrl and isAvailable use the
   * latest one registered under uri, falling back to the first once the entry is cleared.
   */
  private static class WebInvoker<T> implements Invoker<T> {
    private final Invoker<T> firstInvoker;
    private final String uri;

    WebInvoker(Invoker<T> firstInvoker, String uri) {
      this.firstInvoker = firstInvoker;
      this.uri = uri;
    }

    private Invoker<?> current() {
      Invoker<?> invoker = webInvokers.get(uri);
      return invoker == null ? firstInvoker : invoker;
    }

    @Override public Class<T> getInterface() {
      return firstInvoker.getInterface();
    }

    @Override public Result invoke(Invocation invocation) throws RpcException {
      return current().invoke(invocation);
    }

    @Override public URL getUrl() {
      return current().getUrl();
    }

    @Override public boolean isAvailable() {
      return current().isAvailable();
    }

    @Override public void destroy() {
      firstInvoker.destroy();
    }
  }

  /**
   * The lock is RESTfulsProtocol.class, shared with that class. The parameters are built at most
   * once per protocol instance.
   */
  private TLSClientParameters getTLSClientParameters(){
    if(tlsClientPara == null) {
      synchronized (RESTfulsProtocol.class){
         if(tlsClientPara == null) {
           tlsClientPara = RESTfulsProtocol.initTLSClientParameters();
         }
      }
    }
    return tlsClientPara;
  }


  @Override protected int getErrorCode(Throwable e) {
    // A Fault is unwrapped one level before mapping.
    if (e instanceof Fault) {
      e = e.getCause();
    }
    // SocketTimeoutException must be tested before IOException, its superclass.
    if (e instanceof SocketTimeoutException) {
      return RpcException.TIMEOUT_EXCEPTION;
    } else if (e instanceof IOException) {
      return RpcException.NETWORK_EXCEPTION;
    } else if(e instanceof InternalServerErrorException) {
      return RpcException.BIZ_EXCEPTION;
    } else {
      return super.getErrorCode(e);
    }
  }

  /**
   * Returns null when the bus has no HTTP destination factory of type HTTPTransportFactory, or
   * when the lookup fails.
   */
  public static HTTPTransportFactory getDestinationFactoryFromBus(Bus bus) {
    DestinationFactoryManager dfm =
        bus.getExtension(DestinationFactoryManager.class);
    try {
      DestinationFactory df =
          dfm.getDestinationFactory("http://cxf.apache.org/transports/http/configuration");
      if (!(df instanceof HTTPTransportFactory)) {
        return null;
      }
      return (HTTPTransportFactory) df;
    } catch (BusException e) {
      LOGGER.error("failed to get DestinationFactory because : ", e);
      return null;
    }
  }


  /**
   * Owns the JAX-RS endpoint of one service key.
   */
  private class RestfulExporter<T> extends AbstractExporter<T> {

    private String uri = null;

    private Runnable runnable = null;

    public RestfulExporter(Invoker<T> invoker, String uri, Runnable runnable) {
      super(invoker);
      if (uri == null || runnable == null) {
        logger.error(String.format("uri=%s, runnable=%s", uri, runnable));
        throw new IllegalArgumentException("uri or runnalbe is null!");
      }
      this.uri = uri;
      this.runnable = runnable;
    }

    @Override
    public void afterUnExport() {
      // The endpoint is torn down only once the dispatcher servlet is destroyed. A plain unexport
      // leaves the exporter in exporterMap and its server running, so the next export of the key
      // finds it there.
      if (RESTfulDispatcherServlet.isDestroyed()) {
        unexport0();
      } else {
        logger.debug("just unexporting, do not detroy the exporter.");
      }
    }

    /**
     * Order: unexport the invoker, drop the map entries, then destroy the server. A failure while
     * destroying the server is logged, not thrown.
     */
    public void unexport0() {
      super.unexport();
      exporterMap.getExporterMap().remove(uri);
      clearMap(uri);
      if (runnable != null) {
        try {
          runnable.run();
        } catch (Throwable t) {
          logger.warn(t.getMessage(), t);
        }
      }
    }
  }
}
