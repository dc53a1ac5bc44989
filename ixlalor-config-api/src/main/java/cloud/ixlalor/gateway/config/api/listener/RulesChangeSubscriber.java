package cloud.ixlalor.gateway.config.api.listener;

import cloud.ixlalor.gateway.dto.Rule;

import java.util.List;

public interface RulesChangeSubscriber {
    /**
     * Callback receiving rules as a list; implementations decide handling of empty lists.
     */
    void onRulesChange(List<Rule> rules);
}
