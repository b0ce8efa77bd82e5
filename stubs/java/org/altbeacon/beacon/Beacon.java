package org.altbeacon.beacon;

import java.util.Objects;

/**
 * Stand-in for AltBeacon's beacon: its three identifiers. Beacons with the same identifiers are
 * equal.
 */
public class Beacon {

    private final Identifier id1;
    private final Identifier id2;
    private final Identifier id3;

    public Beacon(Identifier id1, Identifier id2, Identifier id3) {
        this.id1 = id1;
        this.id2 = id2;
        this.id3 = id3;
    }

    public Identifier getId1() {
        return id1;
    }

    public Identifier getId2() {
        return id2;
    }

    public Identifier getId3() {
        return id3;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof Beacon)) {
            return false;
        }
        Beacon beacon = (Beacon) other;
        return Objects.equals(id1, beacon.id1) && Objects.equals(id2, beacon.id2) && Objects.equals(id3, beacon.id3);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id1, id2, id3);
    }
}
