package org.altbeacon.beacon;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for AltBeacon's region: the beacons matching some identifiers, named by a unique id.
 * Two regions with the same unique id are equal.
 */
public class Region {

    private final String uniqueId;
    private final List<Identifier> identifiers;

    public Region(String uniqueId, List<Identifier> identifiers) {
        this.uniqueId = uniqueId;
        this.identifiers = new ArrayList<>(identifiers);
    }

    public Region(String uniqueId, Identifier id1, Identifier id2, Identifier id3) {
        this(uniqueId, Arrays.asList(id1, id2, id3));
    }

    public String getUniqueId() {
        return uniqueId;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Region && uniqueId.equals(((Region) other).uniqueId);
    }

    @Override
    public int hashCode() {
        return uniqueId.hashCode();
    }
}
