/*
 * One logged request whose method is lowercased on construction, so GET and get compare equal.
 * equals and hashCode use method, URL and hint. requestId hashes only the method plus the URL up
 * to and including the first '?', so get /a?x=1 and get /a?y=2 share a requestId while /a alone
 * differs.
 */
package com.peldaria.ecb.logs;

public class LogRequest {

    public final String url;
    public final String method;
    public final String hint;

    public final int requestId;
    public final int hashCode;

    public LogRequest(String theUrl, String theMethod, String theHint) {
        url = theUrl;
        hint = theHint;
        method = theMethod.toLowerCase();
        String request = method + url;
        if (request.contains("?")) {
            requestId = request.substring(0, request.indexOf("?") + 1).hashCode();
        } else {
            requestId = request.hashCode();
        }
        // Computed once; every field it uses is final, so it never changes.
        hashCode = (method + url + hint).hashCode();
    }

    @Override
    public int hashCode() {
        return hashCode;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final LogRequest other = (LogRequest) obj;
        if (!this.method.equals(other.method)) {
            return false;
        }
        if (!this.url.equals(other.url)) {
            return false;
        }
        if (!this.hint.equals(other.hint)) {
            return false;
        }
        return true;
    }

}
