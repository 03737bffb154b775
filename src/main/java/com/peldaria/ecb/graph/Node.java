/*
 * Graph vertex wrapping an element, its outgoing neighbours and its resources. equals and hashCode
 * use only the id, so nodes with the same id are one key in sets and maps whatever else they hold;
 * equals also requires the exact same class. Graph's search writes settle and shortestPath on each
 * node it visits.
 */
package com.peldaria.ecb.graph;

import java.util.ArrayList;
import java.util.HashSet;

public class Node<Resource> {

    private final HashSet<Node> adjacentNodes;
    private final HashSet<Resource> resources;
    private Object element;
    private final int id;
    // field used during path finding
    protected transient boolean settle;
    protected transient ArrayList<Node> shortestPath;

    public void addDestination(Node destination) {
        adjacentNodes.add(destination);
    }

    public Node(Object theElement, int theId) {
        element = theElement;
        id = theId;
        adjacentNodes = new HashSet();
        resources = new HashSet();
    }

    public HashSet<Node> getAdjacent() {
        return adjacentNodes;
    }

    public Object getElement() {
        return element;
    }

    public void setElement(Object element) {
        this.element = element;
    }

    public HashSet<Resource> getResources() {
        return resources;
    }

    public int getId() {
        return id;
    }

    public void addResource(Resource r) {
        resources.add(r);
    }

    @Override
    public String toString() {
        // Calls element.toString(), so the element must be set; the bracket shows how many
        // resources the node holds.
        return element.toString() + "[" + resources.size() + " Resouces]";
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
        final Node other = (Node) obj;
        if (this.id != other.id) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        return id;
    }

}
