package com.talvevel.live.http.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Reactions of one type on a live video; type is set by the caller, not read from the answer.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ReactionsResponse {

    private String type;

    private Summary summary;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Summary getSummary() {
        return summary;
    }

    public void setSummary(Summary summary) {
        this.summary = summary;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Summary {

        private long total_count;

        public long getTotal_count() {
            return total_count;
        }

        public void setTotal_count(long total_count) {
            this.total_count = total_count;
        }
    }
}
