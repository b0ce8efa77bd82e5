/*
 * Holds a retailer's deal listing: display-window strings and content blocks that each name a set
 * of cpins. DealsLoader fetches it under the deals key, with the retailer name lowercased.
 */
package com.elvetro.nElvetro.model;

import android.content.Context;

import com.elvetro.nElvetro.content.ModelLoader;
import com.elvetro.nElvetro.network.ElvetroApi;

import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;

public class Deals {

  private String showAt;
  private String hideAt;
  private List<Content> contents;

  public List<Content> getContents() {
    return contents;
  }

  public class Content {
    private String title;
    private String subtitle;
    private String image;
    private List<String> cpins;

    public String getTitle() {
      return title;
    }

    public String getSubtitle() {
      return subtitle;
    }

    public String getImage() {
      return image;
    }

    public List<String> getCpins() {
      return cpins;
    }

    @Override
    public String toString() {
      return "Content{" +
          "title='" + title + '\'' +
          ", subtitle='" + subtitle + '\'' +
          '}';
    }
  }

  public String nearestMonday() {
    // showAt must parse as an ISO date-time. The loop moves forward one day at a time until it
    // reaches a Monday, and keeps showAt if it already is one. Example: Wednesday the 10th gives
    // Week of, the month name, then 15.
    DateTime dateTime = new DateTime(showAt);
    while (dateTime.getDayOfWeek() != DateTimeConstants.MONDAY) {
      dateTime = dateTime.plusDays(1);
    }
    return String.format("%1$s %2$s %3$d", "Week of", dateTime.toString("MMMM"), dateTime.getDayOfMonth());
  }

  @Override
  public String toString() {
    // Calls toString on contents directly, so contents must be set.
    return "Deals{" +
        "showAt='" + showAt + '\'' +
        ", hideAt='" + hideAt + '\'' +
        ", contents=" + contents.toString() +
        '}';
  }

  public static class DealsLoader extends ModelLoader<Deals> {

    private String retailerName;

    public DealsLoader(Context context, String retailer) {
      super(context);
      retailerName = retailer;
    }

    @Override
    public Deals fetch() {
      Deals deals = ElvetroApi.getClient().fetchDeals("deals", retailerName.toLowerCase());
      return deals;
    }
  }
}
