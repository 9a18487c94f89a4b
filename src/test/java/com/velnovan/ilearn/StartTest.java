/*
 * Checks that the started app loads its launch page and registers both plugins, and that each id
 * in R matches the one the resources resolve for that name.
 */
package com.velnovan.ilearn;

import com.velnovan.plugins.cwencryptfilereader.CWEncryptFileReader;
import com.velnovan.plugins.cwplugin.CWPlugin;

import java.lang.reflect.Field;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class StartTest extends AppTest
{
    @Test
    public void loadsLaunchPageAndRegistersPlugins()
    {
        assertEquals("file:///android_asset/www/index.html", webView.getUrl());
        assertTrue(webView.getPluginManager().getPlugin("CWPlugin") instanceof CWPlugin);
        assertTrue(webView.getPluginManager().getPlugin("CWEncryptFileReader") instanceof CWEncryptFileReader);
    }

    @Test
    public void compiledResourcesHaveTheIdsOfR() throws IllegalAccessException
    {
        // Each nested class of R is a resource type, so its simple name is passed as the type to
        // getIdentifier.
        for (Class<?> type : R.class.getClasses())
        {
            for (Field field : type.getFields())
            {
                assertEquals(field.getName(), field.getInt(null),
                        activity.getResources().getIdentifier(field.getName(), type.getSimpleName(), activity.getPackageName()));
            }
        }
    }
}
