/*
 * Maps an activity class to the class to launch; resolve returns the class unchanged.
 */
package com.velrevio;

public class ActivityResolver {
    /**
     * @return the activity class to launch for the given one
     */
    public static Class<?> resolve(Class<?> activityClass) {
        return activityClass;
    }
}
