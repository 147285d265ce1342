package com.mivorio.dev455392.app1050208;

/**
 * The web page's name for MivorioActivity.ActivityHelper: isReachable(page, style) is the same check.
 */
public class ParentReachabilityChecker extends MivorioActivity.ActivityHelper {
}
