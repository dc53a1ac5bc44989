// Stand-in for the outside SMS gateway that bus-apis' MessageProvider hands SMS messages to
// (the real gateway is not part of this code base and not served). It sends nothing: it logs the message it is given.
package sms.gateway;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsGateway {
    private static final Logger log = LoggerFactory.getLogger(SmsGateway.class);

    public void send(Map<String, String> message) {
        log.info("SMS gateway stand-in: sending SMS {}", message);
    }
}
