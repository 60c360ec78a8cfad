/*
 * An immutable pair naming a share activity, which ShareTargetResolver fills in from the package
 * manager's ActivityInfo.
 */
package com.dorvivia.developer;

/**
 * One activity that takes a share: its package and class.
 */
public class ShareTarget {

    public final String packageName;
    public final String className;

    public ShareTarget(String packageName, String className) {
        this.packageName = packageName;
        this.className = className;
    }
}
