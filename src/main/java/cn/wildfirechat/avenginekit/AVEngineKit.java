/*
 * reason maps an int to CallEndReason by ordinal; any value outside the enum's range, such as 99
 * or -1, yields UnKnown.
 */
package cn.wildfirechat.avenginekit;

public class AVEngineKit {
    public enum CallEndReason {
        UnKnown;

        public static CallEndReason reason(int value) {
            if (value < 0 || value >= values().length) {
                return UnKnown;
            }
            return values()[value];
        }
    }
}
