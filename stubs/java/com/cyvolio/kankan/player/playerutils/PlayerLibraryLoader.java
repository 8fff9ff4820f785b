// Stand-in for the loader of the maker's native player libraries: the player's stand-in engine is plain Java and always present.
package com.cyvolio.kankan.player.playerutils;

public class PlayerLibraryLoader {

    public static boolean isLoaded() {
        return true;
    }
}
