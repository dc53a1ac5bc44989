package org.apache.dubbo.mw.sgp.protocol.restful;

import org.apache.dubbo.dap.sgp.common.CommonUtils;

public class RESTfulConstants {
  public static final String CUSTOM_PARAMETER_KEY = "customParameter";

  public static final String CLIENT_HOST_PARAMETER_KEY = "clientLocalHost";

  public static final String SDK_CLIENT_KEY = "sdk_client";

  public static final String AUTH_USERNAME = "auth_username";

  @Deprecated
  public static final String URLPATTERNS_PREFIX = "/sgp";

  public static final String SYSTEM_PARAMETER_KEY = "systemParameter";

  public static final String JAAS_KERB5_CONSUMER_ENTRYNAME = "ServiceConsumerKerb5Entry";
  public static final String JAAS_KERB5_PROVIDER_ENTRYNAME = "ServiceProviderKerb5Entry";

  /**
   * Not final: on an IBM JVM the static block below swaps in the IBM login module, so read these
   * fields only after class initialization.
   */
  public static String JAAS_KERB5_LOGINMODULE = "com.sun.security.auth.module.Krb5LoginModule";
  /**
   * Read once when the class loads; later property changes are not seen.
   */
  public static final String SERVICEPROVIDER_PRINCIPALNAME = CommonUtils.getContainerProp(
      "default.user.principal", "sgp");

  public static String testGSSContext = "";

  public static String JAAS_KERB5_PRINCIPAL_KEY = "principal";
  public static String JAAS_KERB5_KEYTABPATH_KEY = "keyTab";
  public static String JAAS_KERB5_CONFPATH_KEY = "krb5conf";
  public static String JAAS_KERB5_CREDSTYPE_KEY = "isInitiator";
  public static String JAAS_KERB5_CREDSVALUE_PROVIDER = "false";
  public static String JAAS_KERB5_CREDSVALUE_CONSUMER = "true";
  public static String CONSUMER_AUTHVALUE_CACHEVALUE ="consumer.authvalue.cachevalue";
  public static String CONSUMER_AUTHVALUE_CACHEKEY="consumer.authvalue.cachekey";
  public static String CONSUMER_AUTHVALUE_CACHEMAP = "consumer.authvalue.cachemap";
  public static boolean IS_IBMJDK = false;

  static {
    // The vendor property may be null; then the defaults above are kept.
    String jdkvs = System.getProperty("java.vm.vendor");
    if (jdkvs != null && jdkvs.startsWith("IBM")) {
      IS_IBMJDK = true;
      JAAS_KERB5_LOGINMODULE = "com.ibm.security.auth.module.Krb5LoginModule";

      // The IBM module takes different option names and credential values, so these keys and
      // values change together with the module.
      JAAS_KERB5_KEYTABPATH_KEY = "useKeytab";
      JAAS_KERB5_CREDSTYPE_KEY = "credsType";
      JAAS_KERB5_CREDSVALUE_PROVIDER = "acceptor";
      JAAS_KERB5_CREDSVALUE_CONSUMER = "both";
    }
  }
}
