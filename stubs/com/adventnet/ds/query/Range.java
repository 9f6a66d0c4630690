// Stand-in for the outside persistence framework: a page of result rows; startIndex is 1-based (0 counts as 1).
package com.adventnet.ds.query;

public class Range {
    final int startIndex;
    final int numOfObjects;

    public Range(int startIndex, int numOfObjects) {
        this.startIndex = startIndex;
        this.numOfObjects = numOfObjects;
    }
}
