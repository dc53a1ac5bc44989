package org.apache.dubbo.rpc.protocol.dubbo;

import com.tingyun.agent.proxy.Action;
import com.tingyun.agent.proxy.AgentProxy;
import com.tingyun.api.agent.Segment;
import com.tingyun.api.agent.Token;
import com.tingyun.api.agent.inspect.Inspect;

import java.util.concurrent.CompletableFuture;
import java.util.function.BiConsumer;

import org.apache.dubbo.rpc.AppResponse;

@Inspect
public abstract class FutureAdapter<V> extends CompletableFuture<V> {
    public FutureAdapter( CompletableFuture<AppResponse> future){
        Action action = AgentProxy.getAgent().getAction(false);
        // With no current action, no segment is started and no callback is attached to the future.
        if(action != null){
            final Token token = action.getToken();
            final Segment segment = action.startSegment("dubbo/response/complete", "org.apache.dubbo.rpc.protocol.dubbo.FutureAdapter", "complete");
            // The segment ends and the token expires once the response future completes, whether
            // normally or with a throwable.
            future.whenComplete(new BiConsumer<AppResponse, Throwable>() {
              @Override
              public void accept(AppResponse response, Throwable throwable) {
                segment.end();
                token.expire();
              }
            });
        }
    }
}
