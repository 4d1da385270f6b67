// Stand-in for the Facebook SDK's com.facebook.share.model.SharePhotoContent.
package com.facebook.share.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class SharePhotoContent extends ShareContent {
    private final List<SharePhoto> photos;

    private SharePhotoContent(Builder builder) {
        photos = Collections.unmodifiableList(new ArrayList<>(builder.photos));
    }

    public List<SharePhoto> getPhotos() {
        return photos;
    }

    public static final class Builder {
        private final List<SharePhoto> photos = new ArrayList<>();

        public Builder addPhotos(List<SharePhoto> photos) {
            this.photos.addAll(photos);
            return this;
        }

        public SharePhotoContent build() {
            return new SharePhotoContent(this);
        }
    }
}
