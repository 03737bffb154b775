/*
 * Holds a current node and the resources still unconsumed there. Both constructors copy into a new
 * set, so removing from available changes neither the node's resources nor the set passed in.
 */
package com.peldaria.ecb.pathfinding;

import com.peldaria.ecb.graph.Node;

import java.util.HashSet;

public class WorkingEntry<Resource> {

    public HashSet<Resource> available;
    public Node<Resource> workingNode;

    public WorkingEntry(Node<Resource> node) {
        workingNode = node;
        available = new HashSet<>();
        available.addAll(workingNode.getResources());
    }

    public WorkingEntry(Node<Resource> node, HashSet<Resource> theAvailable) {
        workingNode = node;
        available = new HashSet<>();
        available.addAll(theAvailable);
    }

}
