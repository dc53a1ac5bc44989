package com.synefen.bus.apis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;

import com.synefen.Infrastructures.exceptions.NotSupportTenantException;
import com.synefen.api.interfaces.buses.MessageRpcProvider;
import com.synefen.api.interfaces.buses.enums.MessageType;
import com.synefen.api.interfaces.buses.requests.MessageRequest;
import com.synefen.bus.domains.components.MessageProvider;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Map;

import org.apache.dubbo.config.ReferenceConfig;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.mockito.ArgumentMatchers;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.mock.mockito.SpyBean;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

// BusApp 在空闲端口上启动, 通过直连的 Dubbo 引用调用 dispatch
@SpringBootTest
@Timeout(60)
class MessageRpcProviderTest {
    /**
     * Static so the port picked in dubboPort outlives each test instance.
     */
    private static int port;
    private static ReferenceConfig<MessageRpcProvider> reference;

    /**
     * A spy keeps the real provider running while letting calls be verified.
     */
    @SpyBean
    private MessageProvider messageProvider;

    @DynamicPropertySource
    static void dubboPort(DynamicPropertyRegistry registry) throws IOException {
        // Binding port 0 picks a free port; the socket is closed before Dubbo binds it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        registry.add("dubbo.protocol.port", () -> port);
    }

    // 端口在 Spring 上下文启动时才选定, 所以在第一个测试前引用
    @BeforeEach
    void refer() {
        if (reference != null) {
            return;
        }
        reference = new ReferenceConfig<>();
        reference.setInterface(MessageRpcProvider.class);
        reference.setVersion("1.0.0");
        // Direct URL with no registry; the version must match the one the provider exports.
        reference.setUrl("dubbo://127.0.0.1:" + port);
    }

    @AfterAll
    static void destroy() {
        reference.destroy();
    }

    private static MessageRequest request(MessageType type, Map<String, String> params) {
        MessageRequest request = new MessageRequest();
        request.setMessageType(type);
        request.setParams(params);
        return request;
    }

    @Test
    void smsReachesMessageProvider() {
        Map<String, String> params = new HashMap<>();
        params.put("mobile", "13800000000");
        reference.get().dispatch(request(MessageType.SMS, params));
        // The provider receives a deserialized copy; verify matches it by equals.
        verify(messageProvider).execute(params);
    }

    @Test
    void otherTypeIsRefused() {
        NotSupportTenantException e = assertThrows(NotSupportTenantException.class,
                () -> reference.get().dispatch(request(MessageType.EMAIL, new HashMap<>())));
        // The provider's message survives the RPC unchanged.
        assertEquals("不支持该协议", e.getMessage());
        // A refused type never reaches the gateway.
        verify(messageProvider, never()).execute(ArgumentMatchers.any());
    }
}
