// Stand-in for Minecraft's enum net.minecraft.client.CameraType: the first-person and the two third-person views.
package net.minecraft.client;

/**
 * Unlike the game's enum, this has no cycle() and no isMirrored().
 */
public enum CameraType {
    FIRST_PERSON(true),
    THIRD_PERSON_BACK(false),
    THIRD_PERSON_FRONT(false);

    private final boolean firstPerson;

    CameraType(boolean firstPerson) {
        this.firstPerson = firstPerson;
    }

    public boolean isFirstPerson() {
        return firstPerson;
    }
}
