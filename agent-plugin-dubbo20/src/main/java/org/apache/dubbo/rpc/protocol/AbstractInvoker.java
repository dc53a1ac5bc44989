package org.apache.dubbo.rpc.protocol;

import com.tingyun.api.agent.inspect.Inspect;
import com.tingyun.api.agent.inspect.Inspecter;

import org.apache.dubbo.common.URL;

@Inspect
public abstract class AbstractInvoker {
    public URL getUrl() {
        // Returns whatever the original getUrl returns.
        return Inspecter.callOriginal();
    }
}
