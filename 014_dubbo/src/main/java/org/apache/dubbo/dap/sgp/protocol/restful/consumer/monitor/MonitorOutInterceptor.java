package org.apache.dubbo.dap.sgp.protocol.restful.consumer.monitor;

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
import org.apache.dubbo.rpc.RpcContext;

public class MonitorOutInterceptor extends AbstractPhaseInterceptor< Message >
{
    
    private static final Logger LOGGER = LoggerFactory.getLogger( MonitorOutInterceptor.class );

    public MonitorOutInterceptor()
    {
        super( Phase.SETUP );
    }
    
    @Override
    public void handleMessage( Message message )
        throws Fault
    {
        Exchange exchange = message.getExchange();
        
        RpcContext context = RpcContext.getContext();
        
        Object requestStartTimeObj = context.get( "timestamp" );
        
        Object monitorFilterObj = context.get( MonitorFilter.class.getName() );

        Invoker< ? > invoker = context.getInvoker();

        Invocation invocation = context.getInvocation();

        if ( RESTfulUtils.isAnyNull( requestStartTimeObj, monitorFilterObj, invoker, invocation ) )
        {
            LOGGER.debug( "Here are a few exceptions, can not be monitored. invoker:" + invoker + ", invocation:"
                    + invocation );
            
            return;
        }
        
        exchange.put( "timestamp", requestStartTimeObj );
        exchange.put( MonitorFilter.class, (MonitorFilter)monitorFilterObj );
        exchange.put( Invoker.class, invoker );
        exchange.put( Invocation.class, invocation );
    }

}
