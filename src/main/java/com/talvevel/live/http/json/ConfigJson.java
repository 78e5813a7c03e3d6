/*
 * Jackson model of the background config: images to offer and images to remove, with unknown
 * fields ignored.
 */
package com.talvevel.live.http.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * Background list downloaded from json_config_link, or read from assets/config.json.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ConfigJson {

    /**
     * Each list stays null when its key is absent from the JSON.
     */
    private List<String> images;

    private List<String> imagesForRemoving;

    public List<String> getImages() {
        return images;
    }

    public void setImages(List<String> images) {
        this.images = images;
    }

    public List<String> getImagesForRemoving() {
        return imagesForRemoving;
    }

    public void setImagesForRemoving(List<String> imagesForRemoving) {
        this.imagesForRemoving = imagesForRemoving;
    }
}
