// Stand-in for the Facebook SDK 4.x class com.facebook.share.model.ShareContent (a sharing
// service that can't be reached here). It is a stand-in: what is shared, with its link.
package com.facebook.share.model;

import android.net.Uri;

public abstract class ShareContent {

    private final Uri contentUrl;

    protected ShareContent(Uri contentUrl) {
        this.contentUrl = contentUrl;
    }
}
