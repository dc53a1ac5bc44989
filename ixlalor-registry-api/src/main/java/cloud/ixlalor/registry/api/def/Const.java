package cloud.ixlalor.registry.api.def;

public class Const {
    /**
     * Public final prefix, so every user reads this one value.
     */
    public final static String Gateway_Client_Prefix = "ixlalor.gateway.client";
}
