/*
 * Jackson model for the replies of the create and finish calls. Fields missing from a reply stay
 * null, and unknown ones are ignored.
 */
package com.talvevel.live.http.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Live video id and the RTMP url to publish to.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CreateStreamResponse {

    private String id;

    private String stream_url;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getStream_url() {
        return stream_url;
    }

    public void setStream_url(String stream_url) {
        this.stream_url = stream_url;
    }
}
