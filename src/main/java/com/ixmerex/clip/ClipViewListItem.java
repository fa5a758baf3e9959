/*
 * Read-only holder for one clip page's post code, title, image path and clip address, built by
 * ClipViewList from the reply's "pc", "ti", "im" and "cl" fields.
 */
package com.ixmerex.clip;

/* Clip View List Item */
class ClipViewListItem {

    private String postCode;
    private String title;
    private String image;
    private String clip;

    /* Constructor */
    public ClipViewListItem(String pc, String ti, String im, String cl) {
        postCode = pc;
        title = ti;
        image = im;
        clip = cl;
    }

    public String getPostCode() {
        return postCode;
    }

    public String getTitle() {
        return title;
    }

    public String getImage() {
        return image;
    }

    public String getClip() {
        return clip;
    }
}
