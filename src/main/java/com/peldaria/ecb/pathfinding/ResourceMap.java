/*
 * Indexes LogRequests for lookup by method and URL path. Requests are grouped by method, then by
 * segment count, then in a tree over the path segments in which every node keeps each request that
 * passes through it. A lookup descends as far as the segments match and takes the deepest set that
 * still holds at least maxScoredResource requests, so a narrow match widens to its broader prefix.
 */
package com.peldaria.ecb.pathfinding;

import com.peldaria.ecb.logs.LogRequest;

import java.util.HashMap;
import java.util.HashSet;

public class ResourceMap {

    class StructuredMapResource {

        /**
         * Index of the segment this node branches on; the root is 0, so a node at depth d holds
         * the requests that share the first d segments.
         */
        private final int pos;
        HashMap<String, StructuredMapResource> children = new HashMap<>();
        HashSet<LogRequest> resources = new HashSet<>();

        public StructuredMapResource(int thePos) {
            pos = thePos;
        }

        public void addResource(LogRequest lr, String[] pathPieces) {
            resources.add(lr);
            if (pos == pathPieces.length) {
                return;
            }
            String path = pathPieces[pos];
            if (!children.containsKey(path)) {
                children.put(path, new StructuredMapResource(pos + 1));
            }
            children.get(path).addResource(lr, pathPieces);

        }

        /**
         * Returns the node's own set, not a copy. With a threshold of 2 and requests for api/a
         * once and api/b twice, looking up api/b gives its two, while api/a, or the unmatched
         * api/c, widens to all three under api.
         */
        public HashSet<LogRequest> getResource(String[] pathPieces) {
            if (pos == pathPieces.length) {
                return resources;
            }
            String path = pathPieces[pos];
            if (!children.containsKey(path)) {
                return resources;
            }
            final HashSet<LogRequest> childrenResult = children.get(path).getResource(pathPieces);
            if (childrenResult.size() < maxScoredResource) {
                return resources;
            }
            return childrenResult;

        }

    }

    private final int maxScoredResource;

    private final HashMap<String, HashMap<Integer, StructuredMapResource>> resourceMap = new HashMap<>();

    public ResourceMap(int theMaxPreys) {
        // Integer half, so 5 gives 2; any value below 2 gives 0, and then every deeper match is
        // accepted.
        maxScoredResource = theMaxPreys / 2;
    }

    public void addResource(LogRequest lr) {

        if (!resourceMap.containsKey(lr.method)) {
            resourceMap.put(lr.method, new HashMap());
        }
        final HashMap<Integer, StructuredMapResource> resourceMapByMethod = resourceMap.get(lr.method);
        String[] pathPieces = getPath(lr.url);
        int length = pathPieces.length;
        if (!resourceMapByMethod.containsKey(length)) {
            resourceMapByMethod.put(length, new StructuredMapResource(0));
        }
        resourceMapByMethod.get(length).addResource(lr, pathPieces);
    }

    /**
     * Keys are LogRequest's lowercased methods, so method must be lowercase to match; when no
     * method or segment count matches, the result is a new empty set.
     */
    public HashSet<LogRequest> getResource(final String method, String request) {
        String[] pathPieces = getPath(request);
        return getResource(method, pathPieces);
    }

    public HashSet<LogRequest> getResource(final String method, String[] pathPieces) {
        final HashSet<LogRequest> list = new HashSet<>();
        final int pathLength = pathPieces.length;
        if (resourceMap.containsKey(method)) {
            final HashMap<Integer, StructuredMapResource> resourceMapByMethod = resourceMap.get(method);
            if (resourceMapByMethod.containsKey(pathLength)) {
                return resourceMapByMethod.get(pathLength).getResource(pathPieces);
            }
        }
        return list;
    }

    public void clear() {
        resourceMap.clear();
    }

    public int size() {
        return resourceMap.size();
    }

    /**
     * Drops an http or https scheme with the host, a leading slash, the query and one trailing
     * slash, then splits: /api/items/?q=1 gives [api, items]. If the scheme and host have no slash
     * after them, the host itself stays as the only segment.
     */
    public String[] getPath(String request) {
        String path = request;
        if (path.startsWith("http:")) {
            path = path.substring("http://".length());
            path = path.substring(path.indexOf("/") + 1);
        } else if (request.startsWith("https:")) {
            path = path.substring("https://".length());
            path = path.substring(path.indexOf("/") + 1);
        }
        if (path.startsWith("/")) {
            path = path.substring(1);
        }
        if (path.contains("?")) {
            path = path.substring(0, path.indexOf("?"));
        }
        if (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }

        return path.split("/");
    }

}
