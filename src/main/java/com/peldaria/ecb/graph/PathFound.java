/*
 * Result of one path search: the nodes walked, plus counts of matched and ignored resources.
 */
package com.peldaria.ecb.graph;

import java.util.ArrayList;

public class PathFound<Resource> {

    public ArrayList<Node<Resource>> nodes;

    public int resourcesCount;
    public int ignoredResourcesCount;

}
