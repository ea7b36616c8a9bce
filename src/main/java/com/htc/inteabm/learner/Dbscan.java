/*
 * Groups one-dimensional long time values into density clusters and returns the one with the most
 * members. The constructor wraps each value in a Point; scan visits every unvisited point and
 * starts a cluster when at least minNum points lie within radius of it. expandCluster then grows
 * that cluster by walking its neighbor list. The visited and belongCluster flags live on the
 * shared Point objects, so they carry over across all of these calls.
 */
package com.htc.inteabm.learner;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/*
 * DBScan algorithm of one dimension time data
 */

public class Dbscan{
  private List totalPoints;
  private List clusters;
  private int minNum;
  long radius;

  /**
   * Every element of t must be a Long, or the cast below throws ClassCastException.
   */
  public Dbscan(List t, long r, int minNum){
    totalPoints = new ArrayList();
    clusters = new ArrayList();

    Iterator it = t.iterator();
    while(it.hasNext()){
      long each = ((Long)it.next()).longValue();
      totalPoints.add(new Point(each));
    }

    radius = r;
    this.minNum = minNum;
  }

  public Cluster scan(){
    Iterator totalIt = totalPoints.iterator();
    while(totalIt.hasNext()){
      Point p = (Point)totalIt.next();

      if(p.visited == false){
        p.visited = true;
        List neighbors = getNeighbors(p);

        // The count includes p itself, because its distance to itself is zero.
        if(neighbors.size() >= minNum){
          Cluster cluster = new Cluster();
          clusters.add(cluster);
          expandCluster(cluster, neighbors, p);
        }
      }
    }

    Iterator clusterIt = clusters.iterator();
    int maxPoints = 0;
    Cluster maxCluster = null;
    while(clusterIt.hasNext()){
      Cluster tmp = (Cluster)clusterIt.next();
      // The strict comparison keeps the earliest of equally large clusters; if no point reached
      // minNum, null is returned.
      if( tmp.getSize() > maxPoints){
        maxPoints =  tmp.getSize();
        maxCluster = tmp;
      }
    }

    return maxCluster;
  }

  private void expandCluster(Cluster c, List neighbors, Point p){
    c.addMember(p);

    // union appends to neighbors during this loop, so size() is re-read on each pass and newly
    // added points are also visited.
    for(int i = 0; i < neighbors.size(); ++i){
      Point point = (Point)neighbors.get(i);

      if(point.visited == false){
        point.visited = true;

        List n = getNeighbors(point);
        if(n.size() >= minNum)
          union(neighbors, n);
      }

      // p was already added above and so is skipped here, and points claimed by an earlier cluster
      // stay with that cluster.
      if(point.belongCluster == null)
        c.addMember(point);
    }
  }

  private List getNeighbors(Point p){
    List list = new ArrayList();
    Iterator it = totalPoints.iterator();
    while(it.hasNext()){
      Point point = (Point)it.next();
      // The test is inclusive: with radius 10, times 100 and 110 are neighbors.
      if(Math.abs(point.time - p.time) <= radius)
        list.add(point);
    }
    return list;
  }

  /**
   * Points are compared by identity, so distinct points with equal time are all kept.
   */
  private void union(List l1, List l2){
    Iterator it = l2.iterator();
    while(it.hasNext()){
      Point point = (Point)it.next();
      boolean found = false;
      for(int i = 0; i < l1.size() && !found; ++i)
        found = (l1.get(i) == point);
      if(found == false)
        l1.add(point);
    }
  }

  class Point{
    long time;
    boolean visited;
    Cluster belongCluster;

    public Point(long t){
      time = t;
      visited = false;
      belongCluster = null;
    }

    public boolean equals(Object obj){
      boolean result = false;
      if(obj instanceof Point){
        Point p = (Point) obj;
        result = (this.time == p.time && this.visited == p.visited);
      }
      return result;
    }
  }

  class Cluster{
    private List members;
    private long startTime;
    private long endTime;

    Cluster(){
      members = new ArrayList();
      startTime = Long.MAX_VALUE;
      endTime = Long.MIN_VALUE;
    }

    public void addMember(Point point){
      members.add(point);
      point.belongCluster = this;
      if(point.time < startTime) startTime = point.time;
      if(point.time > endTime) endTime = point.time;
    }

    public String toString(){
      return getSize() + " points, " + startTime + " ~ " + endTime;
    }

    public int getSize(){
      return members.size();
    }

    /**
     * The reported span is widened by radius on both ends: members from 100 to 150 with radius 10
     * give 90 to 160.
     */
    public long getStartTime(){
      return startTime - radius;
    }

    public long getEndTime(){
      return endTime + radius;
    }
  }
}
