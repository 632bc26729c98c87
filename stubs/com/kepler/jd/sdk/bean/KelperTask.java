// Stand-in for JD Kepler's running-task handle (type only).
package com.kepler.jd.sdk.bean;

public class KelperTask {
}
