// Stand-in for the dialog library's toast config (obfuscated name a_2) and its builder a_3: records the styling, which the stand-in toast ignores.
package com.maning.mndialoglibrary.a;

import android.graphics.drawable.Drawable;

public class a_2 {
    public int backgroundColor;
    public float strokeWidth;
    public float cornerRadius;
    public Drawable icon;
    public int iconWidth;
    public int iconHeight;

    public static class a_3 {
        private final a_2 config = new a_2();

        // background color
        public a_3 a(int color) {
            config.backgroundColor = color;
            return this;
        }

        // stroke width
        public a_3 b(float width) {
            config.strokeWidth = width;
            return this;
        }

        // corner radius
        public a_3 a(float radius) {
            config.cornerRadius = radius;
            return this;
        }

        // icon beside the text
        public a_3 a(Drawable icon) {
            config.icon = icon;
            return this;
        }

        // icon size
        public a_3 a(int width, int height) {
            config.iconWidth = width;
            config.iconHeight = height;
            return this;
        }

        public a_2 a() {
            return config;
        }
    }
}
