/*
 * Holds one news story's text, links, date, topics, flags and artifacts. Photo assets are read by
 * flattening each artifact's assets of one type into a new list. Artifacts can be set as a whole
 * or added one at a time, and the artifact list is then created on first add.
 */
package com.torlelor.android.tablet.entities;

import java.util.ArrayList;
import java.util.List;

public class NewsStory {

    String    headline;
    String                byline;
    String copyright;
    String                wire;
    NewsIdentifier        identifier;
    long                    date;
    String                shorturl;
    String                jsonurl;
    String                longurl;
    String                summary;
    List<NewsStoryTopic> topics;
    String                body;
    List<NewsArtifact> artifacts;
    public Advertisement ad;
    boolean isPressRelease;
    boolean isBloombergWire;
    /**
     * Boxed, so it can be null when never set, unlike the two primitive flags, which start false.
     */
    Boolean hasVideo;
    String storyformat;

    public String getHeadline() {
        return headline;
    }

    public void setHeadline(String headline) {
        this.headline = headline;
    }

    public String getByline() {
        return byline;
    }

    public void setByline(String byline) {
        this.byline = byline;
    }
    
    public String getCopyright() {
        return copyright;
    }

    public void setCopyright(String copyright) {
        this.copyright = copyright;
    }

    public String getWire() {
        return wire;
    }

    public void setWire(String wire) {
        this.wire = wire;
    }

    public NewsIdentifier getIdentifier() {
        return identifier;
    }

    public void setIdentifier(NewsIdentifier identifier) {
        this.identifier = identifier;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public long getDate() {
        return date;
    }

    public void setShorturl(String shorturl) {
    
        this.shorturl = shorturl;
    }

    public String getShorturl() {
        return shorturl;
    }

    public void setJsonurl(String jsonurl) {
        this.jsonurl = jsonurl;
    }
    
    public String getJsonurl() {
        return jsonurl;
    }    
    
    public void setLongurl(String longurl) {
        this.longurl = longurl;
    }
    
    public String getLongurl() {
        return longurl;
    }    
    
    public void setSummary(String summary) {
        this.summary = summary;
    }

    public String getSummary() {
        return summary;
    }

    public void setTopics(List<NewsStoryTopic> topics) {
        this.topics = topics;
    }

    public List<NewsStoryTopic> getTopics() {
        return topics;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getBody() {
        return body;
    }

    public void setArtifacts(List<NewsArtifact> artifacts) {
        this.artifacts = artifacts;
    }

    /**
     * Returns the stored list itself, which may be null, so a caller's changes to it show up in
     * this story.
     */
    public List<NewsArtifact> getArtifacts() {
        return artifacts;
    }

    /**
     * A null artifact is ignored, so no list is created for it. Otherwise the list is made on
     * first use and the artifact is appended, which keeps duplicates.
     */
    public void addArtifact(NewsArtifact artifact) {
        if (artifact != null) {
            if (artifacts == null)
                artifacts = new ArrayList<NewsArtifact>();
            artifacts.add(artifact);
        }
    }

    /**
     * Keeps artifacts whose type string equals the enum's name, compared case-sensitively, in
     * their stored order. Always returns a new list, which is empty when there are no artifacts,
     * the type is null or nothing matches.
     */
    public List<NewsArtifact> getArtifacts(NewsArtifact.ArtifactType type) {
        final List<NewsArtifact> ret = new ArrayList<NewsArtifact>();
        if (artifacts != null && type != null) {
            for (NewsArtifact a : artifacts)
                if (type.getName().equals(a.getType()))
                    ret.add(a);
        }
        return ret;
    }

    /**
     * Concatenates each artifact's assets of the given type in artifact order. Each artifact must
     * return a non-null list, since addAll throws on null. No artifacts gives an empty list rather
     * than null.
     */
    public List<NewsArtifactPhotoAsset> getAssets(NewsArtifactPhotoAsset.AssetType type) {
        final List<NewsArtifactPhotoAsset> assets = new ArrayList<NewsArtifactPhotoAsset>();
        if (artifacts != null) {
            for (NewsArtifact artifact: artifacts) {
                final List<NewsArtifactPhotoAsset> artifactAssets = artifact.getAssets(type);
                assets.addAll(artifactAssets);
            }
        }
        return assets;
    }

    public void setIsPressRelease(boolean isPressRelease) {
        this.isPressRelease = isPressRelease;
    }

    public boolean getIsPressRelease() {
        return isPressRelease;
    }
    
    public void setStoryformat(String format) {
        storyformat = format;
    }

    
	public void setIsBloombergWire(boolean value) {
		isBloombergWire = value;
	}
	
	public void setHasVideo(Boolean value) {
		hasVideo = value;
	}
	
	public Boolean getHasVideo() {
		return this.hasVideo;
	}
	

}
