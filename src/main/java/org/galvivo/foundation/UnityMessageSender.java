/*
 * Names the Unity game object Foundation.unitySendMessage targets; null drops messages.
 */
package org.galvivo.foundation;

import android.support.annotation.Nullable;

public interface UnityMessageSender {
    void setGameObjectName(@Nullable String value);

    @Nullable
    String getGameObjectName();
}
