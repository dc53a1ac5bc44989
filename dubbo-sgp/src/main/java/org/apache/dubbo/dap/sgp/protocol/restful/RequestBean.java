package org.apache.dubbo.dap.sgp.protocol.restful;

import java.util.Map;

import javax.ws.rs.client.Entity;
import javax.ws.rs.client.InvocationCallback;
import javax.ws.rs.core.MultivaluedMap;

/**
 * 通用RESTful请求：目标服务名和版本，以及发往该服务的HTTP请求（方法、路径、头、cookie、查询串、实体）
 */
public class RequestBean
{
    private String serviceName;

    private String serviceVersion;

    /**
     * Null means GET; formatRequestBean upper-cases any other value before sending.
     */
    private String httpMethod;

    /**
     * Trimmed, then appended to the consumer's base address; null sends the request to the base
     * address itself.
     */
    private String methodPath;

    private MultivaluedMap<String, String> headers;

    /**
     * Each value must be a String, because the consumer casts it when building cookies.
     */
    private Map<String, ?> cookies;

    /**
     * Replaces the whole query string of the request rather than adding to it.
     */
    private String queryString;

    /**
     * Null is sent as an empty JSON entity.
     */
    private Entity<?> entity;

    // 异步请求的应答回调
    private InvocationCallback<?> serviceResponseCallBack;

    public String getServiceName()
    {
        return serviceName;
    }

    public void setServiceName(String serviceName)
    {
        this.serviceName = serviceName;
    }

    public String getServiceVersion()
    {
        return serviceVersion;
    }

    public void setServiceVersion(String serviceVersion)
    {
        this.serviceVersion = serviceVersion;
    }

    public String getHttpMethod()
    {
        return httpMethod;
    }

    public void setHttpMethod(String httpMethod)
    {
        this.httpMethod = httpMethod;
    }

    public String getMethodPath()
    {
        return methodPath;
    }

    public void setMethodPath(String methodPath)
    {
        this.methodPath = methodPath;
    }

    public MultivaluedMap<String, String> getHeaders()
    {
        return headers;
    }

    public void setHeaders(MultivaluedMap<String, String> headers)
    {
        this.headers = headers;
    }

    public Map<String, ?> getCookies()
    {
        return cookies;
    }

    public void setCookies(Map<String, ?> cookies)
    {
        this.cookies = cookies;
    }

    public String getQueryString()
    {
        return queryString;
    }

    public void setQueryString(String queryString)
    {
        this.queryString = queryString;
    }

    public Entity<?> getEntity()
    {
        return entity;
    }

    public void setEntity(Entity<?> entity)
    {
        this.entity = entity;
    }

    public InvocationCallback<?> getServiceResponseCallBack()
    {
        return serviceResponseCallBack;
    }

    public void setServiceResponseCallBack(InvocationCallback<?> serviceResponseCallBack)
    {
        this.serviceResponseCallBack = serviceResponseCallBack;
    }
}
