/*
 * Holds a title and a list of stories, and gathers the photo assets of one type from all of them
 * by asking each story in turn. The static lookup then picks one asset out of such a list by its
 * media id.
 */
package com.torlelor.android.tablet.entities;

import java.util.ArrayList;
import java.util.List;

public class NewsStories {

    public String title;
    
    List<NewsStory> stories;
    
    public void setStories(List<NewsStory> stories) {
        this.stories = stories;
    }
    
    public List<NewsStory> getStories() {
        return stories;
    }
    
    public List<NewsArtifactPhotoAsset> getAssets(NewsArtifactPhotoAsset.AssetType type) {
        List<NewsArtifactPhotoAsset> assets = new ArrayList<NewsArtifactPhotoAsset>();
        if (stories != null) {
            for (NewsStory story: stories) {
                List<NewsArtifactPhotoAsset> storyAssets = story.getAssets(type);
                assets.addAll(storyAssets);
            }
        }
        return assets;
    }
    
    /**
     * Scans in list order and returns the first asset whose media asset id equals mediaid exactly.
     * It returns null for a null list, a null id or no match.
     */
    public static NewsArtifactPhotoAsset getAssetWithMediaId(List<NewsArtifactPhotoAsset> assets, String mediaid) {
        if (assets == null || mediaid == null) return null;
        for (NewsArtifactPhotoAsset a: assets)
            if (mediaid.equals(a.getMediaAssetId()))
                return a;
        return null;
    }

}
