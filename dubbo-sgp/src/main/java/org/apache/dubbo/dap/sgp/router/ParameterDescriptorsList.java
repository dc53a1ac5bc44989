package org.apache.dubbo.dap.sgp.router;

import java.util.ArrayList;
import java.util.List;

import org.apache.dubbo.common.URL;
import org.apache.dubbo.dap.sgp.router.plugins.ParameterDescriptor;

/**
 * A encodable array list with ParameterDescriptor.
 */
public class ParameterDescriptorsList extends ArrayList<ParameterDescriptor> {
    private static final long serialVersionUID = 6430500447643196777L;
    private static String objectDelimiter = "\u0007";

    public static ParameterDescriptorsList decode(String decodeString) {
        if (decodeString == null || decodeString.isEmpty()) {
            throw new IllegalArgumentException("decodeString is null.");
        }
        decodeString = URL.decode(decodeString);
        String[] objArray = decodeString.split(objectDelimiter);

        ParameterDescriptorsList result = new ParameterDescriptorsList();

        for (String obj : objArray) {
            ParameterDescriptor oneParmDesc = ParameterDescriptor.decode(obj);
            result.add(oneParmDesc);
        }
        return result;
    }

    public String encode() {
        return encode(this);
    }

    public static String encode(List<ParameterDescriptor> parmDescList) {
        if (parmDescList == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (ParameterDescriptor oneParmDesc : parmDescList) {
            sb.append(oneParmDesc.encode()).append(objectDelimiter);
        }
        String result = "";
        int sbSize = sb.length();
        if (sbSize != 0) {
            result = sb.substring(0, sbSize - 1);
        }

        return URL.encode(result);
    }
}
