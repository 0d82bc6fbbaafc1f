package com.elverio.remotepc;

/**
 * The main screen as SplashActivity opens it on a tablet (R.bool.isTablet).
 */
public class TabletActivity extends MainActivity {
}
