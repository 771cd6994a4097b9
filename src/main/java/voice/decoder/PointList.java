/*
 * ArrayList of track points whose last() returns the final element and throws when the list is
 * empty.
 */
package voice.decoder;

import java.util.ArrayList;

public final class PointList extends ArrayList {
    PointList(int initialCapacity) {
        super(initialCapacity);
    }

    PointList() {
        super();
    }

    public final Object last() {
        return this.get(this.size() - 1);
    }
}
