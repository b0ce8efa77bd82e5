/*
 * Holds a latitude and longitude pair, exposed through getters only.
 */
package com.elvetro.nElvetro.model;

public class ElvetroGeo {

  private double lat;
  private double lng;

  public double getLat() {
    return lat;
  }

  public double getLng() {
    return lng;
  }

}
