/*
 * Maps each destination node to its path from one origin; Graph caches one of these per origin.
 */
package com.peldaria.ecb.graph;

import java.util.ArrayList;
import java.util.HashMap;

public class ShortestPathHolder<Resource> extends HashMap<Node<Resource>, ArrayList<Node<Resource>>> {

}
