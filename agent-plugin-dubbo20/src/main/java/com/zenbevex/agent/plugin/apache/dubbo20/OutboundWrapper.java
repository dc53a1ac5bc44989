package com.zenbevex.agent.plugin.apache.dubbo20;

import com.tingyun.api.agent.HeaderType;
import com.tingyun.api.agent.OutHeaders;

import java.util.HashMap;
import java.util.Map;

/**
 * Writes agent headers straight into the given attachment map, which is stored, not copied, so
 * they travel with the invocation.
 */
public class OutboundWrapper implements OutHeaders {

    private final Map<String, String> attachements;
    private HeaderType headerType;


    public OutboundWrapper(Map<String, String> attachements,String protocol) {
        this.attachements = attachements;
        // The rest protocol gets BASE64 header values; every other protocol, null included, gets
        // MESSAGE.
        if ("rest".equals(protocol)) {
            headerType = HeaderType.BASE64;
        } else {
            headerType = HeaderType.MESSAGE;
        }
    }

    public OutboundWrapper(String protocol) {
        this.attachements = new HashMap<>();
        if ("rest".equals(protocol)) {
            headerType = HeaderType.BASE64;
        } else {
            headerType = HeaderType.MESSAGE;
        }
    }

    @Override
    public HeaderType getHeaderType() {
        return headerType;
    }

    @Override
    public void setHeader(String name, String value) {
        // With a null map, headers are dropped without error.
        if (attachements != null) {
            attachements.put(name, value);
        }
    }

    public Map<String, String> getAttachements() {
        return attachements;
    }
}
