package com.welrerel.libvncserver.samsung;

/**
 * Stand-in for the capture parameters of the device vendor's remote-desktop service, which
 * can't be had. Only passed through (RemoteDesktop.getParam/setParam); no member is used.
 */
public class RemoteDesktopParam {
}
