package org.apache.dubbo.dap.sgp.protocol.restful;

/**
 * 一次接口调用（方法名、参数类型、参数），交给InvocationVersionSelectorItf选择版本
 */
public class InvocationBean
{
    private final String methodName;

    private final Class<?>[] parameterTypes;

    private final Object[] arguments;

    /**
     * The arrays are kept as given, not copied, so later changes by the caller show through the
     * getters.
     */
    public InvocationBean(String methodName, Class<?>[] parameterTypes, Object[] arguments)
    {
        this.methodName = methodName;
        this.parameterTypes = parameterTypes;
        this.arguments = arguments;
    }

    public String getMethodName()
    {
        return methodName;
    }

    public Class<?>[] getParameterTypes()
    {
        return parameterTypes;
    }

    public Object[] getArguments()
    {
        return arguments;
    }
}
