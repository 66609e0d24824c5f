package com.apptimize;

/**
 * A thread dump split in two: the threads that matched (by id or by a class on their stack)
 * and all the others, each with its count.
 */
public class IdPair {
    public final String matchingDump;
    public final int matchingCount;
    public final String otherDump;
    public final int otherCount;

    /**
     * Counts are passed separately from the dump text; nothing here checks that they agree.
     */
    public IdPair(String matchingDump, int matchingCount, String otherDump, int otherCount) {
        this.matchingDump = matchingDump;
        this.matchingCount = matchingCount;
        this.otherDump = otherDump;
        this.otherCount = otherCount;
    }
}
