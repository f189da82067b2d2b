package com.torlelor.android.tablet.entities;

/**
 * One entry of a story's "topics" list. Nothing reads it yet.
 */
public class NewsStoryTopic {

    String name;
}
