package cloud.ixlalor.gateway.config.nacos;

import cloud.ixlalor.base.utils.MapUtils;
import cloud.ixlalor.gateway.config.api.listener.RulesChangeSubscriber;
import cloud.ixlalor.gateway.dto.Rule;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.nacos.api.config.ConfigService;
import com.alibaba.nacos.api.config.listener.Listener;
import com.alibaba.nacos.api.exception.NacosException;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Executor;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

@Slf4j
@Getter
public class BaseNacosCacheSupport {

    /**
     * This map is static and keyed only by dataId, so listeners from every instance share it, and
     * close on any instance clears all of them.
     */
    protected static final Map<String, List<Listener>> LISTENERS = Maps.newConcurrentMap();
    private final ConfigService configService;
    private final String env;
    private final List<RulesChangeSubscriber> rulesChangeSubscribers;

    public BaseNacosCacheSupport(ConfigService configService,
                                 String env,
                                 List<RulesChangeSubscriber> rulesChangeSubscribers) {
        this.configService = configService;
        this.env = env;
        this.rulesChangeSubscribers = rulesChangeSubscribers;
    }

    protected void watcherData(String dataId, OnChange onChange) {
        Listener listener = new Listener() {
            @Override
            public void receiveConfigInfo(String configInfo) {
                onChange.change(configInfo);
            }

            @Override
            public Executor getExecutor() {
                // Returning null lets the Nacos client deliver changes on its own notification
                // thread.
                return null;
            }
        };

        // The current config is applied once right away, and later changes arrive through the
        // listener.
        onChange.change(getConfigAndSignListener(dataId, listener));
        MapUtils.computeIfAbsent(LISTENERS, dataId, key -> new ArrayList<>()).add(listener);
    }

    private String getConfigAndSignListener(String dataId, Listener listener) {
        String config = null;
        try {
            // The read timeout is 6000 ms, and env is passed as the Nacos group.
            config = configService.getConfigAndSignListener(dataId, env, 6000, listener);
        } catch (NacosException e) {
            log.error(e.getMessage(), e);
        }

        if (Objects.isNull(config)) {
            // Missing config or a failed read becomes an empty object, which updateGatewayRules
            // treats as having no rules key.
            config = "{}";
        }
        return config;
    }

    protected void updateGatewayRules(String configInfo) {
        log.info("[Ixlalor-Cloud] 监听到网关路由规则变化：{}", configInfo);
        JSONArray jsonArray = JSON.parseObject(configInfo).getJSONArray("rules");
        // Without a "rules" key the subscribers are not called and the previous rules stay in
        // effect, whereas an empty array clears them.
        if (Objects.isNull(jsonArray)) {
            return;
        }

        List<Rule> rules = jsonArray.toJavaList(Rule.class);
        rulesChangeSubscribers.forEach(subscriber -> subscriber.onRulesChange(rules));
    }

    protected interface OnChange {
        void change(String configInfo);
    }

}
