package com.selvezo.dsc.json;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Payload of a /z4 command, written as JSON by Gson. Fields left unset stay null and are not
 * written.
 */
public class Request implements Serializable {
    private static final long serialVersionUID = 1L;

    private Map<String, Object> parameters;
    private List<String> ids;
    private Integer seniorId;
    private Long startTime;
    private Long endTime;
    private Integer domainId;

    /**
     * A null value is kept in the map; Gson leaves it out of the JSON.
     */
    public void setParameter(String key, Object value) {
        if (parameters == null) {
            parameters = new HashMap<String, Object>();
        }
        parameters.put(key, value);
    }

    public void setIds(List<String> ids) {
        this.ids = ids;
    }

    public void setSeniorId(int seniorId) {
        this.seniorId = seniorId;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public void setDomainId(int domainId) {
        this.domainId = domainId;
    }
}
