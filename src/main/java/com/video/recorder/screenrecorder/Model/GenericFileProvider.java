/*
 * Adds nothing to the androidx FileProvider, so it behaves exactly as its parent.
 */
package com.video.recorder.screenrecorder.Model;

import androidx.core.content.FileProvider;

public class GenericFileProvider extends FileProvider {
}
