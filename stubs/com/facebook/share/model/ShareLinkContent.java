// Stand-in for the Facebook SDK 4.x class com.facebook.share.model.ShareLinkContent (a sharing
// service that can't be reached here). It is a stand-in: a link with its title, description and
// image.
package com.facebook.share.model;

import android.net.Uri;

public final class ShareLinkContent extends ShareContent {

    private final String contentTitle;
    private final String contentDescription;
    private final Uri imageUrl;

    private ShareLinkContent(Builder builder) {
        super(builder.contentUrl);
        this.contentTitle = builder.contentTitle;
        this.contentDescription = builder.contentDescription;
        this.imageUrl = builder.imageUrl;
    }

    public String getContentTitle() {
        return contentTitle;
    }

    public static final class Builder {
        private Uri contentUrl;
        private String contentTitle;
        private String contentDescription;
        private Uri imageUrl;

        public Builder setContentUrl(Uri contentUrl) {
            this.contentUrl = contentUrl;
            return this;
        }

        public Builder setContentTitle(String contentTitle) {
            this.contentTitle = contentTitle;
            return this;
        }

        public Builder setContentDescription(String contentDescription) {
            this.contentDescription = contentDescription;
            return this;
        }

        public Builder setImageUrl(Uri imageUrl) {
            this.imageUrl = imageUrl;
            return this;
        }

        public ShareLinkContent build() {
            return new ShareLinkContent(this);
        }
    }
}
