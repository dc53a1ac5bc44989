package org.apache.dubbo.dap.sgp.router;

import java.util.HashMap;

import org.apache.dubbo.common.URL;

public class ParametersMap extends HashMap<String, String> {
    private static final long serialVersionUID = -2503144691522836200L;
    private static final String OBJECT_DELIMITER = "\u0007";
    private static final String PROPERTY_DELIMITER = "\u0000";
    private static final int PROPERTY_NUMBER = 2;

    public static ParametersMap decode(String decodeString) {
        if (decodeString == null || decodeString.isEmpty()) {
            throw new IllegalArgumentException("decodeString is null.");
        }
        decodeString = URL.decode(decodeString);
        String[] entryArray = decodeString.split(OBJECT_DELIMITER);

        ParametersMap result = new ParametersMap();

        for (String entry : entryArray) {
            if (entry.isEmpty()) {
                throw new IllegalArgumentException("decodeString["
                        + decodeString + "] is not a valid ParametersMap.");
            }
            String[] propArray = entry.split(PROPERTY_DELIMITER, PROPERTY_NUMBER);
            if (propArray.length != PROPERTY_NUMBER) {
                throw new IllegalArgumentException("decodeString["
                        + decodeString + "] is not a valid ParametersMap.");
            }

            result.put(propArray[0], propArray[1]);
        }
        return result;
    }

    public String encode() {
        StringBuilder sb = new StringBuilder();
        for (Entry<String, String> oneEntry : this.entrySet()) {
            sb.append(oneEntry.getKey()).append(PROPERTY_DELIMITER).append(oneEntry.getValue());
            sb.append(OBJECT_DELIMITER);
        }
        String result = "";
        int sbSize = sb.length();
        if (sbSize != 0) {
            result = sb.substring(0, sbSize - 1);
        }

        return URL.encode(result);
    }
}
