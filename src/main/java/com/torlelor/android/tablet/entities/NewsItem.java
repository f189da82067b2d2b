/*
 * A news story with title, description, dates, read flag and sid, whose attachments are held in a
 * NewsArtifacts holder. Artifact and asset queries delegate to that holder. getImage picks the
 * first photo-like asset across all artifacts.
 */
package com.torlelor.android.tablet.entities;

import java.util.List;

public class NewsItem {
    
    public String   title;
    public String   description;
    public long     date;
    public long     pubDate;
	public boolean  read;
	public String   sid;
    /**
     * The holder may be shared between items by the copy constructor.
     */
    protected NewsArtifacts newsArtifacts = new NewsArtifacts();
	   
	public NewsItem() {
		
	}
		
	/**
	 * Copies the plain fields but shares the artifacts holder, so artifacts added to the copy also
	 * appear on the original.
	 */
	public NewsItem(NewsItem item2)
    {
	    this.title = item2.title;
	    this.description = item2.description;
	    
	    this.date = item2.date;
	    this.read = item2.read;
	    this.sid = item2.sid;
	    this.pubDate = item2.pubDate;
	    this.newsArtifacts = item2.newsArtifacts;
    }

    /**
     * Replaces the list inside the holder, so a copy made with the copy constructor sees the new
     * list too.
     */
    public void setArtifacts(List<NewsArtifact> artifacts) {
        this.newsArtifacts.artifacts = artifacts;
    }
    public void addArtifact(NewsArtifact artifact)
	{
	    this.newsArtifacts.addArtifact(artifact);
	}
    /**
     * Returns the holder's list itself, which is null after setArtifacts(null).
     */
    public List<NewsArtifact> getArtifacts(){
            return this.newsArtifacts.artifacts;
    }
    public List<NewsArtifact> getArtifacts(final NewsArtifact.ArtifactType type) {
        return this.newsArtifacts.getArtifacts(type);
    }
    /**
     * Generic lookup; getImages, getVideos and getAudios each fix its type.
     */
    protected List<NewsArtifactPhotoAsset> getAssets(final NewsArtifactPhotoAsset.AssetType type) {
        return this.newsArtifacts.getAssets(type);
    }
    public List<NewsArtifactPhotoAsset> getImages() { 
        return this.newsArtifacts.getAssets(NewsArtifactPhotoAsset.AssetType.PHOTO);
    }
    public List<NewsArtifactPhotoAsset> getVideos() {
        return this.newsArtifacts.getAssets(NewsArtifactPhotoAsset.AssetType.VIDEO);
    }
    public List<NewsArtifactPhotoAsset> getAudios() {
        return this.newsArtifacts.getAssets(NewsArtifactPhotoAsset.AssetType.AUDIO);
    }
   
    /**
     * Returns the first asset matching PHOTO or one of its aliases across all artifacts in order,
     * or null when there is none.
     */
    public NewsArtifactPhotoAsset getImage() {
    	List<NewsArtifactPhotoAsset> newsImages = this.getImages();
    	if(newsImages != null && newsImages.size() != 0)
    		 return newsImages.get(0);
    	else
    		return null;
    			 
    }
}
