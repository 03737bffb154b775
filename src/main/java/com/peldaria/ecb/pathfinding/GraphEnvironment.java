/*
 * Graph used as a prey environment; each getBase call returns a new working entry at the root
 * holding the root's resources.
 */
package com.peldaria.ecb.pathfinding;

import com.peldaria.ecb.graph.Graph;
import com.peldaria.ecb.predprey.PreyEnvironment;

public class GraphEnvironment<Resource> extends Graph<Resource> implements PreyEnvironment<Resource> {

    @Override
    public Object getBase() {
        return new WorkingEntry(getRoot());
    }

}
