package org.apache.dubbo.dap.sgp.protocol.restful.consumer.monitor;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.regex.Pattern;

import org.apache.dubbo.dap.sgp.protocol.restful.RequestBean;
import org.apache.dubbo.dap.sgp.protocol.restful.consumer.GeneralRESTfulConsumer;
import org.apache.dubbo.mw.sgp.protocol.restful.RESTfulUtils;
import org.apache.log4j.Logger;

/**
 * 单个服务元数据信息
 *
 */
public class ServiceMetadata
{
    public static final int PATTERN_SECTION = 2;
    
    /**
     * Appended to the HTTP method when no template matches, e.g. "GET:/unknow".
     */
    public static final String UNKNOW_PATHVALUE = ":/unknow";

    private static final Logger LOGGER = Logger.getLogger( ServiceMetadata.class );

    /**
     * Accepts only these four methods, in upper case and followed by a colon. "get:/a" and
     * "PATCH:/a" are rejected.
     */
    private static Pattern methodTemplatePattern = Pattern.compile( "^(GET|POST|PUT|DELETE):.*" );

    // 服务名
    private String serviceName;

    // 服务版本
    private String serviceVersion;

    // 对应服务的元数据信息
    private List< MethodMetadata > methodMetadataList;

    public ServiceMetadata( String restfulMethodTemplates, String serviceName, String serviceVersion )
    {
        // 先把原始数据备份
        this.serviceName = serviceName;

        this.serviceVersion = serviceVersion;

        methodMetadataList = new ArrayList< MethodMetadata >();
        
        // 服务版本号为“*”时不生成methodMetadataList数据
        if ( "*".equalsIgnoreCase( serviceVersion ) )
        {
            return;
        }

        // 模板为空时无法生成方法元数据
        if ( restfulMethodTemplates == null || restfulMethodTemplates.isEmpty() )
        {
            LOGGER.warn( "restfulMethodTemplates[" + restfulMethodTemplates
                + "] is null. can't initialize MethodMetadata, will impact statistics in serviceName["
                + this.serviceName + "] serviceVersion[" + this.serviceVersion + "]." );
            return;
        }

        // 分解数据
        String[] methodTemplatesArray = restfulMethodTemplates.split( "," );
        for ( String oneMethodTemplate : methodTemplatesArray )
        {
            // An invalid part is logged and skipped, so the valid templates around it are still
            // used.
            if ( !ServiceMetadata.checkRestfulMethodTemplate( oneMethodTemplate ) )
            {
                LOGGER.warn( "Part[" + oneMethodTemplate + "] of restfulMethodTemplates[" + restfulMethodTemplates
                    + "] is invalid, will impact statistics in serviceName[" + this.serviceName + "] serviceVersion["
                    + this.serviceVersion + "]." );
                continue;
            }
            methodMetadataList.add( new MethodMetadata( oneMethodTemplate ) );
        }
    }

    protected static boolean checkRestfulMethodTemplate( String restfulMethodTemplates )
    {
        boolean result = true;

        if ( restfulMethodTemplates == null )
        {
            result = false;
        }
        else if ( !methodTemplatePattern.matcher( restfulMethodTemplates ).matches() )
        {
            result = false;
        }

        return result;
    }

    public String parseMethodPath( RequestBean reqBean )
    {
        GeneralRESTfulConsumer.formatRequestBean( reqBean );

        String methodPath = RESTfulUtils.formatPathValue( reqBean.getMethodPath() );
        String httpMethod = reqBean.getHttpMethod();
        
        // Sorted by MethodMetadata.compareTo, so first() is the most specific matching template.
        SortedSet< MethodMetadata > candidateList = new TreeSet< MethodMetadata >();

        for ( MethodMetadata oneMethodMetadata : methodMetadataList )
        {
            if ( oneMethodMetadata.match( methodPath, httpMethod ) )
            {
                candidateList.add( oneMethodMetadata );
            }
        }

        if ( candidateList.isEmpty() )
        {
            // With no match this returns e.g. "POST:/unknow", never null. That includes a "*"
            // version or missing templates, where the list is empty.
            return httpMethod + UNKNOW_PATHVALUE;
        }

        MethodMetadata bestMatch = candidateList.first();

        return bestMatch.getRestfulMethodTemplate();
    }

}
