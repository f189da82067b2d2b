/*
 * A serializable news attachment (audio, video or photo) with a title, caption, URL and a list of
 * media assets. The nested ArtifactType gives each kind a lowercase name, which is stored in the
 * type field, plus a second id. Assets are filtered by their own type strings through
 * NewsArtifactPhotoAsset.AssetType.isType. The major image and video lookups choose an asset
 * according to the artifact's type string.
 */
package com.torlelor.android.tablet.entities;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class NewsArtifact implements Serializable {

    private static final long serialVersionUID = -995665182956240051L;

    /**
     * Each constant carries the lowercase name stored in an artifact's type field and the id
     * returned by getAtypeId.
     */
    public enum ArtifactType {
        AUDIO("audio","AtypAudio"),
        VIDEO("video","AtypVid"),
        PHOTO("photo","AtypPhoto");        
        
        String name;
        String atypeid;
                
        private ArtifactType(String name, String atypeid) {
            this.name = name;
            this.atypeid  = atypeid;
        }
        
        public String getAtypeId() {
            return this.atypeid;
        }
        
        
        public String getName(){
            return name;
        }
        
        /**
         * Results follow enum order, not filter order: filters ["photo","audio"] give [AUDIO,
         * PHOTO]. Matching is exact and case-sensitive, so "Photo" matches nothing. A null list
         * gives an empty list.
         */
        public static ArrayList<ArtifactType> filterTypes(List<String> filters) {
            
            ArrayList<ArtifactType> ret = new ArrayList<ArtifactType>();
            
            if(filters == null)
                return ret;
            
            for(ArtifactType type : ArtifactType.values()) {
                if(filters.contains(type.getName())) {
                    ret.add(type);
                }
            }            
            return ret;
        }
    }
    
    /**
     * Holds a lowercase ArtifactType name such as "video"; the major-asset lookups compare it
     * ignoring case.
     */
    String                                  type;
    String                                  title;
    String                                  caption;
    String                                  url;
    List<NewsArtifactPhotoAsset> assets;
    
    
    public NewsArtifact(){
        
    }
    
    public NewsArtifact(ArtifactType type, String title, String caption, String url, List<NewsArtifactPhotoAsset> assets) {
        // Stores the enum's lowercase name ("photo"), not its constant name ("PHOTO").
        this.type = type.name;
        this.title = title;
        this.caption = caption;
        this.url = url;
        this.assets = assets;
        // Copies the caption into each asset's description, so each asset's getDesc returns the
        // caption when it is non-null. The list is kept by reference, so later changes to it show
        // here.
        if(this.assets != null) {
            for(NewsArtifactPhotoAsset newsAsset : this.assets){
                newsAsset.setDesc(this.getCaption());
            }
        }
    }
    
    
    /**
     * Returns a new list of assets whose type string matches any alias of the given type. For
     * example, PHOTO also collects "Image", "Thumbnail" and "Generic-Photo" assets. The list is
     * empty when no assets are set.
     */
    public List<NewsArtifactPhotoAsset> getAssets(final NewsArtifactPhotoAsset.AssetType type) {
        List<NewsArtifactPhotoAsset> ret = new ArrayList<NewsArtifactPhotoAsset>();
        
        if(this.assets == null)
            return ret;
        
        for(NewsArtifactPhotoAsset asset : this.assets){
            if(type.isType(asset.type))
                ret.add(asset);
        }
        
        return ret;
    }
    
    public String getType() {
        return type;
    }
    public void setType(String type) {
        this.type = type;
    }
    public String getTitle() {
        return title;
    }
    public void setTitle(String title) {
        this.title = title;
    }
    public String getCaption() {
        return caption;
    }
    public void setCaption(String caption) {
        this.caption = caption;
    }
    public String getUrl() {
        return url;
    }
    public void setUrl(String url) {
        this.url = url;
    }
    public List<NewsArtifactPhotoAsset> getAssets() {
        return assets;
    }
    public void setAssets(List<NewsArtifactPhotoAsset> assets) {
        this.assets = assets;
    }
    
    /**
     * Ignores null and creates the list on first use. Unlike the constructor, it does not copy the
     * caption into the added asset.
     */
    public void addAsset(NewsArtifactPhotoAsset asset) {
        if(asset != null) {
            if(assets == null) {
                assets = new ArrayList<NewsArtifactPhotoAsset>();
            }
            assets.add(asset);
        }
    }
    
    
    /**
     * A photo artifact yields its first asset, and a video artifact yields its first asset typed
     * "featured" in any case. Audio artifacts, other types and empty asset lists yield null.
     */
    public NewsArtifactPhotoAsset getMajorImageAsset(){
    	NewsArtifactPhotoAsset ret = null;
    	if(assets != null && assets.size() != 0)
    	{
    		if(type.equalsIgnoreCase(ArtifactType.PHOTO.name))
    			ret = assets.get(0);
    		else if(type.equalsIgnoreCase(ArtifactType.VIDEO.name)){
    			for(NewsArtifactPhotoAsset asset : assets){
    				if(asset.type.equalsIgnoreCase("featured")){
    					ret = asset;
    					break;
    				}
    			}
    		}
    	} 
    	return ret;
    }
    
    /**
     * Only a video artifact yields one: the first asset whose type equals "Video" ignoring case,
     * or null if there is none.
     */
    public NewsArtifactPhotoAsset getMajorVideoAsset()
    {
    	NewsArtifactPhotoAsset ret = null;
    	if(assets != null && assets.size() != 0 && type.equalsIgnoreCase(ArtifactType.VIDEO.name))
    	{
			for(NewsArtifactPhotoAsset asset : assets){
				if(asset.type.equalsIgnoreCase(NewsArtifactPhotoAsset.AssetType.VIDEO.name)){
					ret = asset;
					break;
				}
			}
		} 
    	return ret;
    }
}
