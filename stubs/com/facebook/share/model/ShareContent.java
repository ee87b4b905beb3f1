// Stand-in for the Facebook SDK 4.x class com.facebook.share.model.ShareContent (a sharing
// service that can't be reached here). It is a plain stand-in: the type of what is shared.
package com.facebook.share.model;

public abstract class ShareContent {
}
