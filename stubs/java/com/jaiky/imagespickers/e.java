// Stand-in for the image picker library's configuration (obfuscated name e, its builder a_2): where picked images go.
package com.jaiky.imagespickers;

public class e {
    // the folder the picked image is copied into
    final String folder;

    e(String folder) {
        this.folder = folder;
    }

    // The system's own picker draws itself and picks one image, so the loader, the colours and the
    // count are taken and not used.
    public static class a_2 {
        private String folder;

        public a_2(f loader) {
        }

        public a_2 a(int color) {
            return this;
        }

        public a_2 b(int color) {
            return this;
        }

        public a_2 c(int color) {
            return this;
        }

        public a_2 d(int color) {
            return this;
        }

        public a_2 e(int count) {
            return this;
        }

        public a_2 a(String folder) {
            this.folder = folder;
            return this;
        }

        public e a() {
            return new e(folder);
        }
    }
}
