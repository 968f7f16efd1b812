/*
 * Callbacks for setting a title, a title with a message, and a progress string.
 */
package com.talnevik.ota_library.OTA;

public interface NotificationListener {
    void ModifyTitle(CharSequence Title);

    void SetAndShow(CharSequence Title, CharSequence Message);

    void SetProgress(String message);
}
