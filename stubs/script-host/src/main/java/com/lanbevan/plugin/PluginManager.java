// Stand-in for the script host's plugin manager (the IDE that loads plugins is not rebuilt here).
package com.lanbevan.plugin;

public class PluginManager {
	public static class PluginRecord {
	}
}
