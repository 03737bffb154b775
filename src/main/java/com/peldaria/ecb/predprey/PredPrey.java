/*
 * Runs a population of preys over a sequence of resources and returns the highest-scoring prey.
 * For each resource, prepareResource looks up candidates in the resource map by method and URL,
 * scores them against the resource and keeps those above minSimilarity in resourceHolder.
 * consumeResource then lets every current prey consume every candidate and replaces the population
 * with the resulting children. setResourceMap must be called before getBestPrey when the resources
 * are LogRequests, and the population survives between calls unless a resource could not be
 * consumed.
 */
package com.peldaria.ecb.predprey;

import com.peldaria.ecb.logs.LogRequest;
import com.peldaria.ecb.pathfinding.PathFinderPrey;
import com.peldaria.ecb.pathfinding.ResourceMap;
import com.peldaria.ecb.similarity.SimilarityScore;

import java.util.ArrayList;
import java.util.HashSet;

public class PredPrey<Resource> {
  private final boolean debug;

  private final double minSimilarity;
  private final int maxAllowedPreys;

  private BestScoreHolder<Resource> preys;
  private final BestScoreHolder<Resource> resourceHolder;

  private final SimilarityScore<Resource> scorer;
  private final PreyGenerator<Resource> defaultPreyGenerator;
  private final PreyEnvironment<Resource> preyEnvironment;

  private ResourceMap resourceMap;

  public PredPrey(PredPreySpecs<Resource> specs) {
    this.minSimilarity = specs.minSimilarity;
    this.maxAllowedPreys = specs.maxAllowedPreys;

    this.defaultPreyGenerator = specs.defaultPreyGenerator;
    this.scorer = specs.scorer;
    this.preyEnvironment = specs.preyEnvironment;
    // Preys are kept at any non-negative score, while candidate resources must reach
    // minSimilarity.
    this.preys = new BestScoreHolder<>(0, maxAllowedPreys);
    this.resourceHolder = new BestScoreHolder<>(minSimilarity, maxAllowedPreys);
    this.debug = specs.debug;
  }

  public void setResourceMap(ResourceMap resourceMap) {
    this.resourceMap = resourceMap;
  }

  public BestPrey getBestPrey(ArrayList<Resource> resources, int start) throws Exception {
    Object defaultPreyBase = preyEnvironment.getBase();
    Prey<Resource> parent = defaultPreyGenerator.getDefaultPrey();
    parent.setEnvironment(preyEnvironment, defaultPreyBase);
    // A fresh default prey is added alongside any preys left over from an earlier call.
    preys.addResource(parent);
    int resourceCount = 0;
    int ignoreResourceCount = 0;
    boolean clearPreys = false;
    for (int i = start; i < resources.size(); i++) {
      Resource r = resources.get(i);
      if(debug) {
        LogRequest lr = (LogRequest)r;
        System.out.println("\nTRYING to consume resource " + lr.url);
      }
      // A resource with no candidates is skipped and counted as both walked and ignored; a
      // resource whose candidates no prey could consume ends the walk without being counted.
      if (validResource(r)) {
        if(consumeResource()) {
          resourceCount++;
        } else {
          if(debug) System.out.println("Could not consume resource.");
          clearPreys = true;
          break;
        }
      } else {
        resourceCount++;
        ignoreResourceCount++;
      }
    }
    Prey bestOne = null;
    // Linear scan for the highest score; on a tie the earlier prey in list order wins.
    for (ScoredResource scoredPrey : preys.getList()) {
      Prey prey = (Prey) scoredPrey;
      if (bestOne == null) {
        bestOne = prey;
      } else {
        if (bestOne.getScore() < prey.getScore()) {
          bestOne = prey;
        }
      }
    }
    // The best prey is picked before clearing, so a walk that stalls still reports its result.
    if(clearPreys)
    {
      preys.clear();
    }
    // Null only when the holder kept no prey, for example because every prey scored below zero.
    if(bestOne == null)
    {
      return null;
    }
    return new BestPrey<Resource>(bestOne, resourceCount, ignoreResourceCount);
  }

  private boolean validResource(Resource rawResource) throws Exception {
    prepareResource(rawResource);
    if (resourceHolder.isEmpty()) {
      if(debug) System.out.println("ResourceHolder is empty");
      return false;
    }
    return true;
  }

  private boolean consumeResource() throws Exception {
    boolean consumed = false;
    // Children go into a new holder, which trims them to maxAllowedPreys; the old population is
    // replaced only if something was consumed.
    BestScoreHolder<Resource> newPreys = new BestScoreHolder<>(0, maxAllowedPreys);
    for (ScoredResource scoredPrey : preys.getList()) {
      Prey<Resource> prey = (Prey<Resource>) scoredPrey;
      for (ScoredResource scoredResource : resourceHolder.getList()) {
        HolderScoreResource<Resource> holder = (HolderScoreResource<Resource>) scoredResource;
        for (Prey childPrey : prey.consumeResource(holder.getResource(), holder.getScore())) {
          newPreys.addResource(childPrey);
          // Children of a zugzwang prey are kept, but on their own they do not count as consuming
          // the resource.
          if (!prey.isZugzwangPrey()) {
            consumed = true;
          }
        }
      }
    }
    if (consumed) {
      preys = newPreys;
      if (debug) {
        System.out.println("Consumed resource. New preys:");
        for (ScoredResource scoredPrey : preys.getList()) {
          PathFinderPrey<Resource> prey = (PathFinderPrey<Resource>) scoredPrey;
          System.out.println(prey.toString());
        }
      }
    }
    return consumed;
  }

  private void prepareResource(Resource newResource) throws Exception {
    // Cleared first so that candidates from the previous resource never carry over into this one.
    resourceHolder.clear();
    HashSet<Resource> bpResources = new HashSet<Resource>();

    // A resource that is not a LogRequest keeps the empty set and so is always judged invalid.
    if (newResource instanceof LogRequest) {
      LogRequest lr = (LogRequest) newResource;
        bpResources = (HashSet<Resource>)resourceMap.getResource(lr.method, lr.url);
    }
    if(debug)  {
      System.out.println("ResourceMap contains " + bpResources.size() + " elements");
    }
    for (Resource resource : bpResources) {
      double score = scorer.scoreSimilarity(resource, newResource);
      HolderScoreResource<Resource> scoredResource = new HolderScoreResource<Resource>(resource, score);
      // An exact match replaces all other candidates and ends the search.
      if (score == 1.0) {
        resourceHolder.clear();
        resourceHolder.addResource(scoredResource, 1.0);
        break;
      } else if (scoredResource.getScore() > minSimilarity) {
        resourceHolder.addResource(scoredResource, score);
      }
    }
  }
}
