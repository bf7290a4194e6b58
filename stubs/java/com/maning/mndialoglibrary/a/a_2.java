// Stand-in for the dialog library's toast config (obfuscated name a_2) and its builder a_3: the stand-in toast ignores the styling.
package com.maning.mndialoglibrary.a;

import android.graphics.drawable.Drawable;

public class a_2 {

    public static class a_3 {
        // background color
        public a_3 a(int color) {
            return this;
        }

        // stroke width
        public a_3 b(float width) {
            return this;
        }

        // corner radius
        public a_3 a(float radius) {
            return this;
        }

        // icon beside the text
        public a_3 a(Drawable icon) {
            return this;
        }

        // icon size
        public a_3 a(int width, int height) {
            return this;
        }

        public a_2 a() {
            return new a_2();
        }
    }
}
