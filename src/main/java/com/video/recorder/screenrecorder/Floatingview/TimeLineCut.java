/*
 * Declares the empty class TimeLineCut, which has no fields or methods.
 */
package com.video.recorder.screenrecorder.Floatingview;

public class TimeLineCut {
}
