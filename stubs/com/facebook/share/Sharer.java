// Stand-in for the Facebook SDK 4.x interface com.facebook.share.Sharer (a sharing service that
// can't be reached here). It is a stand-in: the result of a share.
package com.facebook.share;

public interface Sharer {

    /**
     * Unlike the SDK's result, there is no getPostId here.
     */
    final class Result {
        private final String postId;

        public Result(String postId) {
            this.postId = postId;
        }
    }
}
