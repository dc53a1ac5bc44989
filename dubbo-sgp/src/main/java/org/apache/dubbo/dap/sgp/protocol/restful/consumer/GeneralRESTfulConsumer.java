package org.apache.dubbo.dap.sgp.protocol.restful.consumer;

import java.net.URI;
import java.util.Date;

import javax.ws.rs.client.AsyncInvoker;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.SyncInvoker;
import javax.ws.rs.core.Cookie;
import javax.ws.rs.core.EntityTag;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;

import org.apache.cxf.jaxrs.client.Client;
import org.apache.cxf.jaxrs.client.InvocationHandlerAware;
import org.apache.cxf.jaxrs.client.WebClient;
import org.apache.dubbo.common.URL;
import org.apache.dubbo.dap.sgp.protocol.restful.RequestBean;
import org.apache.dubbo.mw.sgp.protocol.restful.RESTfulProtocol;

/**
 * Wraps one CXF WebClient. Each request resets the client and applies the request bean again, so
 * no state carries over from one request to the next.
 */
public class GeneralRESTfulConsumer implements GeneralRequestItf, InvocationHandlerAware, Client
{
    
    private WebClient client;


    public GeneralRESTfulConsumer(URL url)
    {
        

        String baseAddress = RESTfulProtocol.getBaseAddress(url);
        
        String serviceName = url.getParameter("servicename");
        
        if (url.getParameter("ProviderInterface") != null)
        {
            // 指定了提供者接口时，直接使用基础地址，忽略serviceName
            this.client = WebClient.create(baseAddress, true);
        }
        else
        {
            // Nothing is inserted between the base address and the service name, so the separator
            // has to come from the base address. Example: a base ending in "/", plus "orders", "/"
            // and "1.0", gives the base followed by "orders/1.0".
            this.client = WebClient.create((baseAddress + serviceName + "/" + url.getParameter("version")), true);
        }
    }

    /**
     * reset() drops the path, query and headers left by the previous request, including the
     * content type, so JSON is set again afterwards.
     */
    public void clear()
    {
        this.client.reset();
        this.client.type(MediaType.APPLICATION_JSON_TYPE);
    }

    

    @Override
    public Response request(RequestBean reqBean)
    {
        prepareRequest(reqBean);
        SyncInvoker syncInvoker = this.client.sync();
        return syncInvoker.method(reqBean.getHttpMethod(), reqBean.getEntity());
    }

    
    @Override
    public void asyncRequest(RequestBean reqBean)
    {
        prepareRequest(reqBean);
        AsyncInvoker asyncInvoker = this.client.async();
        asyncInvoker.method(reqBean.getHttpMethod(), reqBean.getEntity(), reqBean.getServiceResponseCallBack());
    }
    
    
    private void prepareRequest(RequestBean reqBean)
    {
        // Normalise first, so the trimmed path and the upper-cased method are the ones applied.
        formatRequestBean(reqBean);
        
        // Clear before applying the bean; otherwise the previous request's path and headers would
        // be added to this one.
        clear();
        
        if (reqBean.getMethodPath() != null)
        {
            this.client.path(reqBean.getMethodPath());
        }
        
        if (reqBean.getHeaders() != null)
        {
            this.client.headers(reqBean.getHeaders());
        }
        
        if (reqBean.getCookies() != null)
        {
            for (String key : reqBean.getCookies().keySet())
            {
                this.client.cookie(new Cookie(key, (String) reqBean.getCookies().get(key)));
            }
        }
        
        if (reqBean.getQueryString() != null)
        {
            this.client.replaceQuery(reqBean.getQueryString());
        }
        
    }
    
    /**
     * Changes reqBean in place. A null method becomes GET and any other is upper-cased (e.g.
     * "post" becomes "POST"); a null entity becomes an empty JSON entity; the path is trimmed.
     */
    public static void formatRequestBean(RequestBean reqBean)
    {
        if (reqBean.getHttpMethod() == null)
        {
            reqBean.setHttpMethod("GET");
        }
        else
        {
            reqBean.setHttpMethod(reqBean.getHttpMethod().toUpperCase());
        }
        
        if (reqBean.getEntity() == null)
        {
            Entity<String> entity = Entity.json("");
            reqBean.setEntity(entity);
        }
        
        String methodPath = reqBean.getMethodPath();
        if (methodPath != null)
        {
            methodPath = methodPath.trim();
            reqBean.setMethodPath(methodPath);
        }
    }

    /**
     * Lets WebClient.getConfig, used by GeneralRESTfulProtocol, reach the wrapped client's
     * configuration.
     */
    public Object getInvocationHandler()
    {
        return this.client;
    }

    public Client type(MediaType ct)
    {
        return this.client.type(ct);
    }

    public Client type(String type)
    {
        return this.client.type(type);
    }

    public Client accept(MediaType... types)
    {
        return this.client.accept(types);
    }

    public Client accept(String... types)
    {
        return this.client.accept(types);
    }

    public Client language(String language)
    {
        return this.client.language(language);
    }

    public Client acceptLanguage(String... languages)
    {
        return this.client.acceptLanguage(languages);
    }

    public Client encoding(String encoding)
    {
        return this.client.encoding(encoding);
    }

    public Client acceptEncoding(String... encodings)
    {
        return this.client.acceptEncoding(encodings);
    }

    public Client match(EntityTag tag, boolean ifNot)
    {
        return this.client.match(tag, ifNot);
    }

    public Client modified(Date date, boolean ifNot)
    {
        return this.client.modified(date, ifNot);
    }

    public Client cookie(Cookie cookie)
    {
        return this.client.cookie(cookie);
    }

    public Client authorization(Object o)
    {
        return this.client.authorization(o);
    }

    public Client query(String s, Object... objects)
    {
        return this.client.query(s, objects);
    }

    public Client header(String name, Object... values)
    {
        return this.client.header(name, values);
    }

    public Client headers(MultivaluedMap<String, String> map)
    {
        return this.client.headers(map);
    }

    public Client reset()
    {
        return this.client.reset();
    }

    public MultivaluedMap<String, String> getHeaders()
    {
        return this.client.getHeaders();
    }

    public URI getBaseURI()
    {
        return this.client.getBaseURI();
    }

    public URI getCurrentURI()
    {
        return this.client.getCurrentURI();
    }

    public Response getResponse()
    {
        return this.client.getResponse();
    }

    public void close()
    {
        this.client.close();
    }


    
}
