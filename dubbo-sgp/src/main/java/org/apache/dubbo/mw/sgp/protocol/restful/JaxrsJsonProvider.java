package org.apache.dubbo.mw.sgp.protocol.restful;

import javax.ws.rs.ext.Provider;

import com.fasterxml.jackson.jaxrs.json.JacksonJsonProvider;

/**
 * The JSON provider of the restful protocol (provider and consumer side): Jackson's JAX-RS provider.
 */
@Provider
public class JaxrsJsonProvider extends JacksonJsonProvider {
  /**
   * One instance is shared by every service this protocol exports or refers.
   */
  public JaxrsJsonProvider() {
    super();
  }
}
