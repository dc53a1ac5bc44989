package org.apache.dubbo.mw.sgp.protocol.restful;

import com.huawei.dap.util.security.WCCcryptTool;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.GenericServlet;
import javax.servlet.ServletContext;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;

import org.apache.dubbo.common.logger.Logger;
import org.apache.dubbo.common.logger.LoggerFactory;
import org.apache.dubbo.dap.sgp.common.CommonUtils;
import org.apache.dubbo.dap.sgp.protocol.servlet.ServletTools;
import org.springframework.core.io.DefaultResourceLoader;
import org.springframework.core.io.Resource;
import org.springframework.core.io.ResourceLoader;

public class RESTfulUtils {
    private static final Logger LOGGER = LoggerFactory
            .getLogger(RESTfulUtils.class);

    private static Class[] restfulAnnotationClzArray = new Class[]{
            POST.class, DELETE.class, PUT.class, GET.class};

    /**
     * The hex escapes stand for . _ - ~ / { }, the same characters listed in verifyPathValue's
     * error message.
     */
    private static Pattern pathValuePattern = Pattern
            .compile("[a-zA-Z0-9\\x2E\\x5F\\x2D\\x7E\\x2F\\x7B\\x7D]*");

    private static String hostname = null;

    public static String getPathValue(Path path) {
        String pathValue = path.value();
        return formatPathValue(pathValue);
    }

    /**
     * Ensures a leading slash and drops one trailing slash. For example, "op/" becomes "/op", ""
     * and "/" stay "/", "op//" becomes "/op/", and null gives "/".
     */
    public static String formatPathValue(String pathValue) {
        if (pathValue == null) {
            return "/";
        }
        StringBuilder sb = new StringBuilder();
        if (!pathValue.startsWith("/")) {
            sb.append('/');
        }
        sb.append(pathValue);

        if (sb.length() > 1) {//顶层是"/"的时候不需要删除
            return existAndDeleteLastChar(sb, '/');
        }

        return sb.toString();
    }

    @Deprecated
    protected static void verifyPathValue(String value) {
        Matcher matcher = pathValuePattern.matcher(value);

        if (!matcher.matches()) {
            throw new IllegalStateException("The characters allowed in a @Path value are a-z, A-Z, 0-9, ._-~{}/.");
        }
    }

    /**
     * Joins the names of annotated methods with commas, for example "GET:/a,POST:/b". Methods
     * without an HTTP-method annotation add nothing. The order follows getDeclaredMethods, which
     * has no guaranteed order.
     */
    public static String getRestfulMethodNames(Class interfaceClass) {
        StringBuilder methodNamesSb = new StringBuilder();
        Method[] methodArray = interfaceClass.getDeclaredMethods();

        for (Method method : methodArray) {
            String oneMethodName = getRestfulMethodName(method);
            if (!oneMethodName.isEmpty()) {
                methodNamesSb.append(oneMethodName);
                methodNamesSb.append(',');
            }
        }
        return existAndDeleteLastChar(methodNamesSb, ',');
    }

    private static String getRestfulMethodName0(Method method) {
        StringBuilder methodNamesSb = new StringBuilder();

        for (Class annotationClz : restfulAnnotationClzArray) {
            Object annotationObj = method.getAnnotation(annotationClz);
            if (annotationObj == null) {//this's not restful related method
                continue;
            }
            methodNamesSb.append(annotationClz.getSimpleName()).append(':');
            Path pathAnnotation = method.getAnnotation(Path.class);
            if (pathAnnotation != null) {
                String pathValue = getPathValue(pathAnnotation);
                methodNamesSb.append(pathValue);
            }
            break;//just the first annotation,exp: @POST @Path /op ,the second annotation must's Path
        }
        return methodNamesSb.toString();
    }

    private static ConcurrentHashMap<Method, String> restfulMethodNameCache = new ConcurrentHashMap<>();

    /**
     * The first lookup takes no lock. The recheck under the lock ensures each method is computed
     * once. Empty results are cached too, so non-REST methods are not scanned again.
     */
    public static String getRestfulMethodName(Method method) {
        String result = restfulMethodNameCache.get(method);
        if (result != null) {
            return result;
        }
        synchronized (restfulMethodNameCache) {
            result = restfulMethodNameCache.get(method);
            if (result != null) {
                return result;
            }
            result = getRestfulMethodName0(method);
            restfulMethodNameCache.put(method, result);
            return result;
        }
    }

    /**
     * Mutates sb and removes at most one trailing lastC. An empty builder returns "".
     */
    public static String existAndDeleteLastChar(StringBuilder sb, char lastC) {
        int endPos = sb.length() - 1;
        //检查是不是以lastC结束
        boolean endsWithLastC = endPos >= 0 ? sb.charAt(endPos) == lastC : false;

        if (endsWithLastC) {
            sb.deleteCharAt(endPos);
        }
        return sb.toString();
    }

    public static String getWarName(GenericServlet servlet) {
        return getWarName(servlet.getServletContext());
    }

    /**
     * The WAR name is the last segment of the real path, so "/srv/webapps/demo" gives "demo". It
     * is null when the container reports no real path.
     */
    public static String getWarName(ServletContext context) {
        String realPath = context.getRealPath("/");
        return realPath == null ? null : new File(realPath).getName();
    }

    public static void tryInitWarName(ServletContext context) {
        ServletTools.warName = RESTfulUtils.getWarName(context);
    }

    public static String decryptPwd(String password) {
        return WCCcryptTool.decrypt(password);
    }

    /**
     * The first result is kept in a static. A failed lookup stores "UnknownHost", so it is not
     * retried.
     */
    public static String getLocalHostName() {
        if (hostname == null) {
            try {
                InetAddress addr = InetAddress.getLocalHost();
                hostname = addr.getHostName();
            } catch (UnknownHostException e) {
                LOGGER.warn(e);
                hostname = "UnknownHost";
            }
        }
        return hostname;
    }

    /**
     * The container property wins. CONTAINER_ROLE from the environment is read only when the
     * property is absent or equal to the default.
     */
    public static String getContainerId() {
        final String defaultValue = "UnknownContainerId";
        String containerId = CommonUtils.getContainerProp("container.role", defaultValue);
        if (defaultValue.equals(containerId)) {
            containerId = System.getenv().get("CONTAINER_ROLE");
            containerId = containerId == null ? defaultValue : containerId;
        }
        return containerId;
    }

    public static boolean isSecurityContainer() {

        return CommonUtils.getContainerProp("container.security.enabled", false);
    }

    /**
     * Resolves a Spring location such as "classpath:app.xml" to a file path through its URL.
     * Throws IllegalStateException if the resource does not exist or its URL cannot be read.
     */
    public static String getAbsolutePath(String location) {
        ResourceLoader resourceLoader = new DefaultResourceLoader(RESTfulUtils.class.getClassLoader());
        Resource resource = resourceLoader.getResource(location);
        if (resource.exists()) {
            try {
                return resource.getURL().getFile();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        } else {
            throw new IllegalStateException("location(" + location + ") does not exist!");
        }
    }

    /**
     * Stops at the first null. Called with no arguments, it returns false.
     */
    public static boolean isAnyNull(Object... objs) {
        boolean isNull = false;
        for (Object object : objs) {
            if (object == null) {
                isNull = true;
                break;
            }
        }
        return isNull;
    }
}
