package ru.ip.server.rest.v2.response;

import java.util.List;
import java.util.Map;

import ru.ip.server.logic.rule.RuleDto;

/**
 * The account's joined user and workspace values, with the UI event rules of the account form.
 */
public class AccountSingleObjectResponse extends SingleObjectResponse {
    private Map<String, List<RuleDto>> eventRules;

    public Map<String, List<RuleDto>> getEventRules() {
        return eventRules;
    }

    public void setEventRules(Map<String, List<RuleDto>> eventRules) {
        this.eventRules = eventRules;
    }
}
