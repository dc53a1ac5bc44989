package cloud.ixlalor.gateway.config.nacos.def;

public class Const {

	/**
	 * Nacos data ID the gateway rule configuration is read under.
	 */
	public static final String GATEWAY_RULE_DATA_ID = "ixlalor-gateway-rule.json";

}
