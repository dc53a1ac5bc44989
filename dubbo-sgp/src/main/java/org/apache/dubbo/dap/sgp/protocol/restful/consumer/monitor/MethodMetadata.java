package org.apache.dubbo.dap.sgp.protocol.restful.consumer.monitor;

import javax.ws.rs.core.MultivaluedMap;

import org.apache.cxf.common.util.StringUtils;
import org.apache.cxf.jaxrs.impl.MetadataMap;
import org.apache.cxf.jaxrs.model.URITemplate;

/**
 * 单个方法的元数据
 *
 */
public class MethodMetadata implements Comparable< MethodMetadata >
{
    // uri模板
    private URITemplate uriTemplate;
    
    // http方法
    private String httpMethod;
    
    // 原始数据
    private String restfulMethodTemplate;

    /**
     * Each thread reuses one variable map, cleared on every match. Threads sharing an instance
     * therefore never see each other's template values.
     */
    private static ThreadLocal< MultivaluedMap< String, String > > threadLocalValue =
        new ThreadLocal< MultivaluedMap< String, String > >()
        {
            @Override
            protected MultivaluedMap< String, String > initialValue()
            {
                return new MetadataMap< String, String >();
            }
        };
    
    public MethodMetadata( String methodTemplate )
    {
        // The split happens at the first colon only. "GET:/a/{id}:x" gives method "GET" and path
        // "/a/{id}:x". Without a colon the path is empty.
        String[] tempMethodTemplate = methodTemplate.split( ":", 2 );
        
        String pathTemplate = "";
        if ( tempMethodTemplate.length == 2 )
        {
            pathTemplate = tempMethodTemplate[1];
        }
        
        uriTemplate = new URITemplate( pathTemplate );
        httpMethod = tempMethodTemplate[0];
        restfulMethodTemplate = methodTemplate;
    }
    
    public boolean match( String reqMethodPath, String reqHttpMethod )
    {
        boolean result = false;

        MultivaluedMap< String, String > templateVariableToValue = threadLocalValue.get();
        templateVariableToValue.clear();
        
        // 进行模板匹配比较
        if ( uriTemplate.match( reqMethodPath, templateVariableToValue ) )
        {
            // URITemplate puts any unmatched remainder in the final group. Only an empty or "/"
            // remainder counts, so template "/a" does not match "/a/b".
            String finalGroup = templateVariableToValue.getFirst( URITemplate.FINAL_MATCH_GROUP );
            
            if ( StringUtils.isEmpty( finalGroup ) || "/".equals( finalGroup ) )
            {
                result = httpMethod.equalsIgnoreCase( reqHttpMethod );
            }
            
        }
        return result;
    }
    
    public String getRestfulMethodTemplate()
    {
        return restfulMethodTemplate;
    }

    /**
     * Because ordering uses only the template, a TreeSet keeps just the first of two templates
     * that compareTemplates rates equal.
     */
    @Override
    public int compareTo( MethodMetadata other )
    {
        // 按URITemplate.compareTemplates的规则比较模板，排序靠前的模板作为最佳匹配
        return URITemplate.compareTemplates( uriTemplate, other.uriTemplate );
    }
    
}
