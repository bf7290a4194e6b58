// Stand-in for the HTTP client's text callback (obfuscated name d): success and failure on the main thread.
package com.d.a.c;

public abstract class d {
    // an answer came (any status below 400, redirects included: they are not followed)
    public abstract void c(com.d.a.i.d<String> response);

    // no answer, or an answer with status 400 and above
    public void b(com.d.a.i.d<String> response) {
    }
}
