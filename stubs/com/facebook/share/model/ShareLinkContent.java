// Stand-in for the Facebook SDK 4.x class com.facebook.share.model.ShareLinkContent (a sharing
// service that can't be reached here). It is a plain stand-in: a link to share; the builder takes
// what the SDK sets, and nothing reads it back.
package com.facebook.share.model;

import android.net.Uri;

public final class ShareLinkContent extends ShareContent {

    public static final class Builder {

        public Builder setContentUrl(Uri contentUrl) {
            return this;
        }

        public Builder setContentTitle(String contentTitle) {
            return this;
        }

        public Builder setContentDescription(String contentDescription) {
            return this;
        }

        public Builder setImageUrl(Uri imageUrl) {
            return this;
        }

        public ShareLinkContent build() {
            return new ShareLinkContent();
        }
    }
}
