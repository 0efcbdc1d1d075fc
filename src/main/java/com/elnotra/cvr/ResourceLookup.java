package com.elnotra.cvr;

import android.content.res.Resources;
import android.support.v4.app.FragmentActivity;

/*
 * Convenience class to look up resource IDs by name instead of the generated resource file
 */
public class ResourceLookup
{
    /**
     * Static state: init must be called before getResourceId, or resources is null.
     */
    public static Resources resources;
    public static String packageName;

    public static void init(FragmentActivity activity)
    {
        resources = activity.getResources();
        packageName = activity.getApplicationContext().getPackageName();
    }

    /**
     * resourceType is the resource type, e.g. "drawable"; getIdentifier returns 0 when no such resource
     * exists.
     */
    public static int getResourceId(String resourceType, String resourceName)
    {
        return resources.getIdentifier(resourceName, resourceType, packageName);
    }
}
