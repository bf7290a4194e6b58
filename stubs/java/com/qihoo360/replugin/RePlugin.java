// Stand-in for the plug-in host (RePlugin): a plug-in file here is a properties text (name, version);
// installing keeps its name and version, and starting a plug-in's activity starts its intent.
package com.qihoo360.replugin;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.qihoo360.replugin.model.PluginInfo;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class RePlugin {
    private static final Map<String, PluginInfo> installed = new HashMap<>();

    public static synchronized PluginInfo install(String path) {
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(path)) {
            p.load(in);
            PluginInfo info = new PluginInfo(p.getProperty("name"), Integer.parseInt(p.getProperty("version").trim()));
            installed.put(info.getName(), info);
            return info;
        } catch (Exception e) {
            return null;
        }
    }

    public static synchronized PluginInfo getPluginInfo(String name) {
        return installed.get(name);
    }

    /**
     * Like preload, this only answers whether the plug-in is installed, while RePlugin itself
     * checks for, or performs, the extraction of the plug-in's dex.
     */
    public static boolean isPluginDexExtracted(String name) {
        return getPluginInfo(name) != null;
    }

    public static boolean preload(String name) {
        return getPluginInfo(name) != null;
    }

    public static Intent createIntent(String pluginName, String activityName) {
        return new Intent().setComponent(new ComponentName(pluginName, activityName));
    }

    public static boolean startActivity(Context context, Intent intent) {
        if (intent.getComponent() == null || getPluginInfo(intent.getComponent().getPackageName()) == null) {
            return false;
        }
        try {
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
