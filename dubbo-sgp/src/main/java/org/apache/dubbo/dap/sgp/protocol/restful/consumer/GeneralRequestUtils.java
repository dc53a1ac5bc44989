package org.apache.dubbo.dap.sgp.protocol.restful.consumer;

public class GeneralRequestUtils
{


    public static boolean isRequest(String serviceInterface)
    {
        // Compares against the fully qualified interface name, ignoring case; null gives false.
        return GeneralRequestItf.class.getName()
                .equalsIgnoreCase(serviceInterface);
    }
    
    public static boolean isAsyncRequest(String serviceInterface,
            String methodName)
    {
        boolean isRequest = isRequest(serviceInterface);
        // Any casing of asyncRequest matches; null gives false.
        boolean isAsyncRequest = "asyncRequest".equalsIgnoreCase(methodName);
        
        return isRequest&&isAsyncRequest;
    }
}
