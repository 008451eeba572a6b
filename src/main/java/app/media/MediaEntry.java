package app.media;

/**
 * Per-folder tally. The hit count and byte total start at 0 and only grow through incrementHitCount
 * and addBytes.
 */
public class MediaEntry
{
    public String getName()
    {
        return name;
    }

    private String name = null;
    private String path;
    private long hitCount = 0;
    private long totalBytes = 0;

    public String getPath()
    {
        return path;
    }

    public long getTotalBytes()
    {
        return totalBytes;
    }

    public long getHitCount()
    {
        return hitCount;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    /**
     * Identity is the name alone; path and counters are ignored. Subclass instances also match,
     * and two entries with null names are equal.
     */
    @Override
    public boolean equals(Object obj)
    {
        boolean ret = false;

        if (obj == null || !MediaEntry.class.isAssignableFrom(obj.getClass()))
            ret = false;
        else
        {
            MediaEntry mediaEntry = (MediaEntry) obj;
            String name1 = this.name;
            String name2 = mediaEntry.name;

            if (name1 != null)
                ret = name1.equals(name2);
            else if (name2 == null)
                ret = true;
        }
        return ret;
    }

    @Override
    public int hashCode()
    {
        return name != null ? name.hashCode() : 0;
    }

    public void setPath(String path)
    {
        this.path = path;
    }

    public void addBytes(long bytes)
    {
        this.totalBytes += bytes;
    }

    public void incrementHitCount()
    {
        hitCount++;
    }
}
