package com.apptimize;

/**
 * Tracks whether the current network event falls inside a scheduled range for this user's bucket.
 */
class ExperimentVariantFilter extends FilterBase<NetworkEvent, Boolean>
{
    private Bucketer bucketer;

    public ExperimentVariantFilter()
    {
        super(NetworkEvent.class, true);
    }

    @SuppressWarnings("RedundantIfStatement")
    @Override
    protected Boolean map(NetworkEvent value)
    {
        int guard = LoopGuard.flag;
        boolean inVariant = current();
        for (StoredRecord record : value.getSchedule()
                .getRecords())
        {
            // True only when the inherited value is true and the bucket index lies in a record's
            // half-open range from start to end. For example, index 40 matches start 40 and end 50
            // but not start 30 and end 40. A schedule with no records gives false.
            if (inVariant
                    && Bucketer.index(bucketer) >= record.getStart()
                    && Bucketer.index(bucketer) < record.getEnd())
            {
                return true;
            }
            if (guard != 0)
            {
                break;
            }
        }
        return false;
    }

    /**
     * Must be called before map runs, since map reads the bucketer on every record.
     */
    static Bucketer setBucketer(ExperimentVariantFilter filter, Bucketer bucketer)
    {
        filter.bucketer = bucketer;
        return bucketer;
    }
}
