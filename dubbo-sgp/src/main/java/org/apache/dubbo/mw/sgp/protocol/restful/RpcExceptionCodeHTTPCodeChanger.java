package org.apache.dubbo.mw.sgp.protocol.restful;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.apache.dubbo.rpc.RpcException;

/**
 * Maps RpcException codes to HTTP statuses. A code missing from the table, or no RpcException at
 * all, gives -1.
 */
class RpcExceptionCodeHTTPCodeChanger {
    private static final int MAX_SEARCH_TIMES = 5;
    private static final Map<Integer, Integer> EXCEPTION_CODE_2_HTTP_CODE = new HashMap<>();
    static {
        EXCEPTION_CODE_2_HTTP_CODE.put(RpcException.FORBIDDEN_EXCEPTION,  HttpServletResponse.SC_FORBIDDEN);
        EXCEPTION_CODE_2_HTTP_CODE.put(7,  HttpServletResponse.SC_FORBIDDEN);
    }

    /**
     * Maps the code of the first RpcException in the cause chain to an HTTP status code.
     * @param ex
     * @return  -1 default value, means can't find a proper HTTPCode
     */
    public static int getHTTPCodeFromRpcException(Throwable ex) {
        RpcException rpcException = findRpcException(ex);
        Integer httpCode = null;

        if(null != rpcException) {
            httpCode = EXCEPTION_CODE_2_HTTP_CODE.get(rpcException.getCode());
        }

        if(null != httpCode) {
            return httpCode;
        }

        return -1;
    }

    // walks at most MAX_SEARCH_TIMES levels of the cause chain
    private static RpcException findRpcException(Throwable ex) {
        int doneTimes = 0;
        Throwable tmp = ex;

        while(true) {
            if(tmp == null) {
                return null;
            } else if(tmp instanceof RpcException) {
                return (RpcException) tmp;
            } else {
                tmp = tmp.getCause();
            }

            // Exactly five throwables are checked: ex and its first four causes. An RpcException
            // as the fifth cause is not found. The cap also ends cyclic cause chains.
            if(++doneTimes >= MAX_SEARCH_TIMES) {
                return null;
            }
        }
    }
}
