/*
 * One media asset of a news attachment: a name, separate url, urlWifi and url3G strings,
 * dimensions, length, a type string and several ids. The nested AssetType gives each kind a
 * primary name plus up to three aliases, and isType matches a type string against all of them. A
 * description, which NewsArtifact's full constructor fills with its caption, takes precedence over
 * the name in getDesc.
 */
package com.torlelor.android.tablet.entities;

import java.io.Serializable;

public class NewsArtifactPhotoAsset implements Serializable {

    private static final long serialVersionUID = -9004371541313825209L;
    
    /**
     * PHOTO and GENERIC_PHOTO share "Generic-Photo", so an asset with that type matches both.
     */
    public enum AssetType {
        AUDIO("Audio"),
        VIDEO("Video"),
        PHOTO("Photo","Image","Thumbnail","Generic-Photo"),
        GENERIC_PHOTO("Generic-Photo");
        
        String name;
        String name2;
        String name3;
        String name4;
        
        /**
         * Sets the single name and leaves the three aliases null.
         */
        private AssetType(String name) {
            this(name,null,null,null);
        }
            
        private AssetType(String name, String name2, String name3, String name4) {
            this.name = name;
            this.name2 = name2;
            this.name3 = name3;
            this.name4 = name4;            
        }
        
        
        /**
         * Unset aliases are null, and equalsIgnoreCase(null) is false, so they never match. For
         * example, PHOTO.isType("thumbnail") is true and VIDEO.isType(null) is false.
         */
        public boolean isType(String val) {
            // return true if equal to any of the asset names
            return  val != null && (val.equalsIgnoreCase(name) || val.equalsIgnoreCase(name2) || val.equalsIgnoreCase(name3) || val.equalsIgnoreCase(name4) );
        }
        
        public String getName() {
            return this.name;
        }
    }
    
    
    String name;
    /**
     * Overwritten with the artifact caption when the asset is passed to NewsArtifact's full
     * constructor.
     */
    String description; // = caption;
    String url;
    String urlWifi;
    String url3G; 
    int    length;
    int    width;
    int    height;
    /**
     * Free-form type string; besides AssetType names, NewsArtifact also compares it with
     * "featured".
     */
    String type;
    String video_id;
    String ooyala_id;
    String media_asset_id;
    
    public NewsArtifactPhotoAsset(){
        
    }
    
    /**
     * Stores the type's primary name, for example "Photo" for PHOTO, never an alias.
     */
    public NewsArtifactPhotoAsset(String name, String url, AssetType type) {
        this.name = name;
        this.url  = url;
        this.type = type.name;
    }
    
    
    public String getName() {
        return name;
    }


    public void setName(String name) {
        this.name = name;
    }


    public String getUrl() {
        return url;
    }


    public void setUrl(String url) {
        this.url = url;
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


    public void setType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    public String getVideo_id() {
        return video_id;
    }

    public void setVideo_id(String asset_id) {
        this.video_id = asset_id;
    }

    public String getOoyala_id() {
        return ooyala_id;
    }

    public void setOoyala_id(String ooyala_id) {
        this.ooyala_id = ooyala_id;
    }

    public String getMediaAssetId() {
        return media_asset_id;
    }

    public void setMediaAssetId(String mediaAssetId) {
        this.media_asset_id = mediaAssetId;
    }

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }
    
    public String getUrl3G() {
        return url3G;
    }
    
    public void setUrl3G(String _3gUrl) {
        this.url3G = _3gUrl;
    }
    
    public String getUrlWifi() {
        return urlWifi;
    }
    public void setUrlWifi(String urlWifi) {
        this.urlWifi = urlWifi;
    }
    
    /**
     * Falls back to the name only when the description is null; an empty description is still
     * returned.
     */
    public String getDesc() {
        return this.description != null ? this.description : this.name;
    }
    
    public void setDesc(String caption) {
        this.description = caption;
    }
}
