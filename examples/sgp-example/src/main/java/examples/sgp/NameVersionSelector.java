package examples.sgp;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.dubbo.dap.sgp.protocol.restful.InvocationBean;
import org.apache.dubbo.dap.sgp.router.ParametersMap;
import org.apache.dubbo.dap.sgp.router.plugins.InvocationVersionSelectorItf;
import org.apache.dubbo.dap.sgp.router.plugins.ParameterDescriptor;

/**
 * Version selector of examples.sgp.HelloService (registered under that service name in
 * META-INF/dubbo/org.apache.dubbo.dap.sgp.router.plugins.InvocationVersionSelectorItf):
 * the names listed in rule parameter "v2.names" are sent to version 2.0.0, every other name to 1.0.0.
 */
public class NameVersionSelector implements InvocationVersionSelectorItf {

    public static final String V2_NAMES = "v2.names";

    @Override
    public List<ParameterDescriptor> getParameterDescriptor() {
        return Collections.singletonList(new ParameterDescriptor(V2_NAMES, "comma separated names served by 2.0.0"));
    }

    @Override
    public String selectVersion(InvocationBean invocationBean, ParametersMap parametersMap) {
        List<String> v2Names = Arrays.asList(parametersMap.get(V2_NAMES).split(","));
        return v2Names.contains(String.valueOf(invocationBean.getArguments()[0])) ? "2.0.0" : "1.0.0";
    }
}
