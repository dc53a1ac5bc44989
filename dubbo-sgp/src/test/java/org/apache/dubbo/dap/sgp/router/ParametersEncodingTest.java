package org.apache.dubbo.dap.sgp.router;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;

import org.apache.dubbo.common.URL;
import org.apache.dubbo.dap.sgp.router.plugins.ParameterDescriptor;
import org.junit.jupiter.api.Test;

class ParametersEncodingTest {

    @Test
    void parametersMapSurvivesEncodeAndDecode() {
        ParametersMap map = new ParametersMap();
        map.put("region", "south&east=1");
        map.put("tenant", "");
        ParametersMap decoded = ParametersMap.decode(map.encode());
        assertEquals(map, decoded);
        // a value may hold the property delimiter: only the first one splits
        assertEquals("b\u0000c", ParametersMap.decode(URL.encode("a\u0000b\u0000c")).get("a"));
    }

    @Test
    void parametersMapRefusesWhatIsNoMap() {
        assertThrows(IllegalArgumentException.class, () -> ParametersMap.decode(null));
        assertThrows(IllegalArgumentException.class, () -> ParametersMap.decode(""));
        assertThrows(IllegalArgumentException.class, () -> ParametersMap.decode(URL.encode("keyWithoutValue")));
        assertThrows(IllegalArgumentException.class,
                () -> ParametersMap.decode(URL.encode("a\u0000b\u0007\u0007c\u0000d")));
    }

    @Test
    void descriptorsListSurvivesEncodeAndDecode() {
        ParameterDescriptorsList list = new ParameterDescriptorsList();
        list.addAll(Arrays.asList(new ParameterDescriptor("region", "where the caller is"),
                new ParameterDescriptor("tenant", "")));
        ParameterDescriptorsList decoded = ParameterDescriptorsList.decode(list.encode());
        assertEquals(2, decoded.size());
        assertEquals("region", decoded.get(0).getName());
        assertEquals("tenant", decoded.get(1).getName());
        assertEquals(list.encode(), decoded.encode());
        assertEquals("", ParameterDescriptorsList.encode(null));
    }

    @Test
    void descriptorsListRefusesWhatIsNoList() {
        assertThrows(IllegalArgumentException.class, () -> ParameterDescriptorsList.decode(""));
        assertThrows(IllegalArgumentException.class,
                () -> ParameterDescriptorsList.decode(URL.encode("region\u0000x\u0007nameOnly")));
    }
}
