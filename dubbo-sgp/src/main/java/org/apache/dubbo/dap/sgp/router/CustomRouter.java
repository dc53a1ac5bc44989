package org.apache.dubbo.dap.sgp.router;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.dubbo.common.URL;
import org.apache.dubbo.common.logger.Logger;
import org.apache.dubbo.common.logger.LoggerFactory;
import org.apache.dubbo.dap.sgp.protocol.restful.InvocationBean;
import org.apache.dubbo.dap.sgp.protocol.restful.RequestBean;
import org.apache.dubbo.dap.sgp.protocol.restful.consumer.GeneralRequestUtils;
import org.apache.dubbo.dap.sgp.router.plugins.InvocationVersionSelectorItf;
import org.apache.dubbo.dap.sgp.router.plugins.ParameterDescriptor;
import org.apache.dubbo.dap.sgp.router.plugins.RequestVersionSelectorItf;
import org.apache.dubbo.dap.sgp.router.plugins.VersionSelectorParameterItf;
import org.apache.dubbo.dap.sgp.router.plugins.mgt.VersionSelectorPluginsDepot;
import org.apache.dubbo.rpc.Invocation;
import org.apache.dubbo.rpc.Invoker;
import org.apache.dubbo.rpc.cluster.Router;

/**
 * Filters invokers by the provider version that a per-service selector plug-in picks from the
 * router rule.
 */
public class CustomRouter implements Router, Comparable<Router> {
    private static final Logger LOGGER = LoggerFactory.getLogger(CustomRouter.class);
    private static final String SELECT_FAIL = "selectFail";

    private final boolean force;
    private final URL confUrl;
    private final ParametersMap confParametersMap;

    /**
     * The rule is kept only if every key in it is a parameter the service's selector declares. For
     * example, with declared {region, tenant}, a rule keyed {region} is kept and one keyed {zone}
     * is dropped. With no rule, no selector or an unknown key, confParametersMap is null and route
     * passes every invoker through.
     */
    public CustomRouter(URL url) {
        this.force = url.getParameter("force", false);
        this.confUrl = url;
        String routerRule = url.getParameter("rule", "");

        if (routerRule.isEmpty()) {
            LOGGER.warn("there are not router rule in this conf url, CustomRouter not take effect." + url);
            this.confParametersMap = null;
        } else {
            ParametersMap ruleParametersMap = ParametersMap.decode(routerRule);
            Set<String> localParameterNames = getParametersNames(url);
            if (localParameterNames != null && localParameterNames.containsAll(ruleParametersMap.keySet())) {
                this.confParametersMap = ruleParametersMap;
            } else {
                this.confParametersMap = null;
            }
        }
    }

    @Override
    public int compareTo(Router o) {
        // getPriority is always 0, so any two CustomRouters compare equal.
        return Integer.compare(getPriority(), o.getPriority());
    }

    @Override
    public URL getUrl() {
        return this.confUrl;
    }

    @Override
    public <T> List<Invoker<T>> route(List<Invoker<T>> invokers,
                                      URL consumerUrl,
                                      Invocation invocation) {
        // A null or empty list is returned as given.
        if (invokers == null || invokers.isEmpty()) {
            return invokers;
        }

        if (confParametersMap == null) {
            return invokers;
        }

        String serviceName = consumerUrl.getServiceName();
        List<Invoker<T>> result = new ArrayList<Invoker<T>>();
        String selectedVersion = selectRequestVersion(consumerUrl, invocation, confParametersMap);
        // "*" means any version, so no filtering.
        if ("*".equalsIgnoreCase(selectedVersion)) {
            return invokers;
        } else if (SELECT_FAIL.equalsIgnoreCase(selectedVersion)) {
            LOGGER.warn("select version failed by route plugin.");
        } else {
            for (Invoker<T> oneInvoker : invokers) {
                // Invokers with no version parameter compare as "" here. The match ignores case,
                // and a null selection matches nothing.
                String invokerVersion = oneInvoker.getUrl().getParameter("version", "");
                if (invokerVersion.equalsIgnoreCase(selectedVersion)) {
                    result.add(oneInvoker);
                }
            }
        }

        // With force, an empty list is returned. Without force, all invokers are returned.
        if (result.isEmpty()) {
            if (this.force) {
                LOGGER.warn("The route result is empty and force execute. serviceName[" + serviceName
                        + "], invocation[" + invocation
                        + "], confParametersMap[" + confParametersMap + "]");
            } else {
                LOGGER.warn("The route result is empty and no force execute. serviceName[" + serviceName
                        + "], invocation[" + invocation
                        + "], confParametersMap[" + confParametersMap + "]");
                result = invokers;
            }
        }

        return result;
    }

