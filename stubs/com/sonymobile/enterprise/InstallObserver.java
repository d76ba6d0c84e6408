package com.sonymobile.enterprise;

/**
 * Stand-in for the Sony enterprise SDK's install observer, which can't be had: told the outcome
 * of Configuration.installPackage.
 */
public abstract class InstallObserver {

    public abstract void onPackageInstalled(String basePackageName, int returnCode, String msg);
}
