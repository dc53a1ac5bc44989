package org.apache.dubbo.mw.sgp.security.kerb5;

import java.security.PrivilegedExceptionAction;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSException;

/**
 * Accepts the consumer's service ticket in the provider's GSS context, run as the provider's subject.
 */
public class ValidateServiceTicketAction implements PrivilegedExceptionAction<byte[]> {
    private final GSSContext context;
    private final byte[] token;

    public ValidateServiceTicketAction(GSSContext context, byte[] token) {
        this.context = context;
        this.token = token;
    }

    @Override
    public byte[] run() throws GSSException {
        // The whole token is passed from offset 0, and a null token fails here before GSS sees it.
        // The returned token is the reply for the consumer, or null when none is needed.
        return context.acceptSecContext(token, 0, token.length);
    }
}
