/*
 * Value key that equals another only when name, type, value type and index all match, with a null
 * field equal only to null.
 */
package com.apptimize;

class CacheKey
{
    private final String name;
    private final Class<?> type;
    private final Class<?> valueType;
    private final Integer index;

    public CacheKey(String name, Class<?> type, Class<?> valueType, Integer index)
    {
        this.name = name;
        this.type = type;
        this.valueType = valueType;
        this.index = index;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        // Comparing exact classes rather than using instanceof keeps equals symmetric if a
        // subclass instance is ever compared.
        if (o == null || getClass() != o.getClass()) return false;

        CacheKey other = (CacheKey) o;

        if (name != null ? !name.equals(other.name) : other.name != null) return false;
        if (type != null ? !type.equals(other.type) : other.type != null) return false;
        if (index != null ? !index.equals(other.index) : other.index != null) return false;
        if (valueType != null ? !valueType.equals(other.valueType) : other.valueType != null)
        {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode()
    {
        int guard = HashGuard.flag;
        // Mixes the four fields with multipliers 31, 37 and 41, and a null field adds 0, so keys
        // that are equal under equals always hash alike.
        int result = name != null ? name.hashCode() : 0;
        result = 31 * result + (type != null ? type.hashCode() : 0);
        result = 37 * result + (valueType != null ? valueType.hashCode() : 0);
        result = 41 * result + (index != null ? index.hashCode() : 0);
        if (guard != 0)
        {
            GuardCounter.count++;
        }
        return result;
    }
}
