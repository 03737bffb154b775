/*
 * Builds the starting prey: a zero-score path holding only the graph root. The prey has no graph
 * and no working entry until setEnvironment is called on it.
 */
package com.peldaria.ecb.pathfinding;

import com.peldaria.ecb.predprey.Prey;
import com.peldaria.ecb.predprey.PreyGenerator;

import java.util.ArrayList;

public class PathFinderPreyGenerator<Resource> implements PreyGenerator<Resource> {

    private final GraphEnvironment<Resource> graph;

    public PathFinderPreyGenerator(GraphEnvironment<Resource> theGraph) {
        graph = theGraph;

    }

    @Override
    public Prey<Resource> getDefaultPrey() {
        final PathFinderPrey<Resource> prey = new PathFinderPrey<>(new ArrayList<>(), 0d);
        prey.path.add(graph.getRoot());
        return prey;
    }

}
