/*
 * Keeps a set of nodes linked by directed adjacency, each node holding resources, and finds which
 * nodes holding a wanted resource are reachable from an origin, with the fewest-edge path to each.
 * A breadth-first search writes its results into each node's settle and shortestPath fields.
 * shortestPath then copies them per destination into a ShortestPathHolder cached per origin, so
 * the search runs once per origin. toString prints a numbered depth-first tree from the root.
 */
package com.peldaria.ecb.graph;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

public class Graph<Resource> {

    private Node<Resource> root;

    /**
     * Breadth-first search over unweighted edges: settledNodes is both the visited list and the
     * queue, read by index while it grows, so each node is first reached by a fewest-edge path.
     * Paths leave out the source, so for A→B→C, C gets [B, C]. The source keeps an empty path
     * unless a cycle leads back to it.
     */
    private synchronized void calculateShortestPathFromSource(Node source) {
        ArrayList<Node> settledNodes = new ArrayList<>();
        for (Node<Resource> node : getNodes()) {
            node.settle = false;
            node.shortestPath = new ArrayList<>();
        }
        for (Node node : (HashSet<Node>) source.getAdjacent()) {
            node.shortestPath.add(node);
            node.settle = true;
            settledNodes.add(node);
        }

        for (int i = 0; i < settledNodes.size(); i++) {
            Node current = settledNodes.get(i);
            for (Node adjacent : (HashSet<Node>) current.getAdjacent()) {
                if (!adjacent.settle) {
                    adjacent.settle = true;
                    settledNodes.add(adjacent);
                    adjacent.shortestPath = new ArrayList(current.shortestPath);
                    adjacent.shortestPath.add(adjacent);

                }
            }
        }
    }

    /**
     * The cache is never cleared, so edges or nodes added after an origin's first query are not
     * seen from that origin. Synchronized like the search, so the node paths it copies are this
     * origin's.
     */
    private synchronized ArrayList<Node<Resource>> shortestPath(Node<Resource> origin, Node<Resource> dest) {
        if (!shortestPath.containsKey(origin)) {
            calculateShortestPathFromSource(origin);
            ShortestPathHolder sph = new ShortestPathHolder();
            shortestPath.put(origin, sph);
            // Each node's list is stored as it is; the next search gives every node a fresh list,
            // so the cached entries keep this origin's paths.
            for (Node<Resource> destNode : getNodes()) {
                sph.put(destNode, destNode.shortestPath);
            }
        }
        ShortestPathHolder<Resource> shPath = shortestPath.get(origin);

        if (shPath != null) {
            ArrayList<Node<Resource>> path = shPath.get(dest);
            // Unreachable nodes, and the origin when no cycle leads back to it, have empty paths
            // and are reported as null.
            if (path != null && !path.isEmpty()) {
                return path;
            }
        }
        return null;
    }

    private final HashSet<Node<Resource>> nodes;
    private final HashMap<Node<Resource>, ShortestPathHolder<Resource>> shortestPath = new HashMap<>();

    public Graph() {
        nodes = new HashSet<>();
    }

    public void addNode(Node nodeA) {
        nodes.add(nodeA);
    }

    public HashSet<Node<Resource>> getNodes() {
        return nodes;
    }

    public HashSet<Resource> getResources() {
        HashSet<Resource> list = new HashSet<>();
        for (Node<Resource> n : nodes) {
            for (Resource r : n.getResources()) {
                list.add(r);
            }
        }
        return list;
    }

    public Node<Resource> getRoot() {
        return root;
    }

    public void setRoot(Node<Resource> theRoot) {
        root = theRoot;
    }

    /**
     * Returns one path per other node holding a resource equal to desiredResource and skips
     * unreachable ones, so an empty result means none is reachable. The origin is skipped by
     * identity.
     */
    public ArrayList<ArrayList<Node<Resource>>> getShortestPath(Node<Resource> origin, Resource desiredResource) {
        ArrayList<ArrayList<Node<Resource>>> paths = new ArrayList<>();
        for (Node<Resource> destNode : nodes) {
            if (destNode != origin) {
                for (Resource resource : destNode.getResources()) {
                    if (resource.equals(desiredResource)) {
                        ArrayList<Node<Resource>> newPath = shortestPath(origin, destNode);
                        if (newPath != null) {
                            paths.add(newPath);
                        }

                    }
                }
            }
        }
        return paths;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // A graph without a root gives an empty text.
        if (root != null) {
            toString(0, root, new HashMap<Node<Resource>, Integer>(), sb);
        }
        return sb.toString();
    }

    /**
     * Numbers a node on its first visit as counter.size() plus one and indents two spaces per
     * depth; a node seen before keeps its number and is not expanded. For root→A→root this prints
     * 1) root, 2) A, then 1) root again two levels in.
     */
    private void toString(int count, Node<Resource> current, HashMap<Node<Resource>, Integer> counter, StringBuilder sb) {
        for (int i = count; i > 0; i--) {
            sb.append("  ");
        }
        if (counter.containsKey(current)) {
            sb.append(counter.get(current)).append(")").append(current.toString()).append(". Children: ").append(current.getAdjacent().size()).append("\n");
            return;
        }
        int index = counter.size() + 1;
        sb.append(index).append(")").append(current.toString()).append(". Children: ").append(current.getAdjacent().size()).append("\n");
        counter.put(current, index);
        for (Node<Resource> child : current.getAdjacent()) {
            toString(count + 1, child, counter, sb);
        }
    }

}
