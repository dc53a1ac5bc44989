package cloud.ixlalor.gateway.config.nacos;

import cloud.ixlalor.gateway.config.api.ConfigCenterService;
import cloud.ixlalor.gateway.config.api.listener.RulesChangeSubscriber;

import com.alibaba.nacos.api.config.ConfigService;

import java.util.List;

import static cloud.ixlalor.gateway.config.nacos.def.Const.GATEWAY_RULE_DATA_ID;

public class NacosConfigCenterService extends BaseNacosCacheSupport implements ConfigCenterService {

    public NacosConfigCenterService(ConfigService configService, String env, List<RulesChangeSubscriber> rulesChangeSubscribers) {
        super(configService, env, rulesChangeSubscribers);

        // Watching starts in the constructor, so the current rules reach the subscribers before
        // the object is returned.
        initWatcher();
    }


    @Override
    public void initWatcher() {
        watcherData(GATEWAY_RULE_DATA_ID, this::updateGatewayRules);
    }

    @Override
    public void close() {
        // Every listener in the shared static map is removed from Nacos, and then the map is
        // emptied.
        LISTENERS.forEach((dataId, listeners) -> {
            listeners.forEach(listener -> {
                getConfigService().removeListener(dataId, getEnv(), listener);
            });
            listeners.clear();
        });
        LISTENERS.clear();
    }
}
