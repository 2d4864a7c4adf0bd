// Stand-in for the AdColony SDK's AdColonyZone: passed with a request that was not filled.
package com.adcolony.sdk;

public class AdColonyZone {

    AdColonyZone() { }
}
