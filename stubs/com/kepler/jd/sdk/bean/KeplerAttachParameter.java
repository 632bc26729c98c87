// Stand-in for JD Kepler's attach parameters (type only).
package com.kepler.jd.sdk.bean;

public class KeplerAttachParameter {
}
