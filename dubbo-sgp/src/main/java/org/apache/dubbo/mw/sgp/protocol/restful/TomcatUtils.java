package org.apache.dubbo.mw.sgp.protocol.restful;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;

import org.apache.catalina.Server;
import org.apache.catalina.Service;
import org.apache.catalina.connector.Connector;
import org.apache.coyote.ProtocolHandler;
import org.apache.dubbo.common.logger.Logger;
import org.apache.dubbo.common.logger.LoggerFactory;

/**
 * Finds the port of the running Tomcat connector for a scheme, read through JMX.
 */
public class TomcatUtils {
	private static final Logger LOGGER = LoggerFactory.getLogger(TomcatUtils.class);
	public static  int getContainerListenPort(String scheme) {
		int port = -1;
		// Uses the first registered MBeanServer. If none is registered, get(0) throws before the
		// try block is reached.
		MBeanServer mBeanServer = MBeanServerFactory.findMBeanServer(null).get(0);
		Server server = null;
		try {
			ObjectName name = new ObjectName("Catalina", "type", "Server");
			server = (Server) mBeanServer.getAttribute(name, "managedResource");
			
		} catch (Exception e) {
			LOGGER.error("Can't get mBean for container listen port, scheme:" + scheme, e);
			throw new IllegalStateException("Can't get mBean for container listen port, scheme:" + scheme, e);
		}
		Service[] services = server.findServices();
		// The first connector with an HTTP/1.1 handler class and a matching scheme wins, across
		// all services. Connectors with other handler classes are ignored even if the scheme
		// matches.
		findPort: for (Service service : services) {
			for (Connector connector : service.findConnectors()) {
				ProtocolHandler protocolHandler = connector.getProtocolHandler();

				// if using Tomcat APR DLL, protocolHandler is
				// Http11AprProtocol; if using Tomcat NIO DLL, protocolHandler is
				// Http11NioProtocol; else protocolHandler is Http11Protocol;
				String protocolSimpleName = protocolHandler.getClass().getSimpleName();
				if (((protocolSimpleName.equalsIgnoreCase("Http11Protocol")
						|| protocolSimpleName.equalsIgnoreCase("Http11AprProtocol")
						|| protocolSimpleName.equalsIgnoreCase("Http11NioProtocol"))
						&& connector.getScheme().equalsIgnoreCase(scheme))) {
					port = connector.getPort();
					LOGGER.debug("the port is " + port);
					break findPort;
				}
			}
		}
		
		// -1 is only a sentinel. When no connector matches, the method throws instead of returning
		// it.
		if (port == -1) {
			LOGGER.error("Can't get container listen port, scheme:" + scheme);
			throw new IllegalStateException("Can't get container listen port, scheme:" + scheme);
		}
		return port;
	}
	
}
