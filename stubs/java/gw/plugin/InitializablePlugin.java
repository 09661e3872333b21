// Stand-in for the Elnovio Application's plug-in interface, which cannot be had here: only what the plug-in uses.
package gw.plugin;

import java.util.Map;

public interface InitializablePlugin {

    void setParameters(Map parameters);
}
