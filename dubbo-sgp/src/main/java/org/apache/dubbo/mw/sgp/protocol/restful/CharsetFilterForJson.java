package org.apache.dubbo.mw.sgp.protocol.restful;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerResponseContext;
import javax.ws.rs.container.ContainerResponseFilter;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;

import org.apache.dubbo.common.logger.Logger;
import org.apache.dubbo.common.logger.LoggerFactory;

public class CharsetFilterForJson implements ContainerResponseFilter {
    private static final Logger LOGGER = LoggerFactory.getLogger(CharsetFilterForJson.class);

    @Override
    public void filter(ContainerRequestContext request, ContainerResponseContext response)
            throws IOException {
        MediaType contentTypeOrigin = response.getMediaType();
        // MediaType.equals also compares parameters, so only a bare application/json is rewritten.
        // A type that already has a charset is left alone.
        if (contentTypeOrigin != null && contentTypeOrigin.equals(MediaType.APPLICATION_JSON_TYPE)) {
            MediaType contentTypeJson = MediaType.APPLICATION_JSON_TYPE.withCharset(StandardCharsets.UTF_8.name());
            // putSingle replaces the header, for example with application/json;charset=UTF-8.
            response.getHeaders().putSingle(HttpHeaders.CONTENT_TYPE, contentTypeJson.toString());
        }
    }
}
