package org.apache.dubbo.dap.sgp.protocol.restful.consumer.monitor;

import java.lang.reflect.Method;
import java.net.SocketTimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.cxf.interceptor.Fault;
import org.apache.cxf.message.Exchange;
import org.apache.cxf.message.Message;
import org.apache.cxf.phase.AbstractPhaseInterceptor;
import org.apache.cxf.phase.Phase;
import org.apache.dubbo.common.logger.Logger;
import org.apache.dubbo.common.logger.LoggerFactory;
import org.apache.dubbo.monitor.support.MonitorFilter;
import org.apache.dubbo.mw.sgp.protocol.restful.RESTfulUtils;
import org.apache.dubbo.rpc.Invocation;
import org.apache.dubbo.rpc.Invoker;

/**
 * Runs on the response and reports the call to the MonitorFilter stored on the exchange by
 * MonitorOutInterceptor, as success or as error.
 */
public class MonitorInInterceptor extends AbstractPhaseInterceptor< Message >
{
    
    private static final Logger LOGGER = LoggerFactory.getLogger( MonitorInInterceptor.class );

    public MonitorInInterceptor()
    {
        super( Phase.RECEIVE );
    }
    
    @Override
    public void handleMessage( Message message )
        throws Fault
    {
        Exchange exchange = message.getExchange();

        Object requestStartTimeObj = exchange.get( "timestamp" );
        
        MonitorFilter monitorFilterObj = (MonitorFilter)exchange.get( MonitorFilter.class );

        Invoker< ? > invoker = (Invoker< ? >)exchange.get( Invoker.class );

        Invocation invocation = (Invocation)exchange.get( Invocation.class );

        if ( RESTfulUtils.isAnyNull( requestStartTimeObj, monitorFilterObj, invoker, invocation ) )
        {
            LOGGER.info( "Here are a few exceptions, can not be monitored. invoker:" + invoker + ", invocation:"
                + invocation );
            
            // Without a start time the call is not reported. The concurrent count still has to go
            // down, as onResponse or onError would have done it.
            if ( !RESTfulUtils.isAnyNull( monitorFilterObj, invoker, invocation ) )
            {
                //确保整个计数器是正确的，进行计数器处理
                decrementConcurrent( monitorFilterObj, invoker, invocation );
            }
            else
            {
                LOGGER.warn( "Here are a few exceptions, Concurrent value error. invoker:" + invoker + ", invocation:"
                    + invocation );
            }
            return;

        }
        

        long requestStartTime = (long)requestStartTimeObj;

        // An Exception content on the message marks the call as failed, and onError receives that
        // exception.
        Throwable fault = message.getContent(Exception.class);
        
        if (fault == null) {
            // MonitorFilter.onResponse collects the call and counts the concurrent calls down
            monitorFilterObj.onResponse( null, invoker, invocation );
        }
        else {
            String msg = "other.failure";
            if (fault instanceof SocketTimeoutException) {
                msg = "timeout.failure";
            }
            monitorFilterObj.onError( fault, invoker, invocation );
        }
    }

    // the concurrent counter of MonitorFilter is private in Dubbo 2.7 (onResponse/onError count it down)
    private static void decrementConcurrent( MonitorFilter monitorFilterObj, Invoker< ? > invoker, Invocation invocation )
    {
        try
        {
            // The method is looked up by name and parameter types. If it cannot be found or
            // called, only a warning is logged and the count stays as it is.
            Method getConcurrent = MonitorFilter.class.getDeclaredMethod( "getConcurrent", Invoker.class, Invocation.class );
            getConcurrent.setAccessible( true );
            ( (AtomicInteger)getConcurrent.invoke( monitorFilterObj, invoker, invocation ) ).decrementAndGet();
        }
        catch ( ReflectiveOperationException e )
        {
            LOGGER.warn( "Concurrent value error. invoker:" + invoker + ", invocation:" + invocation, e );
        }
    }

}
