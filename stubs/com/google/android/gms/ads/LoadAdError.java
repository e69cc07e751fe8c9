// Stand-in for Play services ads, a service that is not rebuilt.
package com.google.android.gms.ads;

public class LoadAdError {
}
