package org.apache.dubbo.mw.sgp.protocol.restful;

import org.apache.dubbo.common.URL;
import org.apache.dubbo.common.utils.ReflectUtils;
import org.apache.dubbo.rpc.cluster.Configurator;
import org.apache.dubbo.rpc.cluster.ConfiguratorFactory;

/**
 * Dubbo 2.7 hands each URL it exports to the ConfiguratorFactory named by the URL's protocol (restful, restfuls):
 * the "methods" of the URL become the RESTful method templates of the interface (RESTfulUtils.getRestfulMethodNames,
 * e.g. GET:/greeting/hello/{name}), which the general consumer reads back from the registry (ServiceMetadata).
 */
public class RESTfulMethodsConfiguratorFactory implements ConfiguratorFactory {

  @Override
  public Configurator getConfigurator(final URL url) {
    return new Configurator() {
      @Override
      public URL getUrl() {
        return url;
      }

      @Override
      public URL configure(URL exportUrl) {
        // The service interface is loaded by name from the export URL.
        String methods = RESTfulUtils.getRestfulMethodNames(ReflectUtils.forName(exportUrl.getServiceInterface()));
        // When there are no templates, the URL is returned unchanged and keeps any "methods" it
        // already had. Otherwise addParameter replaces it.
        return methods.isEmpty() ? exportUrl : exportUrl.addParameter("methods", methods);
      }
    };
  }
}
