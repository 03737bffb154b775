/*
 * Collects scored entries that pass a threshold and keeps roughly the best maxElements of them.
 * New entries are appended unsorted. The list is sorted by descending score and cut back to
 * maxElements only once it grows past twice maxElements, so between trims it can hold up to
 * 2·maxElements entries in insertion order.
 */
package com.peldaria.ecb.predprey;

import com.peldaria.ecb.logs.LogRequest;

import java.util.ArrayList;
import java.util.Comparator;

public class BestScoreHolder<Resource> {
  private final double minScore;
  private final int maxElements;
  private final ArrayList<ScoredResource> list;

  public BestScoreHolder( double theMin ,int theMaxElements)
  {
    this.minScore = theMin;
    this.maxElements = theMaxElements;
    this.list = new ArrayList<ScoredResource>();
  }

  public boolean addResource(ScoredResource sr) {
    if(sr.getScore() >= minScore)
    {
      list.add(sr);
      return sortList(sr);
    }
    return false;
  }

  /**
   * Works like the one-argument version, but the caller supplies the threshold, which is checked
   * against the entry's own score; the holder's minScore is not consulted.
   */
  public boolean addResource(ScoredResource sr, double score) {
    if(sr.getScore() >= score)
    {
      list.add(sr);
      return sortList(sr);
    }
    return false;
  }

  /**
   * Returns false only when a trim dropped sr itself. For example, with maxElements 3, a seventh
   * entry sorts the list and removes indices 6, 5 and 4, so the result is true only if sr stayed
   * in the top 3.
   */
  private boolean sortList(ScoredResource sr)
  {
    if(list.size() > maxElements * 2)
    {
      list.sort(new Comparator<ScoredResource>() {
        @Override
        public int compare(ScoredResource o1, ScoredResource o2) {
          return (int)Math.signum(o2.getScore() - o1.getScore());
        }
      });
      boolean removed = false;
      for(int i = list.size() -1; i >= maxElements ; i--)
      {
        removed = sr.equals(list.remove(i)) || removed;
      }
      return !removed;
    }
    return true;
  }

  public void removeResource(ScoredResource sr) {
    list.remove(sr);
  }

  public ArrayList<ScoredResource> getList()
  {
    return list;
  }

  public void clear()
  {
    list.clear();
  }
  public boolean isEmpty() { return list.isEmpty();}

  public String toString()
  {
    StringBuilder sb = new StringBuilder();
    for(ScoredResource sr : list)
    {
      // Assumes every entry is a HolderScoreResource wrapping a LogRequest; other element types
      // fail these casts.
      HolderScoreResource<Resource> hsr =(HolderScoreResource)sr;
      Resource r = hsr.getResource();
      LogRequest lr = (LogRequest)r;
      sb.append(lr.url).append("->").append(sr.getScore()).append("\n");
    }
    return sb.toString();
  }
}
