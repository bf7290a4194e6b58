// Stand-in for the dialog library's toast config (MToastConfig) and its Builder: the stand-in toast ignores the styling.
package com.maning.mndialoglibrary.config;

import android.graphics.drawable.Drawable;

public class MToastConfig {

    public static class Builder {
        public Builder setBackgroundColor(int color) {
            return this;
        }

        public Builder setBackgroundStrokeWidth(float width) {
            return this;
        }

        public Builder setBackgroundCornerRadius(float radius) {
            return this;
        }

        // icon beside the text
        public Builder setToastIcon(Drawable icon) {
            return this;
        }

        // icon size
        public Builder setImgWidthAndHeight(int width, int height) {
            return this;
        }

        public MToastConfig build() {
            return new MToastConfig();
        }
    }
}
