package org.apache.dubbo.dap.sgp.router.plugins;

/**
 * Describes one parameter that a version selector reads from the router rule (ParametersMap):
 * its name and what it means. Encoded as name\u0000description, as ParametersMap encodes its entries.
 */
public class ParameterDescriptor {
    private static final String PROPERTY_DELIMITER = "\u0000";
    private static final int PROPERTY_NUMBER = 2;

    private final String name;
    private final String description;

    public ParameterDescriptor(String name, String description) {
        if (name == null || name.isEmpty()) {
            throw new IllegalArgumentException("name of ParameterDescriptor is null.");
        }
        this.name = name;
        this.description = description == null ? "" : description;
    }

    public static ParameterDescriptor decode(String decodeString) {
        if (decodeString == null || decodeString.isEmpty()) {
            throw new IllegalArgumentException("decodeString is null.");
        }
        String[] propArray = decodeString.split(PROPERTY_DELIMITER, PROPERTY_NUMBER);
        if (propArray.length != PROPERTY_NUMBER || propArray[0].isEmpty()) {
            throw new IllegalArgumentException("decodeString["
                    + decodeString + "] is not a valid ParameterDescriptor.");
        }
        return new ParameterDescriptor(propArray[0], propArray[1]);
    }

    public String encode() {
        return name + PROPERTY_DELIMITER + description;
    }

    public String getName() {
        return name;
    }
}