    @Override
    public boolean isRuntime() {
        return false;
    }

    @Override
    public boolean isForce() {
        return force;
    }

    @Override
    public int getPriority() {
        return 0;
    }

    private static String selectRequestVersion(URL consumerUrl, Invocation invocation, ParametersMap confParametersMap) {
        String serviceName = consumerUrl.getServiceName();
        String selectedVersion = SELECT_FAIL;
        String serviceItf = consumerUrl.getServiceInterface();

        // General request services pass a RequestBean as their first argument. All others are
        // described by method name, parameter types and arguments.
        if (GeneralRequestUtils.isRequest(serviceItf)) {
            RequestVersionSelectorItf reqVerSelectorPlugin = VersionSelectorPluginsDepot.getRequestVersionSelector(serviceName);
            if (reqVerSelectorPlugin == null) {
                LOGGER.debug("serviceName[" + serviceName + "] have not RequestVersionSelector.");
                // No selector for this service means any version.
                selectedVersion = "*";
            } else {
                RequestBean requestBean = (RequestBean) invocation.getArguments()[0];
                try {
                    selectedVersion = reqVerSelectorPlugin.selectVersion(requestBean, confParametersMap);
                } catch (Exception e) {
                    // An exception from the plug-in leaves SELECT_FAIL as the result.
                    LOGGER.warn("Run selectVersion() error in " + reqVerSelectorPlugin.getClass().getName(), e);
                }
            }
        } else {
            InvocationVersionSelectorItf invocationVerSelectorPlugin = VersionSelectorPluginsDepot.getInvocationVersionSelector(serviceName);
            if (invocationVerSelectorPlugin == null) {
                LOGGER.debug("serviceName[" + serviceName + "] have not InvocationVersionSelector.");
                selectedVersion = "*";
            } else {
                InvocationBean invocationBean = new InvocationBean(invocation.getMethodName(),
                        invocation.getParameterTypes(), invocation.getArguments());
                try {
                    selectedVersion = invocationVerSelectorPlugin.selectVersion(invocationBean, confParametersMap);
                } catch (Exception e) {
                    LOGGER.warn("Run selectVersion() error in " + invocationVerSelectorPlugin.getClass().getName(), e);
                }
            }
        }
        return selectedVersion;
    }

    /**
     * Returns "" when the service has no selector or the selector declares null.
     */
    public static String getParameterDescriptorString(String serviceName, String serviceInterface) {
        String result = "";
        List<ParameterDescriptor> parmDescList = getParameterDescriptor(serviceName, serviceInterface);
        if (parmDescList != null) {
            result = ParameterDescriptorsList.encode(parmDescList);
        }
        return result;
    }

    private static List<ParameterDescriptor> getParameterDescriptor(String serviceName, String serviceInterface) {
        List<ParameterDescriptor> parmDescList = null;
        VersionSelectorParameterItf verSelectorParm = null;
        if (GeneralRequestUtils.isRequest(serviceInterface)) {
            verSelectorParm = VersionSelectorPluginsDepot.getRequestVersionSelector(serviceName);
        } else {
            verSelectorParm = VersionSelectorPluginsDepot.getInvocationVersionSelector(serviceName);
        }

        if (verSelectorParm != null) {
            parmDescList = verSelectorParm.getParameterDescriptor();
        }

        return parmDescList;
    }

    /**
     * Returns null (not an empty set) when there is nothing declared, which makes the constructor
     * drop the rule.
     */
    private static Set<String> getParametersNames(URL url) {

        Set<String> parameterNames = null;

        List<ParameterDescriptor> parmDescList = getParameterDescriptor(url.getServiceName(), url.getServiceInterface());
        if (parmDescList != null) {
            parameterNames = new HashSet<String>();

            for (ParameterDescriptor parmDesc : parmDescList) {
                parameterNames.add(parmDesc.getName());
            }
        }

        return parameterNames;
    }
}
