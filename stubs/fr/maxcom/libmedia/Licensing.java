/*
 * Stand-in for LibMedia's fr.maxcom.libmedia.Licensing, which no registry serves.
 * It holds no licence key, grants nothing and checks nothing.
 */
package fr.maxcom.libmedia;

import android.content.Context;

public class Licensing
{
    public static void allow(Context context)
    {
    }
}
