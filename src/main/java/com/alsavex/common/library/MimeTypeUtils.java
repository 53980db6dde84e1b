/*
 * Sorts content into image, video or other kinds, giving each a display name and a wildcard MIME
 * pattern of the form used in Intent type fields. OTHER reaches its values through the default
 * branches.
 */
package com.alsavex.common.library;

public class MimeTypeUtils {
    public enum TopLevelMimeType {
        IMAGE, VIDEO, OTHER;

        /**
         * Because toString is overridden, string concatenation shows "Image" rather than "IMAGE",
         * while valueOf still expects the constant names.
         */
        @Override
        public String toString() {
            String name;
            switch(this) {
                case IMAGE:
                    name = "Image";
                    break;
                case VIDEO:
                    name = "Video";
                    break;
                default:
                    name = "File";
            }
            return name;
        }

        public String getMimeType() {
            String mimeType;
            switch(this) {
                case IMAGE:
                    mimeType = "image/*";
                    break;
                case VIDEO:
                    mimeType = "video/*";
                    break;
                default:
                    mimeType = "*/*";
            }
            return mimeType;
        }
    }
}
