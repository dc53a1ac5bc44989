package org.apache.dubbo.dap.sgp.protocol.restful.consumer.monitor;

import org.apache.cxf.interceptor.Fault;
import org.apache.cxf.message.Exchange;
import org.apache.cxf.message.Message;
import org.apache.cxf.phase.AbstractPhaseInterceptor;
import org.apache.cxf.phase.Phase;
import org.apache.dubbo.common.extension.ExtensionLoader;
import org.apache.dubbo.common.logger.Logger;
import org.apache.dubbo.common.logger.LoggerFactory;
import org.apache.dubbo.monitor.support.MonitorFilter;
import org.apache.dubbo.mw.sgp.protocol.restful.RESTfulUtils;
import org.apache.dubbo.rpc.Filter;
import org.apache.dubbo.rpc.Invocation;
import org.apache.dubbo.rpc.Invoker;
import org.apache.dubbo.rpc.RpcContext;

/**
 * Copies the monitor context of the current Dubbo call from RpcContext onto the CXF exchange.
 * MonitorInInterceptor reads it from the exchange, not from RpcContext.
 */
public class MonitorOutInterceptor extends AbstractPhaseInterceptor< Message >
{
    
    private static final Logger LOGGER = LoggerFactory.getLogger( MonitorOutInterceptor.class );

    private static final String MONITOR_FILTER_START_TIME = "monitor_filter_start_time";

    public MonitorOutInterceptor()
    {
        // SETUP runs early on the outgoing request, while the calling thread's RpcContext still
        // holds the invoker and invocation.
        super( Phase.SETUP );
    }
    
    @Override
    public void handleMessage( Message message )
        throws Fault
    {
        Exchange exchange = message.getExchange();
        
        RpcContext context = RpcContext.getContext();
        
        // Dubbo 2.7's MonitorFilter keeps the start time in the invocation, and is one instance for all calls
        Object requestStartTimeObj = context.getInvocation() == null ? null : context.getInvocation().get( MONITOR_FILTER_START_TIME );
        
        Object monitorFilterObj = ExtensionLoader.getExtensionLoader( Filter.class ).getExtension( "monitor" );

        Invoker< ? > invoker = context.getInvoker();

        Invocation invocation = context.getInvocation();

        // If any value is missing, nothing is stored and MonitorInInterceptor later skips
        // monitoring for this call.
        if ( RESTfulUtils.isAnyNull( requestStartTimeObj, monitorFilterObj, invoker, invocation ) )
        {
            LOGGER.debug( "Here are a few exceptions, can not be monitored. invoker:" + invoker + ", invocation:"
                    + invocation );
            
            return;
        }
        
        // These keys must match the ones MonitorInInterceptor reads: "timestamp" and the class
        // objects.
        exchange.put( "timestamp", requestStartTimeObj );
        exchange.put( MonitorFilter.class, (MonitorFilter)monitorFilterObj );
        exchange.put( Invoker.class, invoker );
        exchange.put( Invocation.class, invocation );
    }

}
