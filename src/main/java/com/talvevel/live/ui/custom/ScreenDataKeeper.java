/*
 * Process-wide store of screen state: a title, a main bitmap, a background Uri, user picture Uris,
 * and placed images with position, size and an optional reaction. Images are identified by string
 * keys from registerUri. registerImageSize and registerImagePosition attach layout data to a key,
 * and the query methods join the Uri, info and reaction maps on that key. Only the main bitmap
 * accessors are synchronized.
 */
package com.talvevel.live.ui.custom;

import android.graphics.Bitmap;
import android.net.Uri;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class ScreenDataKeeper {

    /**
     * Holder idiom: the instance is built the first time getInstance touches this class, and JVM
     * class initialization runs that creation once.
     */
    public static class ScreenDataKeeperHolder {
        public final static ScreenDataKeeper HOLDER_INSTANCE = new ScreenDataKeeper();
    }

    public static ScreenDataKeeper getInstance() {
        return ScreenDataKeeperHolder.HOLDER_INSTANCE;
    }

    private String title;

    private Bitmap mainBitmap;

    private String resizedImageKey;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    private List<Uri> userImagesList = new LinkedList<>();

    /**
     * Key to Uri; entries stay until unregisterAll, so a Uri keeps its key across unregisterUri
     * calls.
     */
    private Map<String, Uri> imagesUriMap = new HashMap<>();

    /**
     * Key to layout data; a key present here is what counts as a placed image for the query
     * methods.
     */
    private Map<String, ImageInfo> imageInfoMap = new HashMap<>();

    private Map<String, String> reactionsKeyMap = new HashMap<>();

    private Uri backgroundImageUri;

    /**
     * Leaves the user image list, title, bitmap, background and resize key untouched.
     */
    public void unregisterAll() {
        imagesUriMap.clear();
        imageInfoMap.clear();
        reactionsKeyMap.clear();
    }

    public Set<String> getRegisteredImages() {
        // Returns the map's live key set, so later registrations and removals show through it.
        return imageInfoMap.keySet();
    }

    public ImageInfo getImageInfoByKey(String key) {
        return imageInfoMap.get(key);
    }

    public String getKeyByReaction(String reaction) {
        // Linear scan returning the first key whose reaction matches; when two keys share a
        // reaction, HashMap order decides which one is returned.
        for (Map.Entry<String, String> entry : reactionsKeyMap.entrySet()) {
            if (reaction.equals(entry.getValue())) {
                return entry.getKey();
            }
        }
        return null;
    }

    public List<String> getUserReactions() {
        List<String> result = new LinkedList<>();

        Collection<String> keys = reactionsKeyMap.keySet();

        // Only images that still hold layout info yield their reaction; order follows the HashMap
        // and repeated reactions are kept.
        for (Map.Entry<String, ImageInfo> entry : imageInfoMap.entrySet()) {
            if (keys.contains(entry.getKey())) {
                result.add(reactionsKeyMap.get(entry.getKey()));
            }
        }

        return result;
    }

    public static class ImageInfo {

        private float x;

        private float y;

        private int width;

        private int height;

        public float getX() {
            return x;
        }

        public void setX(float x) {
            this.x = x;
        }

        public float getY() {
            return y;
        }

        public void setY(float y) {
            this.y = y;
        }

        public int getWidth() {
            return width;
        }

        public void setWidth(int width) {
            this.width = width;
        }

        public int getHeight() {
            return height;
        }

        public void setHeight(int height) {
            this.height = height;
        }
    }

    public synchronized void setMainBitmap(Bitmap mainBitmap) {
        // Accepts a bitmap only when none is held or when clearing: after a non-null set, another
        // non-null bitmap is ignored until null is passed.
        if (this.mainBitmap == null || mainBitmap == null)
            this.mainBitmap = mainBitmap;
    }

    public synchronized Bitmap getMainBitmap() {
        return mainBitmap;
    }

    public void onResizeImage(String key) {
        resizedImageKey = key;
    }

    public void resetResizeImage() {
        resizedImageKey = null;
    }

    public boolean isImageInResizeMode(String key) {
        // False when no image is in resize mode; key must not be null.
        return key.equals(resizedImageKey);
    }

    public void onUserPictureLoaded(Uri uri) {
        // Deduplicates by Uri equality, keeping first-load order.
        if (!userImagesList.contains(uri)) {
            userImagesList.add(uri);
        }
    }

    public List<Uri> getUserImages() {
        // Returns the internal list itself, so callers see and can change the stored list.
        return userImagesList;
    }


    public Map<Uri, ImageInfo> getImagesUriWithInfo() {
        Map<Uri, ImageInfo> result = new HashMap<>();

        for (Map.Entry<String, Uri> entry : imagesUriMap.entrySet()) {
            // Keys with a Uri but no layout info are left out of the result.
            if (imageInfoMap.containsKey(entry.getKey()))
                result.put(entry.getValue(), imageInfoMap.get(entry.getKey()));
        }

        return result;
    }

    public void onBackGroundImageSelected(Uri uri) {
        this.backgroundImageUri = uri;
    }

    public Uri getBackgroundImageUri() {
        return backgroundImageUri;
    }

    public String registerUri(Uri url) {
        String key;
        // A Uri already in the map gets back the key it was first given, so registering the same
        // picture twice does not make two images.
        if (imagesUriMap.containsValue(url)) {
            key = null;
            for (Map.Entry<String, Uri> entry : imagesUriMap.entrySet()) {
                if (url.equals(entry.getValue())) {
                    key = entry.getKey();
                    break;
                }
            }
            // no matching entry found: register under a new key
            if (key == null) {
                key = UUID.randomUUID().toString();
                imagesUriMap.put(key, url);
            }
        } else {
            key = UUID.randomUUID().toString();
            imagesUriMap.put(key, url);
        }
        return key;
    }

    public String registerUri(Uri url, String reaction) {
        String key = registerUri(url);
        // Registering the same Uri again overwrites that key's earlier reaction.
        reactionsKeyMap.put(key, reaction);
        return key;
    }

    public void unregisterUri(String key) {
        // Removes only the layout info; the key's Uri and reaction stay, which hides the image
        // from getRegisteredImages and the join methods.
        imageInfoMap.remove(key);
    }

    public Uri getImageUriByKey(String key) {
        return imagesUriMap.get(key);
    }

    public void registerImageSize(String key, int width, int height) {
        ImageInfo info = imageInfoMap.get(key);
        // Created on first use; a size set before any position leaves x and y at 0.
        if (info == null) info = new ImageInfo();
        info.setWidth(width);
        info.setHeight(height);
        imageInfoMap.put(key, info);
    }

    public void registerImagePosition(String key, float x, float y) {
        ImageInfo info = imageInfoMap.get(key);
        // Position and size are stored independently; a position set first leaves width and height
        // at 0.
        if (info == null) info = new ImageInfo();
        info.setX(x);
        info.setY(y);
        imageInfoMap.put(key, info);
    }

}
