// Stand-in for Firebase Dynamic Links' DynamicLink and its builders: the long link is the domain
// prefix with the parameters in its query (link, apn, ibi, isi, st, sd, si); the short link is the
// same prefix plus a hash of the long link, made locally without any network.
package com.google.firebase.dynamiclinks;

import android.net.Uri;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

public class DynamicLink {

    private final Uri uri;

    DynamicLink(Uri uri) {
        this.uri = uri;
    }

    public Uri getUri() {
        return uri;
    }

    public static class Builder {
        private Uri link;
        private Uri longLink;
        private String domainUriPrefix;
        private AndroidParameters android;
        private IosParameters ios;
        private SocialMetaTagParameters social;

        Builder() {
        }

        public Builder setLink(Uri link) {
            this.link = link;
            return this;
        }

        public Builder setDomainUriPrefix(String prefix) {
            this.domainUriPrefix = prefix;
            return this;
        }

        public Builder setAndroidParameters(AndroidParameters parameters) {
            this.android = parameters;
            return this;
        }

        public Builder setIosParameters(IosParameters parameters) {
            this.ios = parameters;
            return this;
        }

        public Builder setSocialMetaTagParameters(SocialMetaTagParameters parameters) {
            this.social = parameters;
            return this;
        }

        public Builder setLongLink(Uri longLink) {
            this.longLink = longLink;
            return this;
        }

        public DynamicLink buildDynamicLink() {
            if (domainUriPrefix == null) throw new IllegalArgumentException("Dynamic link domain prefix is missing");
            Uri.Builder b = Uri.parse(trimSlash(domainUriPrefix) + "/").buildUpon();
            add(b, "link", link == null ? null : link.toString());
            if (android != null) add(b, "apn", android.packageName);
            if (ios != null) {
                add(b, "ibi", ios.bundleId);
                add(b, "isi", ios.appStoreId);
            }
            if (social != null) {
                add(b, "st", social.title);
                add(b, "sd", social.description);
                add(b, "si", social.imageUrl == null ? null : social.imageUrl.toString());
            }
            return new DynamicLink(b.build());
        }

        /** The long link's prefix (up to its query) plus "/" and a short hash of the whole long link. */
        public Task<ShortDynamicLink> buildShortDynamicLink() {
            try {
                String full = (longLink != null ? longLink : buildDynamicLink().getUri()).toString();
                int query = full.indexOf('?');
                String prefix = trimSlash(query < 0 ? full : full.substring(0, query));
                // The short link is made locally from a hash, unlike Firebase, whose server
                // assigns the suffix over the network, so here the same long link always gives the
                // same short link.
                byte[] digest = MessageDigest.getInstance("SHA-256").digest(full.getBytes(StandardCharsets.UTF_8));
                // The suffix is the first 6 digest bytes read as an unsigned number in base 36,
                // which is at most 10 characters since 2^48 is below 36^10.
                String hash = new BigInteger(1, Arrays.copyOf(digest, 6)).toString(36);
                // The task is already complete when returned, unlike Firebase, where it completes
                // only after the server replies.
                return Tasks.forResult(new ShortDynamicLink(Uri.parse(prefix + "/" + hash)));
            } catch (Exception e) {
                return Tasks.forException(e);
            }
        }

        private static void add(Uri.Builder b, String name, String value) {
            if (value != null) b.appendQueryParameter(name, value);
        }

        private static String trimSlash(String s) {
            return s.endsWith("/") ? s.substring(0, s.length() - 1) : s;
        }
    }

    public static class AndroidParameters {
        final String packageName;

        AndroidParameters(String packageName) {
            this.packageName = packageName;
        }

        public static class Builder {
            private final String packageName;

            public Builder(String packageName) {
                this.packageName = packageName;
            }

            public AndroidParameters build() {
                return new AndroidParameters(packageName);
            }
        }
    }

    public static class IosParameters {
        final String bundleId;
        final String appStoreId;

        IosParameters(String bundleId, String appStoreId) {
            this.bundleId = bundleId;
            this.appStoreId = appStoreId;
        }

        public static class Builder {
            private final String bundleId;
            private String appStoreId;

            public Builder(String bundleId) {
                this.bundleId = bundleId;
            }

            public Builder setAppStoreId(String appStoreId) {
                this.appStoreId = appStoreId;
                return this;
            }

            public IosParameters build() {
                return new IosParameters(bundleId, appStoreId);
            }
        }
    }

    public static class SocialMetaTagParameters {
        final String title;
        final String description;
        final Uri imageUrl;

        SocialMetaTagParameters(String title, String description, Uri imageUrl) {
            this.title = title;
            this.description = description;
            this.imageUrl = imageUrl;
        }

        public static class Builder {
            private String title;
            private String description;
            private Uri imageUrl;

            public Builder setTitle(String title) {
                this.title = title;
                return this;
            }

            public Builder setDescription(String description) {
                this.description = description;
                return this;
            }

            public Builder setImageUrl(Uri imageUrl) {
                this.imageUrl = imageUrl;
                return this;
            }

            public SocialMetaTagParameters build() {
                return new SocialMetaTagParameters(title, description, imageUrl);
            }
        }
    }
}
