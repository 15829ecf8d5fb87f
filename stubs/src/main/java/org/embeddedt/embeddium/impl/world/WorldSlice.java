// Stand-in for Embeddium's class org.embeddedt.embeddium.impl.world.WorldSlice: the copy of the level around a
// chunk section that it is built from.
package org.embeddedt.embeddium.impl.world;

/**
 * Empty here, unlike Embeddium's class, which holds the copied level.
 */
public class WorldSlice {
}
