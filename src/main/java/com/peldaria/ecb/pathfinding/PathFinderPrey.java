/*
 * One candidate in the predator-prey search: a walk through the graph, the node it stands on with
 * the resources still unconsumed there, and a score. consumeResource turns one wanted resource
 * into child preys. If the resource is available at the current node it makes a single child.
 * Otherwise it makes a zugzwang child that skips the resource while its count lasts, plus one
 * child per reachable node holding it, each moved along the shortest path. Every child is a
 * clonePrey copy, so the parent's path and available set stay unchanged.
 */
package com.peldaria.ecb.pathfinding;

import com.peldaria.aitestgen.NavigationAction;
import com.peldaria.ecb.graph.Node;
import com.peldaria.ecb.logs.LogRequest;
import com.peldaria.ecb.predprey.Prey;
import com.peldaria.ecb.predprey.PreyEnvironment;

import java.util.ArrayList;

public class PathFinderPrey<Resource> implements Prey<Resource> {

    public ArrayList<Node<Resource>> path;
    public WorkingEntry<Resource> workingEntry;
    public double score;
    public GraphEnvironment<Resource> graph;
    public boolean isZugzwangPrey = false;
    public int zugzwangCount = 2;
    public boolean debug = false;

    @Override
    public PathFinderPrey<Resource> clonePrey() {
        PathFinderPrey<Resource> clonedPrey = new PathFinderPrey<>(new ArrayList<>(), score);

        WorkingEntry<Resource> newWorkingEntry = new WorkingEntry<>(workingEntry.workingNode, workingEntry.available);
        for (Node<Resource> element : path) {
            clonedPrey.path.add(element);
        }
        clonedPrey.setEnvironment(graph, newWorkingEntry);
        clonedPrey.isZugzwangPrey = this.isZugzwangPrey;
        clonedPrey.zugzwangCount = this.zugzwangCount;
        return clonedPrey;
    }

    public PathFinderPrey(ArrayList<Node<Resource>> entry, double currentScore) {
        path = entry;
        this.score = currentScore;
    }

    @Override
    public void setEnvironment(PreyEnvironment<Resource> theGraph, Object currentWorkingEntry) {
        setGraph((GraphEnvironment) theGraph, (WorkingEntry) currentWorkingEntry);
    }

    public void setGraph(GraphEnvironment<Resource> theGraph, WorkingEntry<Resource> currentWorkingEntry) {
        workingEntry = currentWorkingEntry;
        graph = theGraph;
    }

    @Override
    public ArrayList<Prey<Resource>> consumeResource(Resource resource, double resourceScore) throws Exception {
        ArrayList<Prey<Resource>> preys = new ArrayList<>();
        // The cast runs on every call, so Resource must be LogRequest.
        LogRequest lr = (LogRequest) resource;

        if (debug) {
            NavigationAction na = (NavigationAction) workingEntry.workingNode.getElement();
            System.out.println("Working node: " + na.actionJS);
            System.out.println("Resources available: " + workingEntry.available.size());
        }
        // Found here: the child stays on the same node and gains the full resourceScore.
        if (workingEntry.available.contains(resource)) {
            if (debug) {
                System.out.println("Contains resource: " + lr.url);
            }
            PathFinderPrey<Resource> childPrey = clonePrey();
            preys.add(childPrey);
            childPrey.workingEntry.available.remove(resource);
            childPrey.score += resourceScore;
        } else {
            if (debug) {
                System.out.println("Does not contain resource: " + lr.url);
            }

            // Starting from the default count of two, a line of preys can skip at most two missing
            // resources; a skipping child gains no score.
            if (zugzwangCount > 0) {
                PathFinderPrey<Resource> zugzwangPrey = clonePrey();
                preys.add(zugzwangPrey);
                zugzwangPrey.workingEntry.available.remove(resource);
                zugzwangPrey.isZugzwangPrey = true;
                zugzwangPrey.zugzwangCount--;
                if (debug) {
                    System.out.println("Zugzwang prey added! Zugzwang count: " + zugzwangPrey.zugzwangCount);
                }
            }
            ArrayList<ArrayList<Node<Resource>>> paths = graph.getShortestPath(workingEntry.workingNode, resource);
            for (ArrayList<Node<Resource>> list : paths) {
                PathFinderPrey<Resource> childPrey = clonePrey();
                preys.add(childPrey);
                double stepCount = list.size();
                double pathScore;
                // The score falls as the path gets longer. For a resourceScore of 1 and a 3-node
                // path, the child gains (20 - 3) / 20 = 0.85, or 0.9 when nothing is left
                // available at the current node. A 9-node path gives 0.55, and 10 or more nodes
                // give 0.1.
                if (stepCount >= 10) {
                    pathScore = resourceScore / 10d;
                } else {
                    double counter = workingEntry.available.isEmpty() ? 21d : 20d;
                    pathScore = ((counter - stepCount) / 20d) * resourceScore;
                }

                for (Node<Resource> step : list) {
                    childPrey.path.add(step);
                }
                // Graph returns only non-empty paths, so the last node exists. The child moves
                // there with that node's resources, and whatever was left at the old node is
                // dropped.
                childPrey.workingEntry = new WorkingEntry(list.get(list.size() - 1));
                childPrey.workingEntry.available.remove(resource);
                childPrey.score += pathScore;
                if (debug) {
                    NavigationAction na = (NavigationAction) list.get(list.size() - 1).getElement();
                    System.out.println("Resource found in child node: " + na.actionJS);
                }
            }
        }
        return preys;
    }

    public ArrayList<Node<Resource>> getPathfound() {
        return path;
    }

    @Override
    public double getScore() {
        return score;
    }

    @Override
    public Object getContent() {
        return path;
    }

    @Override
    public boolean similarPrey(Prey<Resource> otherPrey) {
        final PathFinderPrey<Resource> pfPrey = (PathFinderPrey<Resource>) otherPrey;
        if (path.size() != pfPrey.path.size()) {
            return false;
        }
        for (int i = path.size() - 1; i >= 0; i--) {
            if (path.get(i) != pfPrey.path.get(i)) {
                return false;
            }
        }
        return workingEntry.available.containsAll(pfPrey.workingEntry.available)
                && pfPrey.workingEntry.available.containsAll(workingEntry.available);
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("[");
        for (Node<Resource> node : path) {
            sb.append("(").append(node.getElement()).append(")");
        }
        sb.append("-> Available : ");
        for (Resource r : workingEntry.available) {
            sb.append(r).append(", ");
        }
        sb.append("] -> Score: ").append(score);
        return sb.toString();
    }

    @Override
    public boolean isZugzwangPrey() {
        return isZugzwangPrey;
    }

}
