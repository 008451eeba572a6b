package app.media;

/**
 * Per-path tally. The hit count and byte total start at 0 and only grow through incrementHitCount
 * and addBytes.
 */
public class MediaEntry
{
    public String getPath()
    {
        return path;
    }

    private String path = null;
    private String name;
    private long hitCount = 0;
    private long totalBytes = 0;

    public String getName()
    {
        return name;
    }

    public long getTotalBytes()
    {
        return totalBytes;
    }

    public long getHitCount()
    {
        return hitCount;
    }

    public void setPath(String path)
    {
        this.path = path;
    }

    /**
     * Identity is the path alone; name and counters are ignored. Subclass instances also match,
     * and two entries with null paths are equal.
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
            String path1 = this.path;
            String path2 = mediaEntry.path;

            if (path1 != null)
                ret = path1.equals(path2);
            else if (path2 == null)
                ret = true;
        }
        return ret;
    }

    @Override
    public int hashCode()
    {
        return path != null ? path.hashCode() : 0;
    }

    public void setName(String name)
    {
        this.name = name;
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
