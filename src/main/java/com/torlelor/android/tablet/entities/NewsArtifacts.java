/*
 * Holds the list of attachments for one news item and answers filtered queries over it. It filters
 * artifacts by kind, or gathers one kind of asset across all artifacts in order. Type-filtered
 * reads treat a null list as empty.
 */
package com.torlelor.android.tablet.entities;

import java.util.ArrayList;
import java.util.List;

public class NewsArtifacts {
    
    /**
     * Starts empty; getArtifacts hands out this list itself, not a copy.
     */
    List<NewsArtifact> artifacts = new ArrayList<NewsArtifact>();
    
    public NewsArtifacts(){
        
    }
    
    /**
     * Accepts null: type-filtered reads then return empty lists, and addArtifact recreates the
     * list.
     */
    public void setArtifacts(List<NewsArtifact> artifacts) {
        this.artifacts = artifacts;
    }
    
    public List<NewsArtifact> getArtifacts() {
        return artifacts;
    }
    
    public void addArtifact(NewsArtifact artifact) {
        if(artifact != null) {
            if(artifacts == null){
                artifacts = new ArrayList<NewsArtifact>();
            }
            artifacts.add(artifact);
        }
    }
    
    /**
     * Compares the type's lowercase name with each artifact's type string, ignoring case. A null
     * type or null list gives an empty list.
     */
    public List<NewsArtifact> getArtifacts(final NewsArtifact.ArtifactType type) {
        List<NewsArtifact> ret = new ArrayList<NewsArtifact>();
        if(artifacts == null || type == null) {
            return ret;
        }
        for(NewsArtifact artifact : artifacts) {
            if(type.getName().equalsIgnoreCase(artifact.type))
                ret.add(artifact);
        }
        return ret;
    }
    
    /**
     * Always returns an valid list. Cannot be null
     */
    public List<NewsArtifactPhotoAsset> getAssets(final NewsArtifactPhotoAsset.AssetType type) {
        // Appends each artifact's matching assets in artifact order.
        List<NewsArtifactPhotoAsset>  assets = new ArrayList<NewsArtifactPhotoAsset>();
        if(artifacts != null) {
            for(NewsArtifact artifact : artifacts) {
                assets.addAll(artifact.getAssets(type));
            }
        }
        return assets;
    }
}
