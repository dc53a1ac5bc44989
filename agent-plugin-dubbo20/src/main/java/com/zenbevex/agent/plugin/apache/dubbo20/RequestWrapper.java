package com.zenbevex.agent.plugin.apache.dubbo20;

import com.tingyun.agent.proxy.AgentProxy;
import com.tingyun.api.agent.ExtendedRequest;
import com.tingyun.api.agent.HeaderType;

import java.security.Principal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.dubbo.common.URL;

/**
 * Presents a provider-side Dubbo invocation as a web request; attachments serve as headers,
 * parameters and attributes.
 */
public class RequestWrapper extends ExtendedRequest {
    /**
     * Framework attachment keys left out of the parameter names and map, together with TingyunID
     * in the loops below.
     */
    private final List<String> ignoreParameterNames = Arrays.asList("path", "dubbo", "interface", "version");

    private final URL requestURL;
    private final Map<String, String> attachments;
    private final String methodName;
    private HeaderType headerType;

    public RequestWrapper(URL requestURL, Map<String, String> attachments, String methodName) {
        this.requestURL = requestURL;
        this.attachments = attachments;
        this.methodName = methodName;
        // requestURL must not be null; rest gives BASE64 headers, anything else MESSAGE.
        if ("rest".equals(requestURL.getProtocol())) {
            headerType = HeaderType.BASE64;
        } else {
            headerType = HeaderType.MESSAGE;
        }
    }

    @Override
    public String getRequestURI() {
        // Path plus method, e.g. java.lang.Runnable and run give java.lang.Runnable.run.
        return requestURL.getPath() + "." + methodName;
    }

    @Override
    public String getRequestURL() {
        return requestURL.getProtocol() + "://" + requestURL.getHost() + ":" + requestURL.getPort() + requestURL.getAbsolutePath() + "." + methodName;

    }

    @Override
    public String getHeader(String name) {
        return attachments.get(name);
    }

    @Override
    public String getRemoteUser() {
        return null;
    }

    @Override
    public Enumeration getParameterNames() {
        // A set, so name order is not kept; with attachments tenant, path and TingyunID only
        // tenant is returned.
        Set<String> _parameterNames = new HashSet<>();
        if (attachments.keySet() != null) {
            for (String key : attachments.keySet()) {
                if (ignoreParameterNames.contains(key)) continue;
                if ("TingyunID".equals(key)) continue;
                _parameterNames.add(key);
            }
        }

        return Collections.enumeration(_parameterNames);
    }

    @Override
    public String[] getParameterValues(String name) {
        String result = attachments.get(name);
        // Each attachment holds one value, so the array has length one, or is null when the key is
        // absent.
        return result == null ? null : new String[]{result};
    }

    @Override
    public Object getAttribute(String name) {
        return attachments.get(name);
    }

    @Override
    public String getCookieValue(String name) {
        return null;
    }

    @Override
    public String getRemoteAddr() {
        return null;
    }

    @Override
    public String getRemoteHost() {
        return null;
    }

    @Override
    public String getSessionId() {
        return null;
    }

    @Override
    public Principal getUserPrincipal() {
        return  null;
    }

    @Override
    public Object getSessionAttribute( String sessionKey) {
        return  null;
    }

    @Override
    public String getQueryString() {
        return  null;
    }

    @Override
    public HeaderType getHeaderType() {
        return headerType;
    }

    @Override
    public String getMethod() {
        return null;
    }

    @Override
    public boolean canBack() {
        return false;
    }

    @Override
    public Map<String, String> getCookieMap() {
        return Collections.emptyMap();
    }

    @Override
    public Map<String, String[]> getParameterMap( ) {
        Map<String, String[]> _parameters = new HashMap<>();
        // Errors are logged and the entries collected so far are returned; this never throws.
        try {
            if (attachments.keySet() != null) {
                for (String key : attachments.keySet()) {
                    if (ignoreParameterNames.contains(key)) continue;
                    if ("TingyunID".equals(key)) continue;
                    _parameters.put(key, new String[]{attachments.get(key)});
                }
            }
        }catch (Throwable e) {
            AgentProxy.getAgent().getLogger().debug(e, "dubbo20 RequestWrapper getParameterNames() ERROR : {}", e.getMessage());
        }

        return _parameters;
    }
}
