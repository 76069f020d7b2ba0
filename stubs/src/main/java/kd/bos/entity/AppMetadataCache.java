// Stand-in for the Kingdee Cosmic platform (kd.bos): app information (app metadata file metadata/<app>.properties, key id=).
package kd.bos.entity;

import kd.bos.metadata.AppMetadata;

public class AppMetadataCache {
    public static AppInfo getAppInfo(String appNumber) {
        return new AppInfo(appNumber);
    }

    public static class AppInfo {
        private final String number;

        AppInfo(String number) {
            this.number = number;
        }

        /** The app id from its metadata, else its number. */
        public String getId() {
            return AppMetadata.get(number).getProperty("id", number);
        }
    }
}
