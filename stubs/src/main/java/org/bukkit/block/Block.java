/* Stand-in for the Bukkit API: only the members that SolveViaMap, the example server and the tests call. */
package org.bukkit.block;

import org.bukkit.Material;

public interface Block {
    Material getType();

    int getY();
}
