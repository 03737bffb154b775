/*
 * A candidate solution that consumes resources to produce child preys and is ranked by its score;
 * PredPrey keeps the children of every consumption.
 */
package com.peldaria.ecb.predprey;

import java.util.ArrayList;

public interface Prey<Resource> extends ScoredResource {
  public void setEnvironment(PreyEnvironment<Resource> environment, Object base);
  public Prey<Resource> clonePrey();
  public ArrayList<Prey<Resource>> consumeResource(Resource resource, double score) throws Exception;
  public Object getContent();
  public boolean similarPrey(Prey<Resource> other);
  public boolean isZugzwangPrey();
}
