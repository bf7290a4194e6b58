// Stand-in for the image picker library's configuration (ImageConfig, its Builder): where picked images go.
package com.jaiky.imagespickers;

public class ImageConfig {
    // the folder the picked image is copied into
    final String folder;

    ImageConfig(String folder) {
        this.folder = folder;
    }

    // The system's own picker draws itself and picks one image, so the loader, the colours and the
    // count are taken and not used.
    public static class Builder {
        private String folder;

        public Builder(ImageLoader loader) {
        }

        public Builder titleBgColor(int color) {
            return this;
        }

        public Builder titleTextColor(int color) {
            return this;
        }

        public Builder titleSubmitTextColor(int color) {
            return this;
        }

        public Builder steepToolBarColor(int color) {
            return this;
        }

        public Builder mutiSelectMaxSize(int count) {
            return this;
        }

        public Builder filePath(String folder) {
            this.folder = folder;
            return this;
        }

        public ImageConfig build() {
            return new ImageConfig(folder);
        }
    }
}
