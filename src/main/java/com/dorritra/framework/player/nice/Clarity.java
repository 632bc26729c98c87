package com.dorritra.framework.player.nice;

/**
 * One quality of a video: its name (e.g. 高清), resolution (e.g. 720P) and address.
 */
public class Clarity {
    public final String grade;
    public final String p;
    public final String videoUrl;

    public Clarity(String grade, String p, String videoUrl) {
        this.grade = grade;
        this.p = p;
        this.videoUrl = videoUrl;
    }
}
