/*
 * Read-only holder for one grid entry's title, image path and publish date, filled by ClipList
 * from the reply's "ti", "im" and "pd" fields.
 */
package com.ixmerex.clip;

/* ClipListItem */
class ClipListItem {

    private String title;
    private String image;
    private String publishDate;

    /* Constructor */
    public ClipListItem(String ti, String im, String pd) {
        title = ti;
        image = im;
        publishDate = pd;
    }

    public String getTitle() {
        return title;
    }

    public String getImage() {
        return image;
    }

    public String getPublishDate() {
        return publishDate;
    }
}
