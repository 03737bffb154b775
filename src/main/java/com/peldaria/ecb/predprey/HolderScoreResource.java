/*
 * Pairs a resource with the similarity score it was given, so it can be ranked in a
 * BestScoreHolder; equals is not overridden, so two holders compare by identity.
 */
package com.peldaria.ecb.predprey;

public class HolderScoreResource<Resource> implements ScoredResource
{
  private final double score;
  final Resource resource;

  public HolderScoreResource( Resource theResource, double theScore)
  {
    this.resource = theResource;
    this.score = theScore;
  }

  @Override
  public double getScore() { return score; }

  public Resource getResource() { return resource; }

  public String toString()
  {
    return resource.toString();
  }
}
