// Stand-in for the Tingyun APM agent (proprietary, not served): only what the agent-plugin-dubbo20 plug-in calls.
package com.tingyun.api.agent;

import java.security.Principal;
import java.util.Enumeration;
import java.util.Map;

/** The request of a traced action, as the agent reads it. */
public abstract class ExtendedRequest {
    public abstract String getRequestURI();

    public abstract String getRequestURL();

    public abstract String getHeader(String name);

    public abstract String getRemoteUser();

    public abstract Enumeration getParameterNames();

    public abstract String[] getParameterValues(String name);

    public abstract Object getAttribute(String name);

    public abstract String getCookieValue(String name);

    public abstract String getRemoteAddr();

    public abstract String getRemoteHost();

    public abstract String getSessionId();

    public abstract Principal getUserPrincipal();

    public abstract Object getSessionAttribute(String sessionKey);

    public abstract String getQueryString();

    public abstract HeaderType getHeaderType();

    public abstract String getMethod();

    public abstract boolean canBack();

    public abstract Map<String, String> getCookieMap();

    public abstract Map<String, String[]> getParameterMap();
}
