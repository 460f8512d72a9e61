/*
 * Declares a FileProvider subclass that adds nothing, so it keeps all of FileProvider's
 * file-sharing behavior.
 */
package com.telvoza.yuedao;

import androidx.core.content.FileProvider;

public class HanYunPickerProvider extends FileProvider {
}
