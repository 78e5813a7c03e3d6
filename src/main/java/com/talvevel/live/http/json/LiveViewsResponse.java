/*
 * Jackson model of a video's live_views field. A reply without the field leaves the count at 0.
 */
package com.talvevel.live.http.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class LiveViewsResponse {

    private long live_views;

    public long getLive_views() {
        return live_views;
    }

    public void setLive_views(long live_views) {
        this.live_views = live_views;
    }
}
