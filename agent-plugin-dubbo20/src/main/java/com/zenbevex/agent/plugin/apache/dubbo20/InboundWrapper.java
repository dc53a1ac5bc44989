package com.zenbevex.agent.plugin.apache.dubbo20;

import com.tingyun.api.agent.HeaderType;
import com.tingyun.api.agent.InHeaders;

import java.util.Map;

public class InboundWrapper implements InHeaders {
    private final Map<String, String> attachements;
    private HeaderType headerType;

    public InboundWrapper(Map<String, String> attachements, String protocol) {
        this.attachements = attachements;
        // Only the "rest" protocol reads headers as BASE64; any other value, including null, reads
        // them as MESSAGE.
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
    public String getHeader(String name) {
        // Returns null when the attachments hold no entry for this name.
        return attachements.get(name);
    }


    @Override
    public boolean canBack() {
        return false;
    }
}
