package org.apache.dubbo.dap.sgp.protocol.restful.consumer;

import javax.ws.rs.core.Response;

import org.apache.dubbo.dap.sgp.protocol.restful.RequestBean;

public interface GeneralRequestItf
{
    /**
     * Blocks until the call completes and hands back its Response.
     */
    Response request(RequestBean reqBean);
    
    /**
     * Returns nothing, so the caller gets no Response.
     */
    void asyncRequest(RequestBean reqBean);
   
}
