/*
 * Replaces SearchManager.getSearchableInfo in tests that list this class among their @Config
 * shadows. It reads the activity's meta-data through the package manager and passes the
 * "android.app.searchable" XML parser to SearchableInfo's own static getActivityMetaData by
 * reflection, which builds the info.
 */
package com.dorretia.firekeys;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.xmlpull.v1.XmlPullParser;

import java.lang.reflect.Method;

/**
 * The host's search service: builds an activity's SearchableInfo from its "android.app.searchable"
 * meta-data, as the system does (Robolectric's own SearchManager gives none).
 */
@Implements(SearchManager.class)
public class SearchableShadow {

    @Implementation
    protected SearchableInfo getSearchableInfo(ComponentName component) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        PackageManager pm = context.getPackageManager();
        ActivityInfo info = pm.getActivityInfo(component, PackageManager.GET_META_DATA);
        // getActivityMetaData is not public, so it is looked up with getDeclaredMethod and opened
        // with setAccessible. It is invoked with a null receiver because it is static.
        Method read = SearchableInfo.class.getDeclaredMethod("getActivityMetaData",
                Context.class, XmlPullParser.class, ComponentName.class);
        read.setAccessible(true);
        return (SearchableInfo) read.invoke(null, context,
                info.loadXmlMetaData(pm, "android.app.searchable"), component);
    }
}
