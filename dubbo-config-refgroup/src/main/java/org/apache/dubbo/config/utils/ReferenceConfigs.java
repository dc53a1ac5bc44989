package org.apache.dubbo.config.utils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.dubbo.common.URL;
import org.apache.dubbo.common.utils.NetUtils;
import org.apache.dubbo.config.ReferenceConfig;
import org.apache.dubbo.rpc.AsyncRpcResult;
import org.apache.dubbo.rpc.Invocation;
import org.apache.dubbo.rpc.Invoker;
import org.apache.dubbo.rpc.Result;
import org.apache.dubbo.rpc.RpcException;

/**
 * 一组ReferenceConfig，同时作为Invoker：调用轮流交给组内各ReferenceConfig的代理
 */
public class ReferenceConfigs<T> extends ArrayList<ReferenceConfig<T>> implements Invoker<T> {
    private static final long serialVersionUID = 4385417390720512313L;

    /**
     * Shared counter, so concurrent calls spread over the members in turn.
     */
    private final AtomicInteger index = new AtomicInteger();

    public ReferenceConfigs(int initialCapacity) {
        super(initialCapacity);
    }

    @SuppressWarnings("unchecked")
    @Override
    public Class<T> getInterface() {
        // Interface of the first member; RefgroupConfig checks that all members share it.
        return (Class<T>) get(0).getInterfaceClass();
    }

    @Override
    public Result invoke(Invocation invocation) throws RpcException {
        // floorMod keeps the index in range after the counter wraps: with 3 members
        // Integer.MIN_VALUE maps to 1. An empty group throws ArithmeticException.
        ReferenceConfig<T> referenceConfig = get(Math.floorMod(index.getAndIncrement(), size()));
        try {
            Method method = getInterface().getMethod(invocation.getMethodName(), invocation.getParameterTypes());
            // Calls the member's own proxy and wraps the return value as a completed result.
            return AsyncRpcResult.newDefaultAsyncResult(method.invoke(referenceConfig.get(), invocation.getArguments()), invocation);
        } catch (InvocationTargetException e) {
            // The service method's own exception goes back in the result, not the reflection
            // wrapper.
            return AsyncRpcResult.newDefaultAsyncResult(e.getTargetException(), invocation);
        } catch (ReflectiveOperationException e) {
            throw new RpcException(e);
        }
    }

    @Override
    public URL getUrl() {
        ReferenceConfig<T> first = get(0);
        // Port 0 on the local host: a consumer-side URL for the group, keyed by the first member's
        // interface and version.
        return new URL("consumer", NetUtils.getLocalHost(), 0, first.getInterface())
                .addParameter("interface", first.getInterface())
                .addParameter("version", first.getVersion());
    }

    @Override
    public boolean isAvailable() {
        // Available whenever the group has at least one member, whatever the members' state.
        return !isEmpty();
    }

    @Override
    public void destroy() {
        for (ReferenceConfig<T> referenceConfig : this) {
            referenceConfig.destroy();
        }
    }
}
