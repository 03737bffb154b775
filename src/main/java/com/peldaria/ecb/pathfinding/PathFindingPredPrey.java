/*
 * Runs PredPrey repeatedly to cover a resource list with best paths, using the similarity
 * threshold, prey limit and scorer given to the constructor.
 */
package com.peldaria.ecb.pathfinding;

import com.peldaria.ecb.graph.PathFound;
import com.peldaria.ecb.predprey.BestPrey;
import com.peldaria.ecb.predprey.PredPrey;
import com.peldaria.ecb.predprey.PredPreySpecs;
import com.peldaria.ecb.similarity.SimilarityScore;

import java.util.ArrayList;

public class PathFindingPredPrey<Resource> {

    private final PredPreySpecs<Resource> specs = new PredPreySpecs();

    public PathFindingPredPrey(double theMinSimilarity, int theMaxAllowedPreys, SimilarityScore<Resource> scorer) {
        specs.minSimilarity = theMinSimilarity;
        specs.maxAllowedPreys = theMaxAllowedPreys;
        specs.scorer = scorer;
    }

    public void setDebug(boolean debug) {
        specs.debug = debug;
    }

    public ArrayList<PathFound<Resource>> getBestPath(GraphEnvironment<Resource> graph, ArrayList<Resource> resources, ResourceMap resourceMap) throws Exception {
        ArrayList<PathFound<Resource>> result = new ArrayList<>();
        // The generator and environment are set on the shared specs on each call, so they follow
        // the graph passed in most recently.
        specs.defaultPreyGenerator = new PathFinderPreyGenerator<>(graph);
        specs.preyEnvironment = graph;
        specs.debug = false;
        PredPrey<Resource> predPrey = new PredPrey<>(specs);
        predPrey.setResourceMap(resourceMap);
        // Each search starts at start and advances by the number of resources its best prey
        // covered, or by one when it covered none, so the loop ends and each search adds one
        // PathFound. For five resources covered as 3, then 0, then 1, start goes 0, 3, 4, 5.
        for (int start = 0; start < resources.size();) {
            final BestPrey<Resource> bestPrey = predPrey.getBestPrey(resources, start);
            final PathFound<Resource> pf = new PathFound<>();
            pf.nodes = (ArrayList) bestPrey.prey.getContent();
            pf.resourcesCount = bestPrey.resourceCount;
            pf.ignoredResourcesCount = bestPrey.ignoredResourceCount;
            if (bestPrey.resourceCount > 0) {
                start = start + bestPrey.resourceCount;
            } else {
                start++;
            }
            result.add(pf);
        }
        return result;
    }

}
