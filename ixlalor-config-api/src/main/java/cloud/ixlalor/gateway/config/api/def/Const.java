package cloud.ixlalor.gateway.config.api.def;

public class Const {

    /**
     * Compile-time constant, so other classes inline it; change requires recompiling them.
     */
    public static final String Gateway_Config_Prefix="ixlalor.gateway.config.nacos";
}
