/*
 * The top-level fields form the location check request, and Response holds the pilot-area and
 * working-area flags that come back.
 */
package com.elvetro.nElvetro.model;

public class LocationCheck {

    public static class Response {
        public boolean inPilotArea;
        public boolean requiresHomeZip;
        public boolean inWorkingArea;
        public boolean homezipInPilotArea;
        public String pilotZip;
    }

    // Request
    public String latlng;
    public String email;
    public String homeZip;

}
