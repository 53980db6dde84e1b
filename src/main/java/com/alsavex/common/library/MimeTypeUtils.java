package com.alsavex.common.library;

public class MimeTypeUtils {
    public enum TopLevelMimeType {
        IMAGE, VIDEO, OTHER;

        @Override
        public String toString() {
            String str;
            switch(this) {
                case IMAGE:
                    str = "Image";
                    break;
                case VIDEO:
                    str = "Video";
                    break;
                default:
                    str = "File";
            }
            return str;
        }

        public String getMimeType() {
            String str;
            switch(this) {
                case IMAGE:
                    str = "image/*";
                    break;
                case VIDEO:
                    str = "video/*";
                    break;
                default:
                    str = "*/*";
            }
            return str;
        }
    }
}
