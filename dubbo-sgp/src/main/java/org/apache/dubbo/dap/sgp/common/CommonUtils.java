package org.apache.dubbo.dap.sgp.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.dubbo.common.logger.Logger;
import org.apache.dubbo.common.logger.LoggerFactory;

/**
 * 容器配置的读取：先取系统属性，再取容器提供的配置文件（Tomcat 的 ${catalina.base}/conf/container.properties）
 */
public class CommonUtils
{
    private static final Logger LOGGER = LoggerFactory.getLogger( CommonUtils.class );

    private static final String CONTAINER_PROPERTIES_FILE = "conf" + File.separator + "container.properties";

    /**
     * Replaced as a whole only after a file has loaded fully, so readers never see a half-read
     * file; a failed load keeps the previous properties.
     */
    private static volatile Properties containerProps = new Properties();

    /**
     * 从容器中初始化配置，容器没有提供配置文件时只使用系统属性
     */
    public static void tryInitPropertiesFromContainer()
    {
        String containerBase = System.getProperty( "catalina.base" );
        if ( containerBase == null )
        {
            LOGGER.info( "not running in a container with catalina.base, use system properties only." );
            return;
        }

        File propFile = new File( containerBase, CONTAINER_PROPERTIES_FILE );
        if ( !propFile.isFile() )
        {
            LOGGER.info( "container properties file[" + propFile + "] does not exist, use system properties only." );
            return;
        }

        Properties props = new Properties();
        try ( InputStream in = new FileInputStream( propFile ) )
        {
            props.load( in );
            containerProps = props;
            LOGGER.info( "load container properties from " + propFile );
        }
        catch ( IOException e )
        {
            LOGGER.warn( "failed to load container properties from " + propFile, e );
        }
    }

    /**
     * A system property wins over the container file, and defaultValue applies only when neither
     * has the key. Example: -Dfoo=1 beats foo=2 in the file.
     */
    public static String getContainerProp( String key, String defaultValue )
    {
        String value = System.getProperty( key );
        if ( value == null )
        {
            value = containerProps.getProperty( key, defaultValue );
        }
        return value;
    }

    /**
     * Missing or blank gives defaultValue. Anything else is parsed, so only "true" in any case
     * gives true, and "yes" gives false.
     */
    public static boolean getContainerProp( String key, boolean defaultValue )
    {
        String value = getContainerProp( key, null );
        if ( value == null || value.trim().isEmpty() )
        {
            return defaultValue;
        }
        return Boolean.parseBoolean( value.trim() );
    }
}
