package com.jalnozo.evranix;

import com.evranix.server.protocols.AudioStatus;

public class EvranixAudioStatusInfo {
    private static final String LOG_TAG = "NVWFDAUDIOSTATUS";
    private AudioStatus mAudioStatus = null;

    EvranixAudioStatusInfo(int status) {
        mAudioStatus = new AudioStatus(status);
    }

    /**
     * @return Audio status of current Wi-Fi Display session.
     */
    public boolean isAudioOn () {
         // Status 0 means audio is on; every other value reads as off.
         return (mAudioStatus.status == 0);
    }

   /**
    * @return String representation of Current Wi-Fi Display audio status
    */
    public String toString() {
        // mAudioStatus is always set by the constructor, so this null branch does not run.
        if (mAudioStatus != null) {
            return mAudioStatus.toString();
        } else {
            return null;
        }
    }

}
